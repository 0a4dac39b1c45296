/*
 * Shows one followed device's live location on a Google map. The screen lists its coordinates,
 * speed, altitude, city, address and geofence circles, and lets the user share the place, open
 * street view, change the map style, rename the device or remove permission. An incoming intent
 * seeds the device id and position through applyTrackIntent or applyLocationIntent. After that,
 * local broadcasts to updateReceiver move the marker, accuracy circle and camera, draw route
 * segments through RouteDrawTask and reload geofences through GeofenceLoadTask. onResume registers
 * the receiver, takes the wake lock and sends a start-tracking request, and onPause undoes all
 * three, so the two must stay paired. A 60-second CountDownTimer drains durationProgressBar
 * between updates, and each live update cancels it and starts a fresh one.
 */
package ch.soil2.followappforandroid;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Set in onMapReady and cleared in onDestroy. Updates and dialogs can arrive before the map is
     * ready, so most map calls outside onMapReady check it for null first.
     */
    GoogleMap map;

    final int initialState = 1;
    /**
     * Last known device position in degrees. It stays 0,0 until an intent or live update sets it,
     * and onMapReady centers there when pendingLocation and initialLocation are both null or both
     * set.
     */
    private double latitude = 0.0D;
    private double longitude = 0.0D;
    private String city = "";
    private String deviceId = "";
    private String timelaps = "";
    private String elevation = "";
    private String speed = "";
    private String altitude = "";
    /**
     * Set only by a "showgeofence" intent. It is kept so that onMapReady can center on it if the
     * map was not ready when the intent arrived.
     */
    private LatLng pendingLocation = null;
    /**
     * Created on the first live update by addAccuracyCircle and moved afterwards by updateCircle,
     * so at most one accuracy circle is on the map.
     */
    private Circle accuracyCircle;
    /**
     * Replaced rather than moved on every live update: the old marker is removed before a new one
     * is added.
     */
    private Marker marker;
    private EditText geofenceCountEdit = null;
    private LinearLayout headContainer;
    private ProgressBar circularProgressBar;
    private ProgressBar customProgressBar;
    private ProgressBar durationProgressBar;
    ProgressBar timerProgressBar;
    ImageView iconView;
    private ImageView compassView;

    private TextView nameText;
    private TextView speedText;
    private TextView altitudeText;
    private TextView cityText;
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView timeText;
    private TextView addressText;
    TextView timerStatusText;

    private Button closeButton;
    private Button streetViewButton;
    private Button locationHistoryButton;
    private Button routeHistoryButton;
    private Button removePermissionButton;
    private Button mapTypeButton;
    private Button changeNameButton;

    private ImageView streetViewImage;

    private String address = "";
    private String postalCode = "";
    private String cityName = "";
    /**
     * Seconds left in the current 60-second window shown by durationProgressBar. It is set to 60
     * minus the server's "diferenz" value and lowered by one on each countdown tick.
     */
    int secondsLeft = 0;
    /**
     * Drives the marker pulse loop. Removing its callbacks is the only way the pulse stops, which
     * onPause, a finished window and the next animatePulse call all do.
     */
    private Handler handler = null;
    int pendingCount = 0;
    RouteService routeService = null;
    /**
     * Latest route segment from RouteService, stored in reversed order by drawRoute and read by
     * drawRouteHistory.
     */
    ArrayList<RoutePoint> routePoints = null;
    LicenseStore sessionManager = null;
    /**
     * Starts at -1 so that the first camera change always differs from it and marks zoomChanged.
     */
    private float lastZoom = -1.0F;
    private boolean zoomChanged = false;
    int counter = 0;
    /**
     * A screen-bright wake lock, acquired in onResume and released in onPause, so the screen stays
     * on while this activity is in front.
     */
    private PowerManager.WakeLock wakeLock;
    private FirebaseAnalytics analytics;
    /**
     * Every position applied from an intent or a live update is appended here.
     */
    ArrayList<GeofenceItem2> locations = null;
    /**
     * geofenceCircles and geofenceNames are parallel lists: the name at index i is the address
     * label of circle i. They are filled together in applyGeofences and pruned together by the
     * RemoveGeofence broadcast.
     */
    ArrayList<Circle> geofenceCircles = null;
    ArrayList<String> geofenceNames = null;

    /**
     * The position in this array is the map-type index saved by showMapTypeDialog and switched on
     * in both showMapTypeDialog and onMapReady. Reordering it would change which style a saved
     * index selects.
     */
    private static final CharSequence[] mapTypeNames = {
            "Road Map",
            "Hybrid",
            "Satellite",
            "Terrain",
            "Grayscale",
            "Night",
            "Retro",
            "City"
    };

    /**
     * Every drawn route segment is appended here. Nothing in this class removes these polylines,
     * so segments accumulate into a trail.
     */
    private ArrayList<Polyline> routePolylines = null;

    /**
     * Guards the tap-to-start handlers. It becomes true when tracking is requested and false when
     * an update reports the end of the 60-second window.
     */
    private boolean isTracking = false;

    /**
     * At most one timer runs at a time: every caller cancels and nulls the old one before
     * startCountdown.
     */
    CountDownTimer countDownTimer;
    /**
     * One window is 60000 ms long with ticks every 1000 ms, matching the 60-step progress bars.
     */
    private final long timerDurationMs = 60000;
    private final long tickIntervalMs = 1000;
    /**
     * Start point for the next route segment and the place used for sharing and street view. It is
     * set by "trackthis" intents and after each live update.
     */
    private LatLng lastLocation = null;
    /**
     * Set by applyTrackIntent from the list entry's coordinates. It is the fallback whenever
     * lastLocation is still null.
     */
    private LatLng initialLocation = null;

    String fullAddress = "";
    /**
     * Current rotation of the compass image in degrees. The value 360 matches north, because
     * rotateCompass(0) yields 360 - 0 = 360.
     */
    int compassBearing = 360;

    /**
     * updateCount counts live updates. tickCount keeps the first update's "itemseconds".
     * currentSeconds holds the latest value capped at 60 and is used as the start of the next
     * progress animation.
     */
    int updateCount = 0;
    int tickCount = 0;
    int lastProgress = 0;
    int currentSeconds = 0;

    /**
     * Haversine great-circle distance between two points in degrees. Example: one degree of
     * latitude apart gives c ≈ 0.017453 rad, then 3958.75 × 0.017453 ≈ 69.09 miles, and × 1609 ≈
     * 111,170 m.
     */
    public static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        // The earth radius here is in miles, so the result is scaled by 1609 metres per mile at
        // the end.
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat2 - lat1);
        double lngDiff = Math.toRadians(lng2 - lng1);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        // c is the central angle in radians. atan2 keeps it stable for both very small and
        // near-antipodal distances.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = earthRadius * c;
        int meterConversion = 1609;
        return (float) (distance * meterConversion);
    }

    /**
     * Loops on the main thread, rescaling the marker icon between 95% and 105% of its size.
     * CycleInterpolator(1f) gives sin(2π·elapsed/duration), so one full swell-and-shrink takes
     * `duration` milliseconds.
     */
    private void animatePulse(Bitmap bmpOriginal, Marker marker, long duration) {
        // Cancels the previous loop before the handler is replaced. Otherwise the old Runnable
        // would keep rescaling a marker that has already been removed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler();
        handler.removeCallbacksAndMessages(null);
        final long start = System.currentTimeMillis();
        final Interpolator interpolator = new CycleInterpolator(1f);

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - start;
                // Example with duration 1000: at 250 ms elapsed, t = sin(π/2) = 1 and scaleFactor
                // = 1.05, so a 48-pixel icon becomes 50 pixels.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                float scaleFactor = 1f + (0.05f * t);

                if (marker != null && bmpOriginal != null) {
                    Bitmap scaledBitmap = scaleBitmap(bmpOriginal, scaleFactor);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                }

                // Reposts itself about 60 times a second with no end condition. It stops only when
                // this handler's callbacks are removed.
                handler.postDelayed(this, 16);
            }
        });
    }

    /**
     * Uses reflection to reach the PopupMenu's private "mPopup" helper and call its
     * setForceShowIcon(true), so menu icons are drawn next to the item titles.
     */
    public static void forceShowPopupIcons(PopupMenu popupMenu) {
        try {
            Field mPopup = null;
            for (Field field : popupMenu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    mPopup = field;
                    break;
                }
            }
            if (mPopup != null) {
                mPopup.setAccessible(true);
                Object menuPopupHelper = mPopup.get(popupMenu);
                // Loads the helper's runtime class so that getMethod can find the public
                // setForceShowIcon(boolean) on whatever helper type the platform supplies.
                Class<?> menuPopupClass = Class.forName(menuPopupHelper.getClass().getName());
                Method forceShow = menuPopupClass.getMethod("setForceShowIcon", boolean.class);
                forceShow.invoke(menuPopupHelper, true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects accuracyCircle to exist already; callers check for null and call addAccuracyCircle
     * first.
     */
    private void updateCircle(LatLng position, double radius) {
        accuracyCircle.setCenter(position);
        accuracyCircle.setRadius(radius);
    }

    /**
     * Posts a "list" request naming this phone's id and the target device. GeofenceLoadTask then
     * replaces the map's geofence circles with the response on the UI thread.
     */
    private void fetchGeofences(String targetAndroidId) {
        String myId = new DeviceId(this).getAndroidId();

        ArrayList<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("androidId", "" + myId));
        parameters.add(new BasicNameValuePair("targetAndroidId", "" + targetAndroidId));
        parameters.add(new BasicNameValuePair("action", "list"));

        new GeofenceLoadTask().execute(parameters);
    }

    /**
     * Posts a "remove" request for the target device through SendPermission, passing the button it
     * came from.
     */
    private void removeDevice(String androidId, Button view) {
        String myId = new DeviceId(this).getAndroidId();

        ArrayList<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("androidId", "" + myId));
        parameters.add(new BasicNameValuePair("targetAndroidId", "" + androidId));
        parameters.add(new BasicNameValuePair("action", "remove"));
        new SendPermission(view, null).execute(parameters);

        // The activity finishes right after starting the request, so SendPermission must not
        // rely on this activity's views staying usable.
        finish();
    }

    /**
     * Posts a "remove" request for one geofence, identified by its item id, on the target device.
     */
    private void removeGeofence(String androidId, String itemId) {
        String myId = new DeviceId(this).getAndroidId();

        ArrayList<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("androidId", "" + myId));
        parameters.add(new BasicNameValuePair("targetAndroidId", "" + androidId));
        parameters.add(new BasicNameValuePair("itemid", "" + itemId));
        parameters.add(new BasicNameValuePair("action", "remove"));

        new RemoveGeofence(androidId, itemId).execute(parameters);
    }

    /**
     * Draws the accuracy ring in the app's stroke and shade colors. The map must already exist,
     * and the radius is in metres, taken from the update's accuracy value.
     */
    private void addAccuracyCircle(LatLng position, double radius) {
        int strokeColor = ContextCompat.getColor(getApplicationContext(), R.color.circle_strokeColor);
        int shadeColor = ContextCompat.getColor(getApplicationContext(), R.color.circle_shadeColor);
        CircleOptions circleOptions = new CircleOptions().center(position).radius(radius).fillColor(shadeColor).strokeColor(strokeColor).strokeWidth(1.0F);
        accuracyCircle = map.addCircle(circleOptions);
    }

    private void handleAppInvite(Intent intent) {
        AppInviteReferral.getDeepLink(intent);
        AppInviteReferral.getInvitationId(intent);
    }

    /**
     * Sends "starttracking" for deviceId and marks tracking active. onResume and the timer taps
     * call it, and stopTracking in onPause sends the matching stop.
     */
    private void startTracking() {
        isTracking = true;
        String myId = new DeviceId(this).getAndroidId();
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("androidId", "" + myId));
        parameters.add(new BasicNameValuePair("targetAndroidId", "" + deviceId));
        parameters.add(new BasicNameValuePair("action", "starttracking"));
        new SendStartTask().execute(parameters);
    }

    /**
     * Sends "stoptracking" for deviceId through the same task. isTracking is left unchanged here.
     */
    private void stopTracking() {
        String myId = new DeviceId(this).getAndroidId();
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("androidId", "" + myId));
        parameters.add(new BasicNameValuePair("targetAndroidId", "" + deviceId));
        parameters.add(new BasicNameValuePair("action", "stoptracking"));
        new SendStartTask().execute(parameters);
    }

    /**
     * Single-choice dialog over mapTypeNames. Picking an entry applies the style at once and saves
     * the index for onMapReady to restore next time.
     */
    private void showMapTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.map_type));
        int mapTypeIndex = GlobalClass.getDetailMapType();
        Log.d("Dialog_A", "" + mapTypeIndex);
        // The saved index preselects the current choice.
        builder.setSingleChoiceItems(mapTypeNames, mapTypeIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Dialog_B", "" + which);
                Bundle bundle = new Bundle();
                bundle.putString("value", "MapTypeChange");
                // The second putString on the same key replaces the first, so the logged event
                // carries only the chosen index.
                bundle.putString("value", String.valueOf(which));
                analytics.logEvent("ItemActivity", bundle);

                // With no map yet, nothing is applied or saved, but the dialog still closes.
                if (map != null) {
                    switch (which) {
                        case 0:
                            // Plain map types clear any JSON style left by a styled choice,
                            // because that style would otherwise stay on the map.
                            map.setMapStyle(null);
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            break;
                        case 1:
                            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            map.setMapStyle(null);
                            break;
                        case 2:
                            map.setMapStyle(null);
                            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            break;
                        case 3:
                            map.setMapStyle(null);
                            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            break;
                        case 4:
                            // Styled choices use the normal base map with a raw JSON style
                            // resource on top.
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_grayscale));
                            break;
                        case 5:
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_night));
                            break;
                        case 6:
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_retro));
                            break;
                        case 7:
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_city));
                            break;
                        default:
                            map.setMapStyle(null);
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            // Any unknown index falls back to the road map and is saved as 0.
                            which = 0;
                            break;
                    }

                    // Saved as a string. GlobalClass.getDetailMapType hands it back as an int to
                    // both this dialog and onMapReady.
                    GlobalClass.setDetailMapType("" + which);
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Returns a new bitmap resized by `scale`, with each side rounded separately and no filtering.
     * Example: 48×48 at 1.05 gives 50×50.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return Bitmap.createScaledBitmap(bitmap,
                Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // latitude and longitude are still 0,0 here if no intent has been applied yet.
        LatLng currentPosition = new LatLng(latitude, longitude);
        int fineLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        // Without either location permission the map is left unconfigured, with no listeners,
        // camera move or marker.
        if (fineLocation == PackageManager.PERMISSION_GRANTED || coarseLocation == PackageManager.PERMISSION_GRANTED) {
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.setMyLocationEnabled(false);
            map.setBuildingsEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // Keeps the saved tilt and zoom and the compass image in step with every camera move.
            map.setOnCameraChangeListener(createCameraListener());

            googleMap.setOnCircleClickListener(new GoogleMap.OnCircleClickListener() {
                @Override
                public void onCircleClick(final Circle geofence) {
                    // The tag is the geofence id string that applyGeofences set when drawing the
                    // circle.
                    final String geofenceId = (String) geofence.getTag();
                    int geofenceIndex = 0;

                    // The loop walks backwards and overwrites on each match, so it ends on the
                    // lowest matching index. If nothing matches, index 0 is used.
                    for (int i = geofenceCircles.size() - 1; i >= 0; i = i - 1) {
                        Circle circle = geofenceCircles.get(i);
                        if (circle.getTag().equals(geofenceId)) {
                            geofenceIndex = i;
                        }
                    }

                    String geofenceName = "";
                    // The index is shared with geofenceNames, so the label belongs to the clicked
                    // circle.
                    if (!geofenceNames.get(geofenceIndex).isEmpty()) {
                        geofenceName = geofenceNames.get(geofenceIndex);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ItemActivity.this);
                    builder.setTitle("Remove geofence circle?");
                    builder.setCancelable(true);
                    builder.setMessage("Geofence on " + geofenceName + " delete?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Asks the server to delete this geofence of the shown device once the
                            // user confirms.
                            removeGeofence(deviceId, geofenceId);
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            // Centers on whichever one of pendingLocation or initialLocation is set on its own, at
            // the saved detail zoom.
            if (pendingLocation != null && initialLocation == null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(pendingLocation, GlobalClass.getMapZoomDetail());
                map.moveCamera(cameraUpdate);
            } else if (initialLocation != null && pendingLocation == null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(initialLocation, GlobalClass.getMapZoomDetail());
                map.moveCamera(cameraUpdate);
            } else {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentPosition, GlobalClass.getMapZoomDetail());
                map.moveCamera(cameraUpdate);
            }

            Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_adjust_white_24dp);
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_adjust_white_24dp);

            // The first marker uses the standard icon. The first live update replaces it with an
            // anchored, pulsing one.
            marker = map.addMarker((new MarkerOptions()).title("Location from " + deviceId).icon(markerIcon).snippet("City: " + city + "\nTimelaps: " + timelaps + "\nTimelaps: " + timelaps + "\nSpeed: " + speed).position(currentPosition));

            LatLng center = GlobalClass.getLastLocation();
            float distance = distanceMeters(center.latitude, center.longitude, currentPosition.latitude, currentPosition.longitude);

            float radiusInKm = distance / 1000.0F;
            String formattedRadius = String.format("%.3f", radiusInKm);

            // Restores the saved style. The cases match showMapTypeDialog, and 0 or any unknown
            // value lands in the road-map default.
            int currentMapType = GlobalClass.getDetailMapType();

            if (map != null) {
                switch (currentMapType) {
                    case 1:
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        map.setMapStyle(null);
                        break;
                    case 2:
                        map.setMapStyle(null);
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case 3:
                        map.setMapStyle(null);
                        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                    case 4:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_grayscale));
                        break;
                    case 5:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_night));
                        break;
                    case 6:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_retro));
                        break;
                    case 7:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_city));
                        break;
                    default:
                        map.setMapStyle(null);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                }
            }

            // A long press resolves the pressed point to an address and then opens the
            // add-geofence dialog for this device.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng point) {
                    new GeocodeTask(deviceId, point, ItemActivity.this, ItemActivity.this).execute(point, ItemActivity.this);
                }
            });
        }
    }

    /**
     * Logs a share event, then offers the message plus a map link for the coordinates at zoom 12
     * through the system chooser.
     */
    public void shareLocation(Double latitude, Double longitude, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("value", "ShareIt");
        analytics.logEvent("ItemActivity", bundle);

        String mapsUrl = "http://maps.google.com/maps?z=12&t=m&q=loc:" + latitude + "," + longitude;

        Intent i = new Intent("android.intent.action.SEND");
        i.setType("text/plain");
        i.putExtra("android.intent.extra.SUBJECT", "Follow app location");
        i.putExtra("android.intent.extra.TEXT", message + "\n" + mapsUrl);
        startActivity(Intent.createChooser(i, "Share this location via"));
    }

    /**
     * Turns the compass image against the camera bearing. Example: bearing 90 gives angle 270,
     * animated from the previous compassBearing.
     */
    public void rotateCompass(int angle) {
        angle = 360 - angle;

        // The animation pivots on the image center and starts from the last angle, so consecutive
        // calls rotate smoothly rather than jumping from 0.
        RotateAnimation rotateAnimation = new RotateAnimation(compassBearing, angle, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        compassBearing = angle;
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(300L);
        rotateAnimation.setFillEnabled(true);
        // fillAfter keeps the final angle on screen. Without it the image would snap back to its
        // layout rotation after 300 ms.
        rotateAnimation.setFillAfter(true);
        compassView.startAnimation(rotateAnimation);
    }

    /**
     * Applies an intent opened from the device list: it reads the id, city and coordinates, resets
     * the 60-second bar to full, moves the camera for some actions, fills the header texts and
     * reloads geofences. onCreate and onNewIntent call it for the CustomListAdapter3 and
     * CustomListAdapter4 actions.
     */
    public void applyTrackIntent(Intent localIntent) {
        deviceId = localIntent.getStringExtra("androidId");
        city = localIntent.getStringExtra("city");
        cityName = localIntent.getStringExtra("city");
        String latitudeStr = localIntent.getStringExtra("lat");
        String longitudeStr = localIntent.getStringExtra("lng");

        // A missing or non-numeric "lat" or "lng" extra throws here, and the rest of the method
        // does not run.
        latitude = Double.parseDouble(latitudeStr);
        longitude = Double.parseDouble(longitudeStr);

        initialLocation = new LatLng(latitude, longitude);
        // A list entry starts a fresh window, so the duration bar animates to the full 60.
        secondsLeft = 60;

        // ObjectAnimator exists only from API 11. Older devices set the progress directly without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animation = ObjectAnimator.ofInt(durationProgressBar, "progress", new int[]{secondsLeft});
            animation.setDuration(800L);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
        } else {
            durationProgressBar.setProgress(secondsLeft);
        }

        // A "trackthis" intent makes this position the start point of the next route segment.
        if (localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.trackthis")) {
            lastLocation = new LatLng(latitude, longitude);
        }

        // For "showgeofence", the follow-on-map preference is switched off so that live updates
        // don't pull the camera away. The position is kept for onMapReady in case the map isn't
        // ready, and the camera animates there now if it is.
        if (localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.showgeofence")) {
            Toast.makeText(this, "Changed tettings on disable follow on map!", Toast.LENGTH_SHORT).show();
            String direction = localIntent.getStringExtra("direction");
            String diff = localIntent.getStringExtra("diff");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("checkbox_followonmap", false);
            editor.apply();

            pendingLocation = new LatLng(latitude, longitude);

            if (map != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(GlobalClass.getMapZoomDetail()).bearing(0.0F).tilt(GlobalClass.getCameraTilt()).build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                map.animateCamera(cameraUpdate, GlobalClass.getAnimateCameraDuration(), null);
            }
        }

        // This action also turns off follow-on-map and jumps the camera straight to the entry's
        // position.
        if (localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.CustomListAdapter3")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("checkbox_followonmap", false);
            editor.apply();

            if (map != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(initialLocation, GlobalClass.getMapZoomDetail());
                map.moveCamera(cameraUpdate);
            }
        }

        // Extras can carry the literal text "null", which is treated like a missing value and
        // hides the field.
        if (latitudeStr != null && !latitudeStr.equals("null")) {
            latitudeText.setText("" + latitudeStr);
            latitudeText.setVisibility(View.VISIBLE);
        } else {
            latitudeText.setVisibility(View.GONE);
        }

        if (longitudeStr != null && !longitudeStr.equals("null")) {
            longitudeText.setText("" + longitudeStr);
            longitudeText.setVisibility(View.VISIBLE);
        } else {
            longitudeText.setVisibility(View.GONE);
        }

        // timelaps, speed and altitude are not read from this intent, so these fields show
        // whatever an earlier intent left, or the initial empty strings.
        if (timelaps != null && !timelaps.equals("null")) {
            timeText.setText("" + timelaps);
            timeText.setVisibility(View.VISIBLE);
        } else {
            timeText.setVisibility(View.GONE);
        }

        if (speed != null && !speed.equals("null")) {
            speedText.setText(speed + " km/h");
            speedText.setVisibility(View.VISIBLE);
        } else {
            speedText.setVisibility(View.GONE);
        }

        if (altitude != null && !altitude.equals("null")) {
            altitudeText.setText(altitude + " m ü M");
            altitudeText.setVisibility(View.VISIBLE);
        } else {
            altitudeText.setVisibility(View.GONE);
        }

        if (city != null && !city.equals("null")) {
            cityText.setText("" + city);
            cityText.setVisibility(View.VISIBLE);
        } else {
            cityText.setVisibility(View.GONE);
        }

        if (nameText != null && !nameText.equals("null")) {
            String newAlias = "";
            // The shown name is the saved alias if one exists. Otherwise a fixed demo id shows
            // "Demo User", and any other device shows its raw id.
            newAlias = GlobalClass.getShortName("" + deviceId).length() > 0 ? GlobalClass.getShortName("" + deviceId) : deviceId.equals("1946a237539bhu11") ? "Demo User" : "" + deviceId;
            nameText.setText(newAlias);
            nameText.setVisibility(View.VISIBLE);
        } else {
            nameText.setVisibility(View.GONE);
        }

        GeofenceItem2 item = new GeofenceItem2();
        item.setLatitude(Double.valueOf(latitude));
        item.setLongitude(Double.valueOf(longitude));
        locations.add(item);

        // Only the "trackthis" and CustomListAdapter3 actions restart the countdown here. The old
        // timer is cancelled first so that only one timer ticks.
        if (localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.trackthis")) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            startCountdown();
        }

        if (localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.CustomListAdapter3")) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            startCountdown();
        }

        // Reloads the device's geofence circles for the new id.
        fetchGeofences(deviceId);
    }

    /**
     * Applies an intent that carries a device's latest report: it reads the position, bearing,
     * timing, speed and profile image, sets the remaining seconds from "diferenz", refreshes the
     * header and reloads geofences. Any intent with an "androidId" extra that isn't a list action
     * comes here.
     */
    public void applyLocationIntent(Intent localIntent) {
        deviceId = localIntent.getStringExtra("androidId");
        city = localIntent.getStringExtra("city");
        cityName = localIntent.getStringExtra("city");
        String latitudeStr = localIntent.getStringExtra("lat");
        String longitudeStr = localIntent.getStringExtra("lng");
        String bearingStr = localIntent.getStringExtra("bearing");

        timelaps = localIntent.getStringExtra("timelaps");
        elevation = localIntent.getStringExtra("elevation");
        altitude = localIntent.getStringExtra("altitude");
        speed = localIntent.getStringExtra("speed");
        String diff = localIntent.getStringExtra("diferenz");

        // The profile image is loaded only when an "imageurl" extra is present. Otherwise the icon
        // keeps whatever it showed before.
        if (localIntent.getStringExtra("imageurl") != null) {
            String imageUrl = localIntent.getStringExtra("imageurl");
            // A value shorter than 4 characters counts as no image, and the tinted default check
            // icon is shown.
            if (imageUrl.length() < 4) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iconView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.iconStatusYes)));
                }
                iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp);
            } else {
                // Above KITKAT Picasso fits the image to the view. Older devices resize it to the
                // default icon's intrinsic size instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    Picasso.with(this).load(imageUrl)
                            .placeholder(R.mipmap.ic_check_circle_white_48dp)
                            .error(R.mipmap.ic_check_circle_white_48dp)
                            .transform(new CircleTransform())
                            .fit()
                            .into(iconView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                // A failed download falls back to the same tinted default icon as
                                // the no-image case.
                                @Override
                                public void onError() {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        iconView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.iconStatusYes)));
                                    }
                                    iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                                }
                            });
                } else {
                    Drawable myDrawable = getResources().getDrawable(R.mipmap.ic_check_circle_white_48dp);
                    int imageHeight = myDrawable.getIntrinsicHeight();
                    int imageWidth = myDrawable.getIntrinsicWidth();
                    Picasso.with(this).load(imageUrl)
                            .error(R.mipmap.ic_check_circle_white_48dp)
                            .resize(imageWidth, imageHeight)
                            .transform(new CircleTransform())
                            .into(iconView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        iconView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.iconStatusYes)));
                                    }
                                    iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                                }
                            });
                }
            }
        }

        // A missing or unparsable bearing leaves 0, which points the camera north.
        float bearing = 0.0F;
        try {
            bearing = Float.parseFloat(bearingStr);
        } catch (Exception ignored) {
        }

        latitude = Double.parseDouble(latitudeStr);
        longitude = Double.parseDouble(longitudeStr);
        // Example: "diferenz" 15 gives 45 seconds left. A missing or non-numeric value throws
        // NumberFormatException here.
        secondsLeft = 60 - Integer.parseInt(diff);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animation = ObjectAnimator.ofInt(durationProgressBar, "progress", new int[]{secondsLeft});
            animation.setDuration(800L);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
        } else {
            durationProgressBar.setProgress(secondsLeft);
        }

        if (localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.trackthis")) {
            lastLocation = new LatLng(latitude, longitude);
        }

        // Same follow-off behavior as in applyTrackIntent, but the camera keeps the reported
        // bearing instead of north.
        if (localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.showgeofence")) {
            Toast.makeText(this, "Changed tettings on disable follow on map!", Toast.LENGTH_SHORT).show();
            String direction = localIntent.getStringExtra("direction");
            String diffValue = localIntent.getStringExtra("diff");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("checkbox_followonmap", false);
            editor.apply();

            pendingLocation = new LatLng(latitude, longitude);

            if (map != null) {
                boolean followOnMap = preferences.getBoolean("checkbox_followonmap", true);
                boolean autoRoute = preferences.getBoolean("checkbox_aufillroute", true);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(GlobalClass.getMapZoomDetail()).bearing(bearing).tilt(GlobalClass.getCameraTilt()).build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                map.animateCamera(cameraUpdate, GlobalClass.getAnimateCameraDuration(), null);
            }
        }

        if (latitudeStr != null && !latitudeStr.equals("null")) {
            latitudeText.setText("" + latitudeStr);
            latitudeText.setVisibility(View.VISIBLE);
        } else {
            latitudeText.setVisibility(View.GONE);
        }

        if (longitudeStr != null && !longitudeStr.equals("null")) {
            longitudeText.setText("" + longitudeStr);
            longitudeText.setVisibility(View.VISIBLE);
        } else {
            longitudeText.setVisibility(View.GONE);
        }

        if (timelaps != null && !timelaps.equals("null")) {
            timeText.setText("" + timelaps);
            timeText.setVisibility(View.VISIBLE);
        } else {
            timeText.setVisibility(View.GONE);
        }

        if (speed != null && !speed.equals("null")) {
            speedText.setText(speed + " km/h");
            speedText.setVisibility(View.VISIBLE);
        } else {
            speedText.setVisibility(View.GONE);
        }

        if (altitude != null && !altitude.equals("null")) {
            altitudeText.setText(altitude + " m ü M");
            altitudeText.setVisibility(View.VISIBLE);
        } else {
            altitudeText.setVisibility(View.GONE);
        }

        if (city != null && !city.equals("null")) {
            cityText.setText("" + city);
            cityText.setVisibility(View.VISIBLE);
        } else {
            cityText.setVisibility(View.GONE);
        }

        if (nameText != null && !nameText.equals("null")) {
            String newAlias = "";
            newAlias = GlobalClass.getShortName("" + deviceId).length() > 0 ? GlobalClass.getShortName("" + deviceId) : deviceId.equals("1946a237539bhu11") ? "Demo User" : "" + deviceId;
            nameText.setText(newAlias);
            nameText.setVisibility(View.VISIBLE);
        } else {
            nameText.setVisibility(View.GONE);
        }

        GeofenceItem2 item = new GeofenceItem2();
        item.setLatitude(Double.valueOf(latitude));
        item.setLongitude(Double.valueOf(longitude));
        locations.add(item);

        // Only "trackthis" restarts the countdown here. Other intents leave any running timer as
        // it is.
        if (localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.trackthis")) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            startCountdown();
        }

        fetchGeofences(deviceId);
    }

    /**
     * One receiver for the four local broadcast actions registered in onResume. It branches on the
     * action and runs on the main thread.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A geofence was deleted: its circle and name are dropped and the counter is
            // refreshed.
            if (intent.getAction().equals("ch.soil2.followappforandroid.RemoveGeofence")) {
                String androidId = intent.getStringExtra("androidId");
                String itemId = intent.getStringExtra("itemId");

                // Walking backwards lets remove(i) run without shifting entries that are still to
                // be visited. Every circle whose tag matches is removed.
                for (int i = geofenceCircles.size() - 1; i >= 0; i = i - 1) {
                    Circle circle = geofenceCircles.get(i);
                    String geofenceName = geofenceNames.get(i);
                    if (itemId.equals(circle.getTag())) {
                        circle.remove();
                        geofenceCircles.remove(i);
                        geofenceNames.remove(i);
                        Toast.makeText(ItemActivity.this, geofenceName + " is removed", Toast.LENGTH_SHORT).show();
                    }
                }

                // The counter field shows the number of remaining circles and is hidden at zero.
                if (geofenceCircles.size() > 0) {
                    geofenceCountEdit.setText("" + geofenceCircles.size());
                    geofenceCountEdit.setVisibility(View.VISIBLE);
                } else {
                    geofenceCountEdit.setText("0");
                    geofenceCountEdit.setVisibility(View.GONE);
                }
            }

            // A geofence was added elsewhere, so the full list is reloaded for that device id.
            if (intent.getAction().equals("ch.soil2.followappforandroid.AddGeofence")) {
                String targetAndroidId = intent.getStringExtra("androidId");
                fetchGeofences(targetAndroidId);
            }

            // Outcome of an image download. Any result hides the spinner, and anything other than
            // "ok" also hides the street view image.
            if (intent.getAction().equals("ch.soil2.followappforandroid.DownloadImageTask")) {
                String result = intent.getStringExtra("result");
                switch (result) {
                    case "ok":
                        if (circularProgressBar.getVisibility() == View.VISIBLE) {
                            circularProgressBar.setVisibility(View.GONE);
                        }
                        break;
                    case "fail":
                        if (circularProgressBar.getVisibility() == View.VISIBLE) {
                            circularProgressBar.setVisibility(View.GONE);
                        }
                        if (streetViewImage.getVisibility() == View.VISIBLE) {
                            streetViewImage.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        if (circularProgressBar.getVisibility() == View.VISIBLE) {
                            circularProgressBar.setVisibility(View.GONE);
                        }
                        if (streetViewImage.getVisibility() == View.VISIBLE) {
                            streetViewImage.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            // A live position report. It is handled only for the "detailtrack" type and only when
            // it concerns the shown device.
            if (intent.getAction().equals("ch.soil2.followappforandroid.MyFirebaseMessagingServiceItemActivity")) {
                String messageType = intent.getStringExtra("Type");
                if (messageType.equals("detailtrack")) {
                    String androidId = intent.getStringExtra("androidId");
                    // contains() is a substring test, so an id that is part of deviceId also
                    // matches.
                    if (deviceId.contains(androidId)) {
                        String latStr = null;
                        String lngStr = null;
                        String speedStr = null;
                        String speedMphStr = null;
                        String speedKmhStr = null;
                        String altitudeStr = null;
                        String bearingStr = null;
                        String accuracyStr = null;
                        String countStr = null;
                        String timeStr = null;
                        String diferenzStr = null;
                        String itemSeconds = null;
                        String timelapsStr = null;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ItemActivity.this);
                        // Both preferences are read on each message, so toggling them in the popup
                        // takes effect on the next update.
                        boolean followOnMap = prefs.getBoolean("checkbox_followonmap", true);
                        boolean autoFillRoute = prefs.getBoolean("checkbox_aufillroute", true);
                        latStr = intent.getStringExtra("lat");
                        lngStr = intent.getStringExtra("lng");
                        speedStr = intent.getStringExtra("speed");
                        speedMphStr = intent.getStringExtra("speedmph");
                        speedKmhStr = intent.getStringExtra("speedkmh");
                        altitudeStr = intent.getStringExtra("altiude");
                        bearingStr = intent.getStringExtra("bearing");
                        accuracyStr = intent.getStringExtra("accuracy");
                        countStr = intent.getStringExtra("progresscount");
                        timeStr = intent.getStringExtra("timediff");
                        diferenzStr = intent.getStringExtra("diferenz");
                        Log.d("strDiferenz", "" + diferenzStr);
                        itemSeconds = intent.getStringExtra("itemseconds");
                        String cityStr = intent.getStringExtra("city");
                        String addressStr = intent.getStringExtra("address");
                        String postalCodeStr = intent.getStringExtra("postalcode");
                        timelapsStr = intent.getStringExtra("timelaps");
                        int lastSecondsLeft = secondsLeft;
                        // Example: "diferenz" 20 gives 40 seconds left, and the bar animates from
                        // the previous value down to 40.
                        secondsLeft = 60 - Integer.parseInt(diferenzStr);
                        int diff = Math.abs(secondsLeft);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ObjectAnimator animation = ObjectAnimator.ofInt(durationProgressBar, "progress", new int[]{lastSecondsLeft, secondsLeft});
                            animation.setDuration(800L);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.start();
                        } else {
                            durationProgressBar.setProgress(secondsLeft);
                        }

                        address = addressStr;
                        postalCode = postalCodeStr;
                        // fullAddress starts as the city taken from the opening intent. It is
                        // replaced only when street, postal code and city are all non-blank.
                        fullAddress = city;

                        if (addressStr.trim().length() > 0 && postalCodeStr.trim().length() > 0 && cityStr.trim().length() > 0) {
                            addressText.setText(addressStr + "\n" + postalCodeStr + " " + cityStr);
                            fullAddress = addressStr + ", " + postalCodeStr + " " + cityStr;
                        }

                        // An empty "itemseconds" becomes "0" so that the parseInt calls below
                        // succeed.
                        if (itemSeconds.length() == 0) {
                            itemSeconds = "0";
                        }

                        // Only the first update of this activity instance records tickCount.
                        if (updateCount == 0) {
                            tickCount = Integer.parseInt(itemSeconds);
                        }

                        int previousSeconds = currentSeconds;
                        updateCount++;
                        currentSeconds = Integer.parseInt(itemSeconds);

                        // Any value past GlobalClass.getFinalProgress() is treated as 60, the end
                        // of the window, which skips the update block and runs the reset below.
                        if (currentSeconds > GlobalClass.getFinalProgress()) {
                            currentSeconds = 60;
                        }

                        // Below 60 the report counts as a live position: progress, texts, camera,
                        // accuracy circle, marker and route are all updated.
                        if (currentSeconds < 60) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                ObjectAnimator animation = ObjectAnimator.ofInt(customProgressBar, "progress", new int[]{previousSeconds, currentSeconds});
                                animation.setDuration(1800L);
                                animation.setInterpolator(new LinearInterpolator());
                                animation.start();
                            } else {
                                customProgressBar.setProgress(currentSeconds);
                            }

                            timerStatusText.setText("" + currentSeconds);
                            timerProgressBar.setProgress(currentSeconds);

                            // These locals shadow the fields, so the next two lines copy them into
                            // the fields for later camera and map setup.
                            double latitude = Double.parseDouble(latStr);
                            double longitude = Double.parseDouble(lngStr);
                            ItemActivity.this.latitude = latitude;
                            ItemActivity.this.longitude = longitude;
                            LatLng currentPosition = new LatLng(latitude, longitude);
                            float bearing = 0.0F;
                            try {
                                bearing = Float.parseFloat(bearingStr);
                            } catch (Exception e) {
                                Log.d("Exception parseFloat", e.getMessage());
                            }

                            // The camera follows only while the follow-on-map preference is on. It
                            // keeps the saved zoom and tilt and uses the reported bearing.
                            if (map != null && followOnMap) {
                                CameraPosition cameraPosition = new CameraPosition.Builder().target(currentPosition).zoom(GlobalClass.getMapZoomDetail()).bearing(bearing).tilt(GlobalClass.getCameraTilt()).build();
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                                map.animateCamera(cameraUpdate, GlobalClass.getAnimateCameraDuration(), null);
                            }

                            if (latStr != null && !latStr.equals("null")) {
                                latitudeText.setText("" + latStr);
                                latitudeText.setVisibility(View.VISIBLE);
                            } else {
                                latitudeText.setVisibility(View.GONE);
                            }

                            if (lngStr != null && !lngStr.equals("null")) {
                                longitudeText.setText("" + lngStr);
                                longitudeText.setVisibility(View.VISIBLE);
                            } else {
                                longitudeText.setVisibility(View.GONE);
                            }

                            if (timelapsStr != null && !timelapsStr.equals("null")) {
                                timeText.setText("" + timelapsStr);
                                timeText.setVisibility(View.VISIBLE);
                            } else {
                                timeText.setVisibility(View.GONE);
                            }

                            if (speedStr != null && !speedStr.equals("null")) {
                                // The mph preference decides which of the two preformatted speed
                                // extras is shown.
                                if (GlobalClass.getMphSetting().equals("on")) {
                                    speedText.setText(speedMphStr + " mph");
                                } else {
                                    speedText.setText(speedKmhStr + " km/h");
                                }
                                speedText.setVisibility(View.VISIBLE);
                            } else {
                                speedText.setVisibility(View.GONE);
                            }

                            if (altitudeStr != null && !altitudeStr.equals("null")) {
                                altitudeText.setText(altitudeStr + " m ü M");
                                altitudeText.setVisibility(View.VISIBLE);
                            } else {
                                altitudeText.setVisibility(View.GONE);
                            }

                            if (cityStr != null && !cityStr.equals("null")) {
                                cityText.setText(cityStr);
                                cityText.setVisibility(View.VISIBLE);
                                cityName = cityStr;
                            } else {
                                cityText.setVisibility(View.GONE);
                            }

                            if (androidId != null && !androidId.equals("null")) {
                                String newAlias = "";
                                // The alias lookup checks the stored name for deviceId but shows
                                // the name stored for the reported androidId, with the same demo
                                // and raw-id fallbacks.
                                newAlias = GlobalClass.getShortName("" + deviceId).length() > 0 ? GlobalClass.getShortName("" + androidId) : deviceId.equals("1946a237539bhu11") ? "Demo User" : "" + androidId;
                                nameText.setText(newAlias);
                                nameText.setVisibility(View.VISIBLE);
                            } else {
                                nameText.setVisibility(View.GONE);
                            }

                            GeofenceItem2 item = new GeofenceItem2();
                            item.setLatitude(Double.valueOf(latStr));
                            item.setLongitude(Double.valueOf(lngStr));
                            locations.add(item);
                            LatLng userLocation = GlobalClass.getLastLocation();
                            float distance = distanceMeters(userLocation.latitude, userLocation.longitude, currentPosition.latitude, currentPosition.longitude);
                            float maxRadius = distance / 1000.0F;
                            String formattedRadius = String.format("%.3f", maxRadius);
                            // accuracy is the circle radius in metres. A missing or non-numeric
                            // value throws here.
                            double radius = Double.parseDouble(accuracyStr);

                            // The first update creates the accuracy circle, and later ones move
                            // and resize it.
                            if (accuracyCircle == null) {
                                addAccuracyCircle(currentPosition, radius);
                            } else {
                                updateCircle(currentPosition, radius);
                            }

                            // The previous marker is removed so that only one device marker is on
                            // the map.
                            if (marker != null) {
                                marker.remove();
                                marker = null;
                            }

                            Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_adjust_white_24dp);
                            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_adjust_white_24dp);
                            if (map != null) {
                                marker = map.addMarker((new MarkerOptions()).title("Location from " + androidId).icon(markerIcon).snippet("Accuracy: " + accuracyStr + " meter").position(currentPosition).anchor(0.5f, 0.5f));
                                // Starts the pulse with a one-second period, which also cancels
                                // the pulse of the removed marker.
                                animatePulse(markerBitmap, marker, 1000L);
                            }

                            // Speed decides both the travel mode sent for routing and the color of
                            // the next polyline segment.
                            String mode = "walking";
                            long intSpeed = 0L;

                            if (speedStr != null && !speedStr.equals("null")) {
                                try {
                                    // parseLong rejects decimals. For example "12.5" leaves
                                    // intSpeed at 0, which gives the lowest-speed color and
                                    // walking mode.
                                    intSpeed = Long.parseLong(speedStr);
                                } catch (Exception e) {
                                    Log.d("parseDouble", "" + e.getMessage());
                                }

                                Log.d("intSpeedintSpeed", "" + intSpeed);

                                // Above 100, or above GlobalClass.getRouteThreshold(), the segment
                                // is routed as driving, each with its own color. At or below the
                                // threshold, speeds above 1 and speeds of 1 or less get two
                                // further colors.
                                if (intSpeed > 100L) {
                                    GlobalClass.setPolylineColor("#FF5FC63F");
                                    mode = "driving";
                                } else if (intSpeed > GlobalClass.getRouteThreshold()) {
                                    GlobalClass.setPolylineColor("#FF0080FF");
                                    mode = "driving";
                                } else {
                                    if (intSpeed > 1L) {
                                        GlobalClass.setPolylineColor("#FFFFA500");
                                    } else {
                                        GlobalClass.setPolylineColor("#FFff0d00");
                                    }
                                }
                            }

                            // A segment needs a previous point, so the first update after opening
                            // only records lastLocation.
                            if (map != null && lastLocation != null && autoFillRoute) {
                                new RouteDrawTask(lastLocation.latitude, lastLocation.longitude, currentPosition.latitude, currentPosition.longitude, mode, "true").execute(new String[0]);
                            }

                            // The current point becomes the start of the next segment.
                            lastLocation = new LatLng(currentPosition.latitude, currentPosition.longitude);
                        }

                        // End of the window: tracking is marked stopped and the status shows
                        // "New", so a tap can request tracking again. The pulse loop is also
                        // stopped.
                        if (currentSeconds == 60) {
                            isTracking = false;
                            timerStatusText.setText("New");
                            timerProgressBar.setProgress(0);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                ObjectAnimator animation = ObjectAnimator.ofInt(customProgressBar, "progress", new int[]{0});
                                animation.setDuration(1800L);
                                animation.setInterpolator(new LinearInterpolator());
                                animation.start();
                            } else {
                                customProgressBar.setProgress(0);
                            }

                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                            }
                        }

                        // Every matching update restarts the 60-second countdown from scratch.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        startCountdown();
                    }
                }
            }
        }
    };

    /**
     * Loads the device's geofences in the background and redraws them on the map. Each circle's
     * stroke color reflects its entry and exit notification flags.
     */
    class GeofenceLoadTask extends AsyncTask {
        /**
         * Runs on the worker thread. Any exception becomes a null result, which applyGeofences
         * treats like an empty list.
         */
        public String requestGeofences(ArrayList<NameValuePair> params) {
            String result = null;
            try {
                result = CustomHttpClient.executeHttpPost("https://api.tracker.example/api/apps/tracker/apt_getgeofance.api", params);
            } catch (Exception e) {
                Log.d("GetGeofancesReqeust", "" + e.getMessage());
                result = null;
            }
            return result;
        }

        protected String fetchInBackground(Object... args) {
            String result = requestGeofences((ArrayList) args[0]);
            Log.d("GetGeofancesReqeust", result != null ? "online" : "cached");
            return result;
        }

        /**
         * Runs on the UI thread and rebuilds both geofence lists from the JSON response.
         */
        protected void applyGeofences(String result) {
            // Existing circles are always removed first, so a failed request leaves the map with
            // no geofences.
            for (Circle geofence : geofenceCircles) {
                geofence.remove();
            }

            geofenceNames.clear();
            geofenceCircles.clear();

            Circle circle;

            Log.d("GetGeofancesReqeust", "x" + result);

            if (result != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);

                    // Only "success" equal to "1" is parsed. Any other value leaves the lists
                    // empty, and the final block hides the counter.
                    if (jsonResponse.getString("success").equals("1")) {
                        JSONArray geofenceArray = jsonResponse.getJSONArray("data");
                        int count = geofenceArray.length();

                        if (count > 0) {
                            geofenceCountEdit.setVisibility(View.VISIBLE);
                            geofenceCountEdit.setText("" + count);

                            for (int i = 0; i < geofenceArray.length(); i++) {
                                JSONObject geofenceObject = geofenceArray.getJSONObject(i);
                                int geofenceId = geofenceObject.getInt("id");
                                String latStr = geofenceObject.getString("lat");
                                String lngStr = geofenceObject.getString("lng");
                                String address = "" + geofenceObject.getString("adress");
                                int radius = geofenceObject.getInt("radius");
                                int duration = geofenceObject.getInt("durration");
                                int notifyIn = geofenceObject.getInt("notification_in");
                                int notifyOut = geofenceObject.getInt("notification_out");
                                double lat = Double.parseDouble(latStr);
                                double lng = Double.parseDouble(lngStr);

                                // Entry-only, exit-only and both flags each get their own stroke
                                // color with the same fill, and every circle is clickable so that
                                // it can be deleted.
                                if (notifyIn == 1 && notifyOut == 0) {
                                    if (map != null) {
                                        circle = map.addCircle((new CircleOptions())
                                                .center(new LatLng(lat, lng))
                                                .radius(radius)
                                                .strokeColor(ContextCompat.getColor(ItemActivity.this, R.color.edittext_round_background_in))
                                                .fillColor(0x220000FF)
                                                .strokeWidth(4.0F)
                                                .clickable(true));
                                    } else {
                                        circle = null;
                                    }
                                } else if (notifyIn == 0 && notifyOut == 1) {
                                    if (map != null) {
                                        circle = map.addCircle((new CircleOptions())
                                                .center(new LatLng(lat, lng))
                                                .radius(radius)
                                                .strokeColor(ContextCompat.getColor(ItemActivity.this, R.color.edittext_round_background_out))
                                                .fillColor(0x220000FF)
                                                .strokeWidth(4.0F)
                                                .clickable(true));
                                    } else {
                                        circle = null;
                                    }
                                } else if (notifyIn == 1 && notifyOut == 1) {
                                    if (map != null) {
                                        circle = map.addCircle((new CircleOptions())
                                                .center(new LatLng(lat, lng))
                                                .radius(radius)
                                                .strokeColor(ContextCompat.getColor(ItemActivity.this, R.color.edittext_round_background_inout))
                                                .fillColor(0x220000FF)
                                                .strokeWidth(4.0F)
                                                .clickable(true));
                                    } else {
                                        circle = null;
                                    }
                                } else {
                                    circle = null;
                                }

                                // Only drawn circles are stored, which keeps geofenceNames and
                                // geofenceCircles the same length.
                                if (circle != null) {
                                    circle.setTag("" + geofenceId);
                                    geofenceNames.add(address);
                                    geofenceCircles.add(circle);
                                }

                                Log.d("GetGeofancesReqeust", "radius: " + radius);
                                geofenceCountEdit.setText("" + geofenceCircles.size());
                            }
                        } else {
                            geofenceCountEdit.setVisibility(View.GONE);
                            geofenceCountEdit.setText("0");
                        }
                    }
                } catch (JSONException e) {
                    Log.d("GetGeofancesReqeust", "" + e.getMessage());
                    geofenceCountEdit.setVisibility(View.GONE);
                    geofenceCountEdit.setText("0");
                }
            } else {
                geofenceCountEdit.setVisibility(View.GONE);
                geofenceCountEdit.setText("0");
            }

            // The counter is finally taken from the circles actually drawn. For example, 3 entries
            // with one having both flags off shows 2.
            if (geofenceCircles.size() > 0) {
                geofenceCountEdit.setText("" + geofenceCircles.size());
                geofenceCountEdit.setVisibility(View.VISIBLE);
            } else {
                geofenceCountEdit.setText("0");
                geofenceCountEdit.setVisibility(View.GONE);
            }
        }

        /**
         * doInBackground runs off the main thread and onPostExecute back on it, so only
         * applyGeofences touches the map and views.
         */
        @Override
        protected Object doInBackground(Object[] paramsArray) {
            return fetchInBackground(paramsArray);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyGeofences((String) result);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Resolves a point to a one-line street address behind a progress dialog, then opens
     * GeofenceAddDialog for this device at that point.
     */
    class GeocodeTask extends AsyncTask {
        private String deviceId = "";
        private LatLng location = null;
        private Activity activity = null;
        private Context context = null;
        private ProgressDialog progressDialog = null;

        public GeocodeTask(String deviceId, LatLng location, Activity activity, Context context) {
            this.deviceId = deviceId;
            this.location = location;
            this.activity = activity;
            this.context = context;
        }

        /**
         * Reads the point and context passed to execute(), not the constructor fields. Callers
         * pass the same point in both places.
         */
        protected String geocodeAddress(Object... entry) {
            LatLng location = (LatLng) entry[0];
            Context context = (Context) entry[1];
            String approx = "Unsolved location";
            Geocoder geocoder = new Geocoder(context);
            List<Address> addressList = null;

            try {
                // An IOException or an empty result keeps the "Unsolved location" label.
                addressList = geocoder.getFromLocation(location.latitude, location.longitude, 1);
            } catch (IOException ignored) {
            }

            if ((addressList != null) && (addressList.size() > 0)) {
                approx = addressList.get(0).getAddressLine(0);
            }

            return approx;
        }

        @Override
        protected void onPostExecute(Object result) {
            String addressLine = (String) result;
            // Closes the dialog opened in onPreExecute before anything else happens.
            progressDialog.dismiss();

            Log.d("OpenAddGeofence", "" + addressLine);

            if (addressLine != null) {
                String displayName = "";
                // The geofence is proposed as "<alias or id> in <address>".
                displayName = GlobalClass.getShortName("" + deviceId).length() > 0 ? "" + GlobalClass.getShortName("" + deviceId) : "" + deviceId;
                String geofenceName = "" + displayName + " in " + addressLine;
                GeofenceAddDialog geofenceDialog = new GeofenceAddDialog(context, activity, location, geofenceName, deviceId, addressLine);
                geofenceDialog.showDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "Resolve adress", "Please wait...", true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return geocodeAddress(params);
        }
    }

    /**
     * Requests a routed path between two points through RouteService and draws it as one more
     * polyline.
     */
    class RouteDrawTask extends AsyncTask {
        private double startLat = 0;
        private double startLng = 0;
        private double endLat = 0;
        private double endLng = 0;
        private String travelMode = "driving";
        private String sensor = "true";

        public RouteDrawTask(double startLat, double startLng, double endLat, double endLng, String travelMode, String sensor) {
            this.startLat = startLat;
            this.startLng = startLng;
            this.endLat = endLat;
            this.endLng = endLng;
            this.travelMode = travelMode;
            this.sensor = sensor;
        }

        /**
         * Runs on the worker thread. The start, end, mode and sensor flag come from the
         * constructor, not from the execute arguments.
         */
        protected ArrayList requestRoute(String... params) {
            ArrayList<RoutePoint> result = routeService.getRoute(startLat, startLng, endLat, endLng, travelMode, sensor);
            return result;
        }

        /**
         * Replaces routePoints with the new result, reversed, and then draws it.
         */
        protected void drawRoute(ArrayList result) {
            if (routePoints != null) {
                routePoints.clear();
                routePoints = null;
            }

            Collections.reverse(result);
            routePoints = result;

            drawRouteHistory();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestRoute((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            drawRoute((ArrayList) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds a geodesic polyline, 4 px wide, from routePoints. Its color is read from GlobalClass
     * when drawn, and the line is appended to routePolylines.
     */
    public void drawRouteHistory() {
        List<LatLng> geoPoints = new ArrayList();
        if (routePolylines == null) {
            routePolylines = new ArrayList();
        }

        for (int i = 0; i < routePoints.size(); i++) {
            RoutePoint point = routePoints.get(i);
            geoPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }

        if (geoPoints != null) {
            Log.d("list_of_geopoints", "" + geoPoints.size());
            PolylineOptions polyLineOptions = new PolylineOptions();
            polyLineOptions.color(Color.parseColor(GlobalClass.getPolylineColor()));
            polyLineOptions.width(4.0F);
            polyLineOptions.geodesic(true);
            polyLineOptions.addAll(geoPoints);
            for (int k = 0; k < geoPoints.size(); k++) {
                Log.d("distanzeLineHistory2", k + ": " + String.valueOf(geoPoints.get(k).latitude) + " " + String.valueOf(geoPoints.get(k).longitude));
            }

            // Each call adds one more polyline, so earlier segments stay on the map.
            if ((map != null) && (routePolylines != null)) {
                routePolylines.add(map.addPolyline(polyLineOptions));
            }
        }
    }

    /**
     * Starts a 60-second timer with one-second ticks that drains durationProgressBar. Callers must
     * cancel any earlier timer first so that two timers don't both decrement secondsLeft.
     */
    public void startCountdown() {
        countDownTimer = new CountDownTimer(timerDurationMs, tickIntervalMs) {
            @Override
            public void onFinish() {
                // At the end the bar animates to 0.
                Log.d("onFinish", "onFinish");
                secondsLeft = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ObjectAnimator animation = ObjectAnimator.ofInt(durationProgressBar, "progress", new int[]{secondsLeft});
                    animation.setDuration(800L);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                } else {
                    durationProgressBar.setProgress(secondsLeft);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick lowers secondsLeft by one and animates the bar over the same second.
                // Example: 45 ticks to 44.
                Log.d("onTick", "" + millisUntilFinished);
                int lastSecondsLeft = secondsLeft;
                secondsLeft--;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ObjectAnimator animation = ObjectAnimator.ofInt(durationProgressBar, "progress", new int[]{lastSecondsLeft, secondsLeft});
                    animation.setDuration(1000L);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                } else {
                    durationProgressBar.setProgress(secondsLeft);
                }
            }
        }.start();
    }

    /**
     * Listener that saves the camera's tilt and rounded zoom to GlobalClass for later camera moves
     * and turns the compass image against the bearing.
     */
    public GoogleMap.OnCameraChangeListener createCameraListener() {
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition paramCameraPosition) {
                // The tilt is stored so that later animateCamera calls, which read
                // GlobalClass.getCameraTilt(), keep the user's tilt.
                float tilt = map.getCameraPosition().tilt;
                GlobalClass.setCameraTilt(tilt);
                Log.d("OnCameraChangeListener", "Tilt: " + tilt);
                Log.d("OnCameraChangeListener", "Zoom: " + paramCameraPosition.zoom);
                Log.d("OnCameraChangeListener", "Bearing: " + paramCameraPosition.bearing);

                if (lastZoom != paramCameraPosition.zoom) {
                    zoomChanged = true;
                }

                lastZoom = paramCameraPosition.zoom;
                // Example: zoom 15.6 is saved as "16", the zoom later used by
                // GlobalClass.getMapZoomDetail().
                GlobalClass.setMapZoomDetail("" + Math.round(lastZoom));

                rotateCompass(Math.round(paramCameraPosition.bearing));

                for (Circle circle : geofenceCircles) {
                    if (circle.isVisible()) {
                        String circleId = (String) circle.getTag();
                    }
                }
            }
        };
    }

    /**
     * A back press first closes an open street view image or spinner. Only when neither is showing
     * does it leave the screen and bring MainActivity to the front with a fade.
     */
    @Override
    public void onBackPressed() {
        int itemsClosed = 0;

        if (streetViewImage.getVisibility() == View.VISIBLE) {
            streetViewImage.setVisibility(View.GONE);
            if (headContainer != null) {
                try {
                    headContainer.setBackgroundColor(Color.parseColor("#7b000000"));
                } catch (Exception e) {
                    Log.d("", "" + e.getMessage());
                }
            }
            itemsClosed = itemsClosed + 1;
        }

        if (circularProgressBar.getVisibility() == View.VISIBLE) {
            circularProgressBar.setVisibility(View.GONE);
            itemsClosed = itemsClosed + 1;
        }

        // Nothing was closed, so this press really navigates away.
        if (itemsClosed == 0) {
            super.onBackPressed();
            Intent localIntent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_REORDER_TO_FRONT reuses an existing MainActivity instead of creating a
            // new one.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(localIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        Fabric.with(this, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseApp.initializeApp(this);
        sessionManager = new LicenseStore(this);
        Intent localIntent = null;
        // An invalid license opens WelcomeActivity and calls finish(). finish() does not return,
        // so the rest of onCreate still runs, and the later lifecycle methods check the license
        // again.
        if (!sessionManager.isValid()) {
            localIntent = new Intent(this, WelcomeActivity.class);
            startActivity(localIntent);
            finish();
        }
        // Records on the first launch that the app has started before.
        SharedPreferences settings = getSharedPreferences("FirstStart", MODE_PRIVATE);
        boolean boolNotFirstTime = settings.getBoolean("first", false);
        if (!boolNotFirstTime) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("first", true);
            editor.commit();
        }
        // The crash handler is installed only if it isn't already the default, so recreating the
        // activity doesn't wrap it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        // permitAll lifts StrictMode's thread checks, so disk or network work on the main thread
        // isn't flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        setContentView(R.layout.activity_item);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is only created here. onResume acquires it and onPause releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ch.soil2.followappforandroid.ItemActivity");
        routeService = new RouteService();
        locations = new ArrayList();
        geofenceCircles = new ArrayList();
        geofenceNames = new ArrayList();
        speedText = (TextView) findViewById(R.id.txtSpeed);
        altitudeText = (TextView) findViewById(R.id.txtAltiude);
        cityText = (TextView) findViewById(R.id.txtCity);
        nameText = (TextView) findViewById(R.id.txtName);
        timerStatusText = (TextView) findViewById(R.id.timerStatusText);
        timerProgressBar = (ProgressBar) findViewById(R.id.timerStatus);
        // The timer bar counts 0 to 60, matching the seconds in "itemseconds".
        timerProgressBar.setMax(60);

        latitudeText = (TextView) findViewById(R.id.txtLat);
        longitudeText = (TextView) findViewById(R.id.txtLng);
        timeText = (TextView) findViewById(R.id.txtTime);
        addressText = (TextView) findViewById(R.id.txtgAdress);
        geofenceCountEdit = (EditText) findViewById(R.id.text_countgeofence);
        geofenceCountEdit.setVisibility(View.GONE);
        // Tapping the geofence counter opens the geofence list for this device.
        geofenceCountEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent localIntent = new Intent(ItemActivity.this, GeofenceActivity.class);
                localIntent.putExtra("androidId", deviceId);
                startActivity(localIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        headContainer = (LinearLayout) findViewById(R.id.headContainer);
        circularProgressBar = (ProgressBar) findViewById(R.id.circularProgressbar);
        customProgressBar = (ProgressBar) findViewById(R.id.customprogressbar);
        customProgressBar.setVisibility(View.GONE);
        durationProgressBar = (ProgressBar) findViewById(R.id.durrprogressbar);
        iconView = (ImageView) findViewById(R.id.imageViewIcon);
        compassView = (ImageView) findViewById(R.id.image_compass);
        // Tapping the compass turns the map back to north, keeping target, zoom and tilt
        compassView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                if (map != null) {
                    CameraPosition localCameraPosition = new CameraPosition.Builder().target(map.getCameraPosition().target).zoom(map.getCameraPosition().zoom).bearing(360.0F).tilt(map.getCameraPosition().tilt).build();
                    CameraUpdate localCameraUpdate = CameraUpdateFactory.newCameraPosition(localCameraPosition);
                    // 10 ms makes the turn to north practically instant.
                    map.animateCamera(localCameraUpdate, 10, null);
                }
            }
        });
        streetViewImage = (ImageView) findViewById(R.id.imageStreetView);
        streetViewImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                streetViewImage.setVisibility(View.GONE);
                if (headContainer != null) {
                    try {
                        headContainer.setBackgroundColor(Color.parseColor("#7b000000"));
                    } catch (Exception e) {
                        Log.d("", "" + e.getMessage());
                    }
                }
            }
        });
        // While idle, a tap on the timer requests tracking, shows ".." and primes the bars. While
        // tracking, a tap does nothing.
        timerProgressBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                if (!isTracking) {
                    isTracking = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ObjectAnimator localObjectAnimator = ObjectAnimator.ofInt(customProgressBar, "progress", new int[]{0});
                        localObjectAnimator.setDuration(1800L);
                        localObjectAnimator.setInterpolator(new LinearInterpolator());
                        localObjectAnimator.start();
                    } else {
                        customProgressBar.setProgress(0);
                    }
                    timerStatusText.setText("..");
                    timerProgressBar.setProgress(1);
                    startTracking();
                }
            }
        });
        timerStatusText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                if (!isTracking) {
                    isTracking = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ObjectAnimator localObjectAnimator = ObjectAnimator.ofInt(customProgressBar, "progress", new int[]{0});
                        localObjectAnimator.setDuration(1800L);
                        localObjectAnimator.setInterpolator(new LinearInterpolator());
                        localObjectAnimator.start();
                    } else {
                        customProgressBar.setProgress(0);
                    }
                    timerStatusText.setText("..");
                    timerProgressBar.setProgress(1);
                    startTracking();
                }
            }
        });
        // Appends the window length, 60, to the status text and adds it to the bar's current
        // progress.
        timerStatusText.setText(timerStatusText.getText() + String.valueOf(timerDurationMs / 1000));
        long currVal = timerProgressBar.getProgress() + timerDurationMs / 1000;
        timerProgressBar.setProgress((int) currVal);
        closeButton = (Button) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                finish();
            }
        });
        streetViewButton = (Button) findViewById(R.id.btnShowStreetView);
        streetViewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                if (streetViewImage.getVisibility() == View.VISIBLE) {
                    streetViewImage.setVisibility(View.GONE);
                    if (headContainer != null) {
                        try {
                            headContainer.setBackgroundColor(Color.parseColor("#7b000000"));
                        } catch (Exception e) {
                            Log.d("", "" + e.getMessage());
                        }
                    }
                } else {
                    // lastLocation is set only by a "trackthis" intent or a live update; before
                    // either, the place that a list or history intent shows is used.
                    LatLng localLatLng = lastLocation != null ? lastLocation : initialLocation;
                    String lat = String.valueOf(localLatLng.latitude);
                    String lng = String.valueOf(localLatLng.longitude);
                    String urlLocation = "" + lat + "," + lng;
                    // The street view request faces the compass bearing. The second string asks
                    // for a road map centered on the same point with a marker.
                    String parameter = "size=800x451&location=" + urlLocation + "&heading=" + compassBearing + "&pitch=-0.76";
                    String uri = "format=jpg&size=800x451&zoom=13&maptype=roadmap&center=" + lat + "," + lng + "&markers=color:blue|size:mid|" + urlLocation;
                    new StreetViewTask(streetViewImage, headContainer, circularProgressBar).execute(new String[]{parameter, uri});
                }
            }
        });
        locationHistoryButton = (Button) findViewById(R.id.btnShowLocationHistory);
        routeHistoryButton = (Button) findViewById(R.id.btnShowRouteHistory);
        routeHistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                Intent localIntent = new Intent(ItemActivity.this, LastRoutesActivity.class);
                localIntent.putExtra("androidId", deviceId);
                startActivity(localIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        locationHistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                Intent localIntent = new Intent(ItemActivity.this, TopLocationActivity.class);
                localIntent.putExtra("androidId", deviceId);
                startActivity(localIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        mapTypeButton = (Button) findViewById(R.id.btnChangeMapType);
        removePermissionButton = (Button) findViewById(R.id.btnRemovePermission);
        changeNameButton = (Button) findViewById(R.id.btnChangeName);

        changeNameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPopup(view);
            }
        });

        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showMapTypeDialog();
            }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);

        localIntent = getIntent();
        if (localIntent.getAction() != null && AppInviteReferral.hasReferral(localIntent)) {
            handleAppInvite(localIntent);
        }

        // List-entry actions go to applyTrackIntent. Any other intent with a device id goes to
        // applyLocationIntent.
        if (localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.CustomListAdapter3") || localIntent.getAction() != null && localIntent.getAction().equals("ch.soil2.followappforandroid.CustomListAdapter4")) {
            applyTrackIntent(localIntent);
        } else if (localIntent != null && localIntent.hasExtra("androidId")) {
            applyLocationIntent(localIntent);
        }
        // The remove button asks for confirmation, then sends the removal request and closes this
        // screen.
        removePermissionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemActivity.this);
                builder.setTitle("Remove permission?");
                builder.setCancelable(true);
                builder.setMessage("Attention! If you are outside the matching circle, a new connection is not possible.");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeDevice(deviceId, removePermissionButton);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d("event", "onDestroy");
        if (map != null) {
            map = null;
        }
        finish();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
        if (!sessionManager.isValid()) {
            return;
        }
        // Stored so that a later getIntent(), as in onStart, sees this intent and not the original
        // one.
        setIntent(paramIntent);
        if (paramIntent.getAction() != null && AppInviteReferral.hasReferral(paramIntent)) {
            handleAppInvite(paramIntent);
        }
        if (paramIntent.getAction() != null && paramIntent.getAction().equals("ch.soil2.followappforandroid.CustomListAdapter3") || paramIntent.getAction() != null && paramIntent.getAction().equals("ch.soil2.followappforandroid.CustomListAdapter4")) {
            applyTrackIntent(paramIntent);
            return;
        }
        if ((paramIntent != null) && (paramIntent.hasExtra("androidId"))) {
            applyLocationIntent(paramIntent);
        }
    }

    @Override
    public void onPause() {
        // The stop request is sent even when the license is invalid, before the early return
        // below.
        stopTracking();
        super.onPause();
        if (!sessionManager.isValid()) {
            return;
        }
        // The lock is released only past the license check, mirroring onResume, which acquires it
        // only past the same check.
        wakeLock.release();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        tickCount = 0;

        timerStatusText.setText("..");
        timerProgressBar.setProgress(0);
        // One unregister call removes the receiver from all four actions it was registered for.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        Log.d("event", "onPause");
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        Log.d("event", "onResume");
        super.onResume();
        if (!sessionManager.isValid()) {
            return;
        }
        // If Play services are missing or outdated, the platform's error dialog is shown, but
        // setup continues.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 1;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("ch.soil2.followappforandroid.MyFirebaseMessagingServiceItemActivity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("ch.soil2.followappforandroid.DownloadImageTask"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("ch.soil2.followappforandroid.AddGeofence"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("ch.soil2.followappforandroid.RemoveGeofence"));
        timerStatusText.setText("..");
        timerProgressBar.setProgress(1);
        wakeLock.acquire();
        startTracking();

        // deviceId starts as "", so geofences are still requested before any intent has set an id.
        if (deviceId != null) {
            fetchGeofences(deviceId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("event", "onStart");
        Intent localIntent = getIntent();
        if (AppInviteReferral.hasReferral(localIntent)) {
            handleAppInvite(localIntent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("event", "onStop");
    }

    /**
     * Opens the device action menu from the given view, with icons forced on and the two checkbox
     * items reflecting their saved preferences.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                boolean returnValue = true;

                switch (item.getItemId()) {
                    case R.id.btn_share:
                        // Shares lastLocation if a live update or "trackthis" intent has set it,
                        // otherwise the list entry's position, with the alias when one is saved.
                        LatLng point = lastLocation != null ? lastLocation : initialLocation;

                        if (GlobalClass.getShortName("" + deviceId).length() > 0) {
                            shareLocation(point.latitude, point.longitude, "Device " + GlobalClass.getShortName("" + deviceId) + " (" + deviceId + ") in\n\n" + address + "\n" + postalCode + " " + cityName + "");
                        } else {
                            shareLocation(point.latitude, point.longitude, "Device " + deviceId + " in\n\n" + address + "\n" + postalCode + " " + cityName + "");
                        }
                        break;
                    // Flips the checkbox and saves it. The live update handler reads this value on
                    // each message.
                    case R.id.ckb_followonmap:
                        item.setChecked(!item.isChecked());
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ItemActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("checkbox_followonmap", item.isChecked());
                        editor.apply();
                        break;
                    case R.id.ckb_aufillroute:
                        item.setChecked(!item.isChecked());
                        SharedPreferences preferences_routes = PreferenceManager.getDefaultSharedPreferences(ItemActivity.this);
                        SharedPreferences.Editor editor_routes = preferences_routes.edit();
                        editor_routes.putBoolean("checkbox_aufillroute", item.isChecked());
                        editor_routes.apply();
                        break;
                    case R.id.btn_removepermission:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ItemActivity.this, R.style.MyDialogTheme);

                        builder.setTitle("Remove permission?");
                        builder.setCancelable(true);
                        builder.setMessage("Attention! If you are outside the matching circle, a new connection is not possible.");

                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                removeDevice(deviceId, removePermissionButton);
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    case R.id.btn_showroutes:
                        Intent routesIntent = new Intent(ItemActivity.this, LastRoutesActivity.class);
                        routesIntent.putExtra("androidId", deviceId);
                        startActivity(routesIntent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                    case R.id.btn_showhistory:
                        Intent locationsIntent = new Intent(ItemActivity.this, TopLocationActivity.class);
                        locationsIntent.putExtra("androidId", deviceId);
                        startActivity(locationsIntent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                    // Edits the device alias in a dialog, prefilled with the current one. Save
                    // stores it through GlobalClass, and the header shows it the next time
                    // nameText is redrawn.
                    case R.id.btn_setname:
                        final EditText input = new EditText(ItemActivity.this);
                        input.setHint("Input alias..");
                        String title = "Changing anonymous";

                        input.setText("" + GlobalClass.getShortName(deviceId));

                        if (GlobalClass.getShortName(deviceId).length() > 0) {
                            input.setText("" + GlobalClass.getShortName(deviceId));
                            title = "Changing " + GlobalClass.getShortName(deviceId);
                        }

                        input.requestFocus();
                        AlertDialog.Builder aliastBuilder = new AlertDialog.Builder(ItemActivity.this, R.style.MyDialogTheme);
                        aliastBuilder.setTitle(title)
                                .setMessage("Changing the name of " + deviceId + " to a unique alias:")
                                .setView(input)
                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String newAlias = input.getText().toString();
                                        GlobalClass.setShortName(deviceId, newAlias);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                        break;
                    case R.id.btn_alerts:
                        Toast.makeText(ItemActivity.this, "Action for alert manager..", Toast.LENGTH_SHORT).show();
                        break;
                    // Proposes a geofence at the device's current or list position by resolving
                    // its address first.
                    case R.id.btn_addgeofence:
                        LatLng place = lastLocation != null ? lastLocation : initialLocation;
                        GeocodeTask geocodeTask = new GeocodeTask(deviceId, place, ItemActivity.this, ItemActivity.this);
                        geocodeTask.execute(place, ItemActivity.this);
                        break;
                    case R.id.btn_maptype:
                        showMapTypeDialog();
                        break;
                    case R.id.btn_close:
                        ItemActivity.this.finish();
                        break;
                    // Unknown items return false so that the click is passed on unhandled.
                    default:
                        returnValue = false;
                        break;
                }

                return returnValue;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.item_menu, popup.getMenu());
        forceShowPopupIcons(popup);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean followonmap = prefs.getBoolean("checkbox_followonmap", true);
        boolean aufillroute = prefs.getBoolean("checkbox_aufillroute", true);

        // Positions 0 and 1 are assumed to be the follow-on-map and auto-route checkboxes, so the
        // menu resource must keep those two items first.
        if (followonmap) {
            popup.getMenu().getItem(0).setChecked(true);
        } else {
            popup.getMenu().getItem(0).setChecked(false);
        }

        if (aufillroute) {
            popup.getMenu().getItem(1).setChecked(true);
        } else {
            popup.getMenu().getItem(1).setChecked(false);
        }

        popup.show();
    }
}
