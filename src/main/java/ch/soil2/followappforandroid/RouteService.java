package ch.soil2.followappforandroid;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Asks the directions service for the route between two points and returns its overview points.
 */
public class RouteService {

    /**
     * Returns an empty list on any failure or when the service's status is not "OK".
     */
    public ArrayList<RoutePoint> getRoute(double lat1, double lng1, double lat2, double lng2, String mode, String sensor) {
        ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
        String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + lat1 + "," + lng1
                + "&destination=" + lat2 + "," + lng2 + "&mode=" + mode + "&sensor=" + sensor;
        // Any failure lands in the catch below, including a polyline string that ends in the
        // middle of a value.
        try {
            String body = CustomHttpClient.executeHttpGet(url);
            JSONObject reply = new JSONObject(body);
            if (!"OK".equals(reply.optString("status"))) {
                return points;
            }
            // Only the first route is read; an empty routes array throws and gives an empty list.
            String encoded = reply.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points");
            decodePolyline(encoded, points);
        } catch (Exception e) {
            Log.d("RouteService", "" + e.getMessage());
            // Points decoded before a failure are dropped, so the caller gets the whole route or
            // none of it.
            points.clear();
        }
        return points;
    }

    /**
     * Decodes the encoded polyline format: per point the latitude and longitude differences in
     * 1e-5 degrees, each zig-zag signed and written in 5-bit groups offset by 63.
     */
    private void decodePolyline(String encoded, ArrayList<RoutePoint> points) {
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // A string cut off mid-value throws here, and getRoute turns that into an
                    // empty list.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Odd results are negative: 3 gives ~1 = -2, and 4 gives 2.
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Values are differences from the previous point, so the running sums are absolute;
            // 4712345 becomes 47.12345 degrees.
            lat += value[0];
            lng += value[1];
            RoutePoint point = new RoutePoint();
            point.setLatitude(lat / 1E5);
            point.setLongitude(lng / 1E5);
            points.add(point);
        }
    }
}
