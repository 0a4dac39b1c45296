package ch.soil2.followappforandroid;

import java.io.Serializable;

/**
 * Plain data holder for one point of a route. Latitude and longitude are in degrees; the other
 * values are kept as the text the server sent. The elevation is read back as the altitude, in
 * metres.
 */
public class RoutePoint implements Serializable {
    /**
     * The coordinates stay 0.0 until set. Every field is a String or a double, which keeps the
     * class serializable.
     */
    private double latitude;
    private double longitude;
    private String timelaps;
    private String altitude;
    private String speed;
    private String speedKmh;
    private String speedMph;
    private String accuracy;
    private String bearing;

    public RoutePoint() {
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setTimelaps(String timelaps) {
        this.timelaps = timelaps;
    }

    /**
     * No separate elevation is kept; what is set here is what getAltitude returns.
     */
    public void setElevation(String elevation) {
        this.altitude = elevation;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    /**
     * The km/h and mph texts are stored separately; neither is worked out from the other here.
     */
    public void setSpeedKmh(String speedKmh) {
        this.speedKmh = speedKmh;
    }

    public String getSpeedKmh() {
        return speedKmh;
    }

    public void setSpeedMph(String speedMph) {
        this.speedMph = speedMph;
    }

    public String getSpeedMph() {
        return speedMph;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getAccuracy() {
        return accuracy;
    }

    /**
     * The bearing is kept as text and not checked against any range.
     */
    public void setBearing(String bearing) {
        this.bearing = bearing;
    }

    public String getBearing() {
        return bearing;
    }
}
