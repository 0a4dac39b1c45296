/*
 * Displays one recorded route of a device on a Google map, with a marker per point and a vertical
 * seek bar that steps the camera along the route. onCreate copies the route from the group held by
 * GlobalClass into points, shows a loading dialog and requests the map. onMapReady configures the
 * map and waits for it to load before drawing the polyline, adding markers, wiring the seek bar
 * and closing the dialog. The points list, the markers list and the seek bar position share one
 * index, so marker clicks, seek moves and info windows all refer to the same step. A popup menu
 * leads to sharing, the map type dialog and a slide-up panel.
 */
package ch.soil2.followappforandroid;

import android.Manifest;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VerticalSeekBar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Shows one recorded route of a device on the map.
 */
public class LastRoutesActivityItem extends android.support.v7.app.AppCompatActivity implements OnMapReadyCallback {

    /**
     * Analytics handle created in onCreate; the share and map type actions log events through it,
     * so neither may run before onCreate.
     */
    private FirebaseAnalytics analytics;
    /**
     * Assigned in onMapReady and cleared in onDestroy; every listener that reads it runs only
     * after the map is ready.
     */
    GoogleMap map;
    /**
     * Shown at the end of onCreate setup and dismissed once the map has loaded, or in onDestroy.
     */
    ProgressDialog progressDialog;
    /**
     * Set from the first route point; used for the first camera position and for the shared
     * location, and left at 0.0 when the intent has no route.
     */
    private double startLatitude = 0.0;
    private double startLongitude = 0.0;
    /**
     * Device id from the intent extra, used to look up the short name shown in the header and in
     * the share text.
     */
    private String androidId = "";
    private Context context = null;
    /**
     * Polylines added to the map, created lazily by drawRoute.
     */
    private ArrayList<com.google.android.gms.maps.model.Polyline> polylines = null;
    /**
     * LatLng copies of points, built by drawRoute and used for the polyline and the camera bounds.
     */
    private ArrayList<LatLng> routePoints = null;
    /**
     * Route points in recorded order; an element's index is also its marker index, its seek bar
     * position and the number in its snippet.
     */
    private ArrayList<RoutePoint> points = null;
    /**
     * Markers added by addMarkers in the same order as points, so markers.get(i) belongs to
     * points.get(i).
     */
    private ArrayList<Marker> markers = null;
    /**
     * Copy of the route points taken from the selected group, before they are moved into points.
     */
    private ArrayList<RoutePoint> routeItems = null;
    /**
     * Address of the selected group, shown above the location count.
     */
    private String deviceAddress = "";

    /**
     * Angle, in degrees, at which the compass image was last left; the next rotation animation
     * starts from here. 360 matches a north-up map at start.
     */
    int compassRotation = 360;
    /**
     * Height of the route layout in pixels, captured once after the first layout pass; it stays 0
     * until then, so an earlier slide would move nothing.
     */
    int mapHeight = 0;
    /**
     * Found at the end of onCreate but configured only in the map-loaded callback, where its range
     * is tied to the number of points.
     */
    VerticalSeekBar seekBar = null;
    TextView progressText = null;
    //Map types
    private static final CharSequence[] mapTypeNames = {"Road Map", "Hybrid", "Satellite", "Terrain", "Grayscale", "Night", "Retro", "City"};

    //Slide-up menue
    private Button closeButton, changeNameButton;
    /**
     * Header views of the detail panel, filled from the intent data in onCreate.
     */
    private TextView nameText, addressText;
    private ImageView iconImage;
    /**
     * Compass image rotated by rotateCompass; a tap on it turns the map back to north.
     */
    private ImageView compassImage;
    /**
     * routeLayout is the map content; panelParent is its parent, into which the hidden panel is
     * inserted.
     */
    private ViewGroup routeLayout, panelParent;
    private ViewGroup hiddenPanel;
    /**
     * True while the slide-up panel is shown or sliding in; slideUpDown reads it to choose between
     * showing and hiding.
     */
    private boolean panelVisible;

    /**
     * Converts density-independent pixels to pixels using the screen density, truncating toward
     * zero; at density 2.0, 30 dp gives 60 px, and at 1.5, 15 dp gives 22 px.
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Uses reflection to make the popup show item icons: it finds the declared field mPopup on the
     * menu's runtime class, reads the helper object it holds and calls setForceShowIcon(true) on
     * it.
     */
    public static void forcePopupIcons(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();

            // Only fields declared on the runtime class are searched, not those of its
            // superclasses; if no field matches, the loop ends and nothing changes.
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits the camera to every point of the list, leaving a 30 dp margin, then zooms out half a
     * level more so edge points are not flush with the border.
     */
    public static void zoomToRoute(GoogleMap mGoogleMap, ArrayList<LatLng> list, Context context) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng latLngPoint : list) {
            // LatLngBounds.Builder.build throws when nothing was included, so callers must pass a
            // non-empty list; drawRoute checks for this.
            bounds.include(latLngPoint);
        }
        int padding = dpToPx(30, context); // offset from edges of the map
        LatLngBounds bound = bounds.build();
        // A bounds update with padding needs a map that has already been laid out, which holds
        // here because drawRoute is called from the map-loaded callback.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, padding));
        // Reads the zoom the first move produced and lowers it by 0.5; for example, a fit at zoom
        // 14.0 ends at 13.5.
        mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(mGoogleMap.getCameraPosition().zoom - 0.5f));
    }

    /**
     * Adds one flat, centred marker per route point, appending to markers in point order so marker
     * indexes match point indexes.
     */
    private void addMarkers() {
        for (int i = 0; i < points.size(); i++) {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.red_circle_halftrans);
            LatLng p = new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude());
            // The title shows altitude plus speed in mph when the stored mph setting is "on",
            // otherwise in km/h.
            String markerTitle = GlobalClass.getMphSetting().equals("on") ? ("" + points.get(i).getAltitude() + " m ü M | " + points.get(i).getSpeedMph() + " mph") : (("" + points.get(i).getAltitude() + " m ü M") + " | " + points.get(i).getSpeedKmh() + " km/h");
            // The snippet starts with "Step " followed by the point index; the marker click
            // listener parses that number back, so this format must stay in step with it.
            markers.add(map.addMarker(new MarkerOptions()
                    .position(p)
                    .title(markerTitle)
                    .icon(markerIcon)
                    .anchor(0.5f, 0.5f)
                    .flat(true)
                    .snippet("Step " + i + ", Accuracy " + points.get(i).getAccuracy())));
        }
    }

    /**
     * Lets the user pick one of the eight entries in mapTypeNames; the selected index goes through
     * the switch below and is saved as the detail map type, which onMapReady reads back through
     * the same index mapping, so the two switches must be kept in sync.
     */
    private void showMapTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.map_type));
        // The stored type becomes the preselected radio item.
        int mapType = GlobalClass.getDetailMapType();
        Log.d("Dialog_A", "" + mapType);
        builder.setSingleChoiceItems(mapTypeNames, mapType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Log.d("Dialog_B", "" + item);
                //Firebace event
                Bundle params = new Bundle();
                params.putString("value", "MapTypeChange");
                params.putString("value", String.valueOf(item));
                analytics.logEvent("LastRoutesActivityItem", params);

                // Indexes 0 to 3 are plain map types with the custom style cleared; 4 to 7 use the
                // normal map type with a JSON style loaded from a raw resource.
                switch (item) {
                    case 0:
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
                        MapStyleOptions MAP_STYLE_GRAYSCALE = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_grayscale);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.setMapStyle(MAP_STYLE_GRAYSCALE);
                        break;
                    case 5:
                        MapStyleOptions MAP_STYLE_NIGHT = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_night);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.setMapStyle(MAP_STYLE_NIGHT);
                        break;
                    case 6:
                        MapStyleOptions MAP_STYLE_RETRO = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_retro);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.setMapStyle(MAP_STYLE_RETRO);
                        break;
                    case 7:
                        MapStyleOptions MAP_STYLE_CITY = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_city);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.setMapStyle(MAP_STYLE_CITY);
                        break;
                    // An index outside the list falls back to the plain road map and is saved as
                    // 0.
                    default:
                        map.setMapStyle(null);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        item = 0;
                        break;
                }
                GlobalClass.setDetailMapType(String.valueOf(item));
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Runs once the map object is ready; it stores the map, applies the saved settings and
     * registers the callbacks that draw the route only after the map has loaded.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // The first route point, or 0,0 when the intent carried no route.
        LatLng deviceLocation = new LatLng(startLatitude, startLongitude);
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without a location permission the map keeps its default settings; the route is
            // still drawn once the map has loaded.
        } else {
            // Rotate gestures are disabled, so the bearing changes only through the seek bar,
            // which uses each point's bearing, and through the compass tap.
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.setMyLocationEnabled(false);
            map.setBuildingsEnabled(true);

            // The camera listener that turns the compass is registered only in this branch, when a
            // location permission is granted.
            map.setOnCameraChangeListener(createCameraListener());
            // This first camera position on the start point at the stored zoom is replaced by the
            // fit to the whole route once the map has loaded.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, GlobalClass.getMapZoomDetail()));
            int maptypeNumber = GlobalClass.getDetailMapType();
            // The same index mapping as in showMapTypeDialog, so a type chosen there is restored
            // here the next time the screen opens.
            switch (maptypeNumber) {
                case 1:
                    this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    this.map.setMapStyle(null);
                    break;
                case 2:
                    this.map.setMapStyle(null);
                    this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case 3:
                    this.map.setMapStyle(null);
                    this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                case 4:
                    MapStyleOptions MAP_STYLE_GRAYSCALE = MapStyleOptions.loadRawResourceStyle(this.getApplicationContext(), R.raw.mapstyle_grayscale);
                    this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    this.map.setMapStyle(MAP_STYLE_GRAYSCALE);
                    break;
                case 5:
                    MapStyleOptions MAP_STYLE_NIGHT = MapStyleOptions.loadRawResourceStyle(this.getApplicationContext(), R.raw.mapstyle_night);
                    this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    this.map.setMapStyle(MAP_STYLE_NIGHT);
                    break;
                case 6:
                    MapStyleOptions MAP_STYLE_RETRO = MapStyleOptions.loadRawResourceStyle(this.getApplicationContext(), R.raw.mapstyle_retro);
                    this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    this.map.setMapStyle(MAP_STYLE_RETRO);
                    break;
                case 7:
                    MapStyleOptions MAP_STYLE_CITY = MapStyleOptions.loadRawResourceStyle(this.getApplicationContext(), R.raw.mapstyle_city);
                    this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    this.map.setMapStyle(MAP_STYLE_CITY);
                    break;
                default:
                    this.map.setMapStyle(null);
                    this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
            }
        }
        // Drawing waits for the loaded callback because zoomToRoute uses a bounds update with
        // padding, which needs the map's final size.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                //Draw route
                drawRoute();
                //Add marker points
                addMarkers();
                // The seek range is 0 to size minus 1, one position per point; with 5 points the
                // maximum is 4.
                seekBar.setMax(points.size() - 1);//Max progress points
                // Setting the progress to size, which is one past the maximum, clamps it to the
                // last point. No camera move happens here, because the listener is attached on the
                // next line.
                seekBar.setProgress(points.size());
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekprogress, boolean fromUser) {
                        progressText.setText("" + seekprogress);
                        Log.d("list_of_geopoints", points.size() + " " + seekprogress);
                        // Guards against a position past the end of the list and against null
                        // entries.
                        if ((points != null) && (points.size() > seekprogress)) {
                            if ((seekprogress >= 0) && (points.get(seekprogress) != null)) {
                                // 360 means north-up; it stays in use when the stored bearing
                                // cannot be parsed as a float, for example when it is empty.
                                float bearingAngle = 360;
                                try {
                                    bearingAngle = Float.parseFloat(points.get(seekprogress).getBearing());
                                }catch (Exception e){
                                    Log.d("Exception", e.getMessage());
                                }
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(new LatLng(points.get(seekprogress).getLatitude(), points.get(seekprogress).getLongitude()))
                                        .zoom(map.getCameraPosition().zoom)
                                        .bearing(bearingAngle)
                                        .tilt(map.getCameraPosition().tilt)
                                        .build();
                                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                                // markers holds one marker per point in the same order, so the
                                // same index opens the info window of the point the camera just
                                // moved to.
                                if (markers.get(seekprogress) != null) {
                                    markers.get(seekprogress).showInfoWindow();
                                }//markers
                            }
                        }//Array

                    }
                });
                // Shows the point count, not the zero-based position; with 5 points the label
                // reads 5 while the bar sits at position 4.
                progressText.setText("" + points.size());
                // Dismisses the "Loading.." dialog from onCreate; onDestroy closes it if the map never loads.
                progressDialog.dismiss();
            }
        });
        // Turns a tapped marker back into its seek bar position, so a tap and a seek move end in
        // the same camera move and info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // For a snippet of "Step 12, Accuracy 8.0", splitting on the comma gives "Step
                // 12", and dropping the five characters of "Step " leaves "12".
                String stepLabel = marker.getSnippet().split(",")[0];
                Log.d("strSnipitem1", stepLabel);
                String stepNumber = stepLabel.substring(5, stepLabel.length());
                Log.d("strSnippedId", stepNumber);
                Log.d("strSnippedIdlength", "" + stepLabel.length());

                // set the value to the verticalSeekbar; the seek bar position is the marker's
                // index, so the seek listener moves the camera to that same point.
                seekBar.setProgress(Integer.parseInt(stepNumber));
                // Returning false keeps the map's default marker handling, which opens the info
                // window and centres the camera on the marker.
                return false;
            }
        });

    }

    /**
     * Sends a plain-text share through the system chooser: the subject line, then a maps link
     * built from the given coordinates at zoom 12.
     */
    public void shareLocation(Double startLatitude, Double startLongitude, String subject) {
        // Firebase
        Bundle params = new Bundle();
        params.putString("value", "ShareIt");
        analytics.logEvent("ItemActivity", params);

        // The coordinates are turned into text by plain string concatenation of the Double values.
        String addressShare = "http://maps.google.com/maps?z=12&t=m&q=loc:" + startLatitude + "," + startLongitude;
        /* Create the Intent */
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        /* Fill it with Data */
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Follow app location");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject + "\n" + addressShare);
        startActivity(Intent.createChooser(shareIntent, "Share this location via"));
    }//shareLocation

    /**
     * Turns the compass image against the map bearing: a bearing of 90 gives 270 and a bearing of
     * 0 gives 360, animating from the angle left by the previous call.
     */
    public void rotateCompass(int angle) {
        int rotation = 360 - angle;
        RotateAnimation ra = new RotateAnimation(compassRotation, rotation,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // The target is stored before the animation starts, so the next call begins from where
        // this one ends even if this one is cut short.
        compassRotation = rotation;
        ra.setInterpolator(new LinearInterpolator());

        // Length of animations in milliseconds
        ra.setDuration(300);

        // Set fillEnabled to true, fillAfter to true
        ra.setFillEnabled(true);
        // Fill-after keeps the image at its final angle after the 300 ms animation, because an
        // animation does not change the view's own rotation.
        ra.setFillAfter(true);

        // Kick off the animation on img
        compassImage.startAnimation(ra);
    }

    /**
     * Builds the camera change listener that keeps the compass in step with the map bearing on
     * every camera move, whether from the seek bar, a gesture or the compass tap.
     */
    public GoogleMap.OnCameraChangeListener createCameraListener() {
        // Rotates the compass to the current bearing on camera changes.
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                float current_tilt = map.getCameraPosition().tilt;
                float gmapsZoom = map.getCameraPosition().zoom;
                // The bearing is a float in degrees and is rounded to a whole number, so 89.6
                // becomes 90.
                rotateCompass(Math.round(cameraPosition.bearing));
            }
        };
    }

    /**
     * Builds LatLng copies of all points, draws them as one geodesic polyline in the stored colour
     * and fits the camera to the route.
     */
    public void drawRoute() {
        if (polylines == null) {
            polylines = new ArrayList<com.google.android.gms.maps.model.Polyline>();
        }//IF
        for (int i = 0; i < points.size(); i++) {
            // routePoints is appended to and not cleared, so it reflects every call made so far.
            routePoints.add(new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude()));
        }
        //Draw polyline; bounds need at least one point
        if (routePoints != null && routePoints.size() > 0) {
            com.google.android.gms.maps.model.PolylineOptions polyOpt = new com.google.android.gms.maps.model.PolylineOptions();
            // The colour string must be a format Color.parseColor accepts, such as "#RRGGBB", or
            // it throws IllegalArgumentException.
            polyOpt.color(Color.parseColor(GlobalClass.getPolylineColor()));
            polyOpt.width(5.0f);
            polyOpt.geodesic(true);
            polyOpt.addAll(routePoints);
            // The polyline is kept in polylines, so it can still be reached after it has been
            // added to the map.
            polylines.add(map.addPolyline(polyOpt));
            zoomToRoute(map, routePoints, context);
        }
    }

    /**
     * Brings the route list activity forward instead of finishing this one. With REORDER_TO_FRONT,
     * an existing instance is moved to the top rather than recreated, and super is not called, so
     * this screen stays in the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(LastRoutesActivityItem.this, LastRoutesActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Sets up services and views, inserts the hidden panel, requests the map, and fills the header
     * and points from the selected group when the intent carries a device id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseApp.initializeApp(this);
        // Both lists are created before the map is requested, because the map callbacks add to
        // them and read them.
        points = new ArrayList<RoutePoint>();
        routePoints = new ArrayList<LatLng>();
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The crash handler is installed only when the current default is not already one, so
        // reopening this screen does not install a second one.
        if (!(currentHandler instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        // A thread policy that permits everything lifts StrictMode's checks for disk and network
        // work on the main thread.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            ThreadPolicy policy = new ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //Hide action bar and show status icons
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        setContentView(R.layout.activity_lastroutes_item);

        routeLayout = (ViewGroup) findViewById(R.id.activity_item_lastroute);
        // The listener removes itself after the first layout pass, so mapHeight keeps the height
        // measured then and later size changes do not update it.
        routeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mapHeight = routeLayout.getHeight();
                        routeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        panelParent = (ViewGroup) routeLayout.getParent();
        // Inflated with the parent only for its layout parameters and added by hand as a sibling
        // of the route layout, starting invisible and off until slideUpDown shows it.
        hiddenPanel = (ViewGroup) getLayoutInflater().inflate(R.layout.hidden_panel, panelParent, false);
        panelParent.addView(hiddenPanel);
        hiddenPanel.setVisibility(View.INVISIBLE);
        panelVisible = false;

        // Looked up after the panel is added, so these views may come from either the main layout
        // or the panel.
        closeButton = (Button) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        changeNameButton = (Button) findViewById(R.id.btnChangeName);
        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });

        nameText = (TextView) findViewById(R.id.txtName);
        addressText = (TextView) findViewById(R.id.txtgAdress);
        iconImage = (ImageView) findViewById(R.id.imageViewIcon);

        //map fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later on the main thread; the views it needs are looked up further
        // down in onCreate.
        mapFragment.getMapAsync(this);

        context = this;
        // Indeterminate loading dialog, closed by the map-loaded callback.
        progressDialog = ProgressDialog.show(context, null, "Loading..", true);
        markers = new ArrayList<Marker>();
        Intent intent = getIntent();
        // Without the androidId extra, the route stays empty and the header keeps its layout
        // defaults.
        if ((intent != null) && (intent.hasExtra("androidId"))) {
            androidId = intent.getStringExtra("androidId");
            // The route comes from the group stored in GlobalClass, not from the intent; the
            // intent only carries the device id.
            GeofenceGroup geofenceGroup = GlobalClass.getCustomListViewItem2();
            deviceAddress = geofenceGroup.getAddress();
            routeItems = new ArrayList<RoutePoint>();
            routeItems.addAll(geofenceGroup.getRoutePoints());
            //Device icon
            String socialIcon = geofenceGroup.getIconUrl();
            //Default icon if there is no icon URL
            if (socialIcon.length() < 4) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iconImage.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusYes)));
                }
                iconImage.setImageResource(R.mipmap.ic_check_circle_white_48dp);
            } else {
                com.squareup.picasso.Callback iconCallback = null;
                com.squareup.picasso.RequestCreator request = null;
                // Above KitKat, Picasso fits the image to the view's measured size; on older
                // versions it is resized to the default icon's intrinsic size.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    //Load the icon from its URL
                    request = com.squareup.picasso.Picasso.with(context)
                            .load(socialIcon)
                            .placeholder(R.mipmap.ic_check_circle_white_48dp)
                            .error(R.mipmap.ic_check_circle_white_48dp)
                            .transform(new CircleTransform())//circle
                            .fit();

                    //Callback with automatic tint list and default icon
                    iconCallback = new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // On a failed load, the default icon with the status tint replaces the
                            // error image.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                iconImage.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusYes)));
                            }
                            iconImage.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                        }
                    };
                } else {
                    //Load the icon from its URL, sized like the default icon
                    Drawable myDrawable = context.getResources().getDrawable(R.mipmap.ic_check_circle_white_48dp);
                    int imageHeight = myDrawable.getIntrinsicHeight();
                    int imageWidth = myDrawable.getIntrinsicWidth();
                    request = com.squareup.picasso.Picasso.with(context)
                            .load(socialIcon)
                            .error(R.mipmap.ic_check_circle_white_48dp)
                            .resize(imageWidth, imageHeight)
                            .transform(new CircleTransform());
                    //Callback with automatic tint list and default icon
                    iconCallback = new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                iconImage.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusYes)));
                            }
                            iconImage.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                        }
                    };
                }//Else
                // Picasso delivers the result asynchronously; the callback only acts on failure.
                request.into(iconImage, iconCallback);
            }
            // The first point becomes the start position used for the first camera view and for
            // sharing; every point, the first included, is copied into points in order.
            for (int i = 0; i < routeItems.size(); i++) {
                if (i == 0) {
                    startLatitude = routeItems.get(i).getLatitude();
                    startLongitude = routeItems.get(i).getLongitude();
                }
                points.add(routeItems.get(i));
            }
            if ((nameText != null) && (!nameText.equals("null"))) {
                // The stored short name is used when it is not empty; otherwise one fixed id shows
                // "Demo User" and any other id is shown as it is.
                nameText.setText((GlobalClass.getShortName("" + androidId).length() > 0) ? GlobalClass.getShortName("" + androidId) : androidId.equals("1946a237539bhu11") ? "Demo User" : "" + androidId);
                nameText.setVisibility(View.VISIBLE);
            } else {
                nameText.setVisibility(View.GONE);
            }
            // The location count uses points, which now holds the whole route.
            addressText.setText(deviceAddress + "\n" + points.size() + " locations");
        }// Check If Intent have the data

        //Rotate action
        compassImage = (ImageView) findViewById(R.id.image_compass);
        compassImage.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Create a CameraPosition object.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(map.getCameraPosition().target)
                        .zoom(map.getCameraPosition().zoom)
                        .bearing(360)
                        .tilt(map.getCameraPosition().tilt)
                        .build();
                // Resets the bearing to north and keeps the target, zoom and tilt; the very short
                // 10 ms animation makes the turn nearly instant.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 10, null);
            }
        });

        // Used only inside the map-loaded callback, which sets its range and listener.
        seekBar = (VerticalSeekBar) findViewById(R.id.vertical_Seekbar);
        progressText = (TextView) findViewById(R.id.vertical_sb_progresstext);

    }

    /**
     * Drops the map reference and closes the loading dialog before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (map != null)
            map = null;
        progressDialog.dismiss();
        finish();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens the overflow menu anchored at the given view; each item returns true once handled, and
     * an unknown item returns false so default handling takes place.
     */
    public void showPopup(final View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.btn_close:
                        finish();
                        return true;
                    case R.id.btn_share:
                        // Shares the first route point with the short name and device id as the
                        // subject line.
                        shareLocation(startLatitude, startLongitude, "Device " + GlobalClass.getShortName("" + androidId) + " (" + androidId + ")");
                        return true;
                    case R.id.btn_maptype:
                        showMapTypeDialog();
                        return true;
                    case R.id.btn_bottommenu:
                        // Passes on the anchor view; slideUpDown lays out the panel from the
                        // stored views and does not use this one.
                        slideUpDown(v);
                        return true;
                    default:
                        return false;
                }
            }
        });//End popup
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.lastroutes_item_menu, popup.getMenu());
        // Icons are forced before show, since the helper's flag has to be set before the popup
        // builds its list.
        forcePopupIcons(popup);
        popup.show();
    }

    /**
     * Toggles the detail panel by shifting the route layout up or down by a quarter of mapHeight
     * and sliding the panel in or out beneath it.
     */
    public void slideUpDown(final View view) {
        if (!panelVisible) {
            // Show the panel
            routeLayout.layout(routeLayout.getLeft(), routeLayout.getTop() - (mapHeight * 25 / 100), routeLayout.getRight(), routeLayout.getBottom() - (mapHeight * 25 / 100));
            // The panel takes the band from the route layout's new bottom down to mapHeight.
            hiddenPanel.layout(routeLayout.getLeft(), routeLayout.getBottom(), routeLayout.getRight(), mapHeight);

            hiddenPanel.setVisibility(View.VISIBLE);
            Animation bottomUp = AnimationUtils.loadAnimation(this,
                    R.anim.bottom_up);
            hiddenPanel.startAnimation(bottomUp);
            panelVisible = true;

        } else {
            // Hide the Panel
            panelVisible = false;
            Animation bottomDown = AnimationUtils.loadAnimation(this,
                    R.anim.bottom_down);

            bottomDown.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    panelVisible = false;
                    routeLayout.layout(routeLayout.getLeft(), routeLayout.getTop() + (mapHeight * 25 / 100), routeLayout.getRight(), routeLayout.getBottom() + (mapHeight * 25 / 100));
                    hiddenPanel.layout(routeLayout.getLeft(), routeLayout.getBottom(), routeLayout.getRight(), mapHeight);

                }
            });
            hiddenPanel.startAnimation(bottomDown);


        }
    }
}
