/*
 * Shows one selected location on a Google map with a marker, a name label, an address line and a
 * round icon. onCreate copies the item held by GlobalClass.getCustomListViewItem into fields and
 * requests the map. onMapReady later uses those fields to place the camera and apply the saved map
 * type, and onMapLoaded adds the marker and dismisses the loading dialog that onCreate opened. A
 * popup menu lets the user close the screen, pick a map type (stored through
 * GlobalClass.setDetailMapType) or share the location. Every camera change turns a compass image
 * to match the map bearing.
 */
package ch.soil2.followappforandroid;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TopLocationActivityItem extends AppCompatActivity implements OnMapReadyCallback {
    GoogleMap map;
    ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;
    /**
     * The position of each entry is the map type index stored in GlobalClass. Both the picker
     * dialog and onMapReady rely on this order (0 road map through 7 city), so entries must not be
     * reordered without changing both switches.
     */
    private static final CharSequence[] MAP_TYPES = {"Road Map", "Hybrid", "Satellite", "Terrain", "Grayscale", "Night", "Retro", "City"};

    /**
     * Uses reflection to find PopupMenu's private "mPopup" helper and call setForceShowIcon(true)
     * on it, so menu items show their icons.
     */
    public static void enableMenuIcons(PopupMenu popupMenu) {
        try {
            for (Field field : popupMenu.getClass().getDeclaredFields()) {
                // If no field has this name, the loop ends without any change and the menu stays
                // text-only.
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            // Any reflection failure, such as a missing method or access denied, is only printed,
            // so the popup still opens, just without icons.
            e.printStackTrace();
        }
    }

    /**
     * Opens a single-choice list of MAP_TYPES, applies the chosen type to the live map, stores its
     * index and closes.
     */
    private void showMapTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.map_type));
        // The stored index preselects the current choice, so the dialog opens on the type the map
        // is already showing.
        int mapTypeIndex = GlobalClass.getDetailMapType();
        Log.d("Dialog_A", mapTypeIndex + "");
        builder.setSingleChoiceItems(MAP_TYPES, mapTypeIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d("Dialog_B", id + "");

                Bundle params = new Bundle();
                params.putString("value", "MapTypeChange");
                params.putString("value", String.valueOf(id));
                // Logs one analytics event for each selection, holding the chosen index as a
                // string.
                analytics.logEvent("TopLocationActivityItem", params);

                MapStyleOptions mapStyleOption = null;
                // The id is the tapped row index. Road map, satellite and terrain clear any custom
                // style and return at once. The four styled choices use the normal base map plus a
                // raw JSON style resource, which is applied after the switch.
                switch (id) {
                    case 0/*Road Map*/:
                        map.setMapStyle(null);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        GlobalClass.setDetailMapType(String.valueOf(id));
                        dialog.dismiss();
                        return;
                    case 1/*Hybrid*/:
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        // Hybrid leaves mapStyleOption null, so the setMapStyle call after the
                        // switch clears any earlier custom style.
                        id = 1;
                        break;
                    case 2/*Satellite*/:
                        map.setMapStyle(null);
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        GlobalClass.setDetailMapType(String.valueOf(id));
                        dialog.dismiss();
                        return;
                    case 3/*Terrain*/:
                        map.setMapStyle(null);
                        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        GlobalClass.setDetailMapType(String.valueOf(id));
                        dialog.dismiss();
                        return;
                    case 4/*Grayscale*/:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // A custom style only draws over the normal map type, which is why each
                        // styled case sets MAP_TYPE_NORMAL first.
                        mapStyleOption = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_grayscale);
                        break;
                    case 5/*Night*/:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapStyleOption = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_night);
                        break;
                    case 6/*Retro*/:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapStyleOption = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_retro);
                        break;
                    case 7/*City*/:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapStyleOption = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_city);
                        break;
                    default:
                        map.setMapStyle(null);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // An index outside 0 to 7 is treated as road map and stored as 0, so the
                        // next launch starts from a valid choice.
                        id = 0;
                        GlobalClass.setDetailMapType(String.valueOf(id));
                        dialog.dismiss();
                        return;
                }
                map.setMapStyle(mapStyleOption);
                // Stores the index as a string, e.g. choosing Night stores "5", which onMapReady
                // later reads back to restore the night style.
                GlobalClass.setDetailMapType(String.valueOf(id));
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Tapping outside the list cancels it and leaves the map type unchanged.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Keeps the map for the dialog, compass and marker code. It becomes usable only from this
        // callback on.
        map = googleMap;
        // Uses the coordinates set in onCreate. If the launching intent had no "androidId" extra,
        // they stay 0,0.
        LatLng latLng = new LatLng(latitude, longitude);

        // UI settings of the map
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        googleMap.setMyLocationEnabled(false);
        googleMap.setBuildingsEnabled(true);
        // Each camera move sends the new bearing to rotateCompass, which keeps the compass image
        // turned to the map.
        googleMap.setOnCameraChangeListener(createCameraListener());
        // The starting zoom comes from GlobalClass, so it is shared with other screens that read
        // the same setting.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, GlobalClass.getMapZoomDetail()));
        MapStyleOptions mapStyleOption;
        // Restores the type last picked in showMapTypeDialog, using the same index order as
        // MAP_TYPES.
        switch (GlobalClass.getDetailMapType()) {
            case 1/*Hybrid*/:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                map.setMapStyle(null);
                break;
            case 2/*Satellite*/:
                map.setMapStyle(null);
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3/*Terrain*/:
                map.setMapStyle(null);
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4/*Grayscale*/:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                mapStyleOption = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_grayscale);
                map.setMapStyle(mapStyleOption);
                break;
            case 5/*Night*/:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                mapStyleOption = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_night);
                map.setMapStyle(mapStyleOption);
                break;
            case 6/*Retro*/:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                mapStyleOption = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_retro);
                map.setMapStyle(mapStyleOption);
                break;
            case 7/*City*/:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                mapStyleOption = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.mapstyle_city);
                map.setMapStyle(mapStyleOption);
                break;
            // Road map and any unknown stored value both end as a plain normal map with no style.
            case 0/*Road map*/:
            default:
                map.setMapStyle(null);
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                LatLng latLng = new LatLng(latitude, longitude);
                // The marker title is the item's androidId, copied to title in onCreate.
                map.addMarker(new MarkerOptions().position(latLng).title(title));
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (map != null) map = null;
        // Dismissed here as well, in case the activity is destroyed before onMapLoaded ran, so the
        // dialog does not stay tied to a dead window.
        progressDialog.dismiss();
        finish();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Instead of closing this screen, brings an existing TopLocationActivity to the front
        // (REORDER_TO_FRONT), so this activity stays in the back stack.
        Intent intent;
        intent = new Intent(this, TopLocationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting and analytics are set up first, so failures during the rest of onCreate
        // are captured. analytics must be set before any menu or dialog action logs an event.
        Fabric.with(this, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseApp.initializeApp(this);

        // Installs CrashHandler only when it is not already the default, so repeated launches do
        // not wrap it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll turns off StrictMode checks on the main thread, so disk or network work
            // there is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Writes a fixed ARGB polyline color into shared global state that other screens read.
        GlobalClass.setPolylineColor("#FFFFA500");
        //Hide the ActionBar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The translucent flag must be cleared and the system-bar background flag added for
            // setStatusBarColor to take effect on Lollipop and later.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        // The layout must be set before any findViewById below. getMapAsync registers this
        // activity, and onMapReady fires later.
        setContentView(R.layout.activity_toplocation_item);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        nameText = (TextView) findViewById(R.id.txtName);
        addressText = (TextView) findViewById(R.id.txtgAdress);
        iconImage = (ImageView) findViewById(R.id.imageViewIcon);

        changeNameButton = (Button) findViewById(R.id.btnChangeName);
        changeNameButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showPopup(v);
            }
        });

        closeButton = (Button) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // activityContext must be set here, since the progress dialog and the Picasso calls below
        // use it.
        activityContext = this;
        // Stays on screen until onMapLoaded or onDestroy dismisses it.
        progressDialog = ProgressDialog.show(this.activityContext, null, "Loading..", true);
        compassImage = (ImageView) findViewById(R.id.image_compass);

        compassImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the current target, zoom and tilt but sets bearing 360, which points the
                // map north again. The 10 ms animation makes the reset almost instant.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(map.getCameraPosition().target)
                        .zoom(map.getCameraPosition().zoom)
                        .bearing(360)
                        .tilt(map.getCameraPosition().tilt).build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 10, null);
            }
        });

        Intent intent = getIntent();
        // The item is only copied in when the intent carries "androidId". Otherwise every field
        // keeps its default and the labels stay empty.
        if (intent != null && intent.hasExtra("androidId")) {
            deviceId = intent.getStringExtra("androidId");
            Geofence item = GlobalClass.getCustomListViewItem();
            title = item.getAndroidId();
            street = item.getAddress();
            city = item.getCity();
            country = item.getCountry();
            latitude = item.getLatitude();
            longitude = item.getLongitude();
            // The item's timestamp value is used as the picture address.
            String pictureUrl = item.getTimestamp();
            // A picture URL shorter than 4 characters counts as having no image, so the plain check
            // icon is shown with its status tint. Longer values are loaded as an image address.
            if (pictureUrl.length() < 4) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iconImage.setBackgroundTintList(ColorStateList.valueOf(activityContext.getResources().getColor(R.color.iconStatusYes)));
                }
                iconImage.setImageResource(R.mipmap.ic_check_circle_white_48dp);
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // Above KitKat, Picasso shows the check icon while loading and on error, fits
                    // the image to the view and crops it to a circle.
                    Picasso.with(activityContext).load(pictureUrl).placeholder(R.mipmap.ic_check_circle_white_48dp).error(R.mipmap.ic_check_circle_white_48dp).transform(new CircleTransform()).fit().into(iconImage, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // On a failed load, falls back to the tinted check icon used for items
                            // without a picture.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                iconImage.setBackgroundTintList(ColorStateList.valueOf(activityContext.getResources().getColor(R.color.iconStatusYes)));
                            }
                            iconImage.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                        }
                    });
                } else {
                    Drawable placeHolderDrawable = activityContext.getResources().getDrawable(R.mipmap.ic_check_circle_white_48dp);
                    // On older versions, the download is resized to the check icon's own pixel
                    // size instead of using fit(), and no placeholder is shown.
                    int height = placeHolderDrawable.getIntrinsicHeight();
                    int width = placeHolderDrawable.getIntrinsicWidth();
                    Picasso.with(activityContext).load(pictureUrl).error(R.mipmap.ic_check_circle_white_48dp).resize(width, height).transform(new CircleTransform()).into(iconImage, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                iconImage.setBackgroundTintList(ColorStateList.valueOf(activityContext.getResources().getColor(R.color.iconStatusYes)));
                            }
                            iconImage.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                        }
                    });
                }
            }
            if (nameText != null && !nameText.equals("null")) {
                // Prefers the stored short name for the device. One hard-coded id gets a fixed
                // demo label, and any other id is shown as is.
                if (GlobalClass.getShortName("" + deviceId).length() > 0) {
                    nameText.setText(GlobalClass.getShortName("" + deviceId));
                } else if (deviceId.equals("1946a237539bhu11")) {
                    nameText.setText("Demo User");
                } else {
                    nameText.setText("" + deviceId);
                }
                nameText.setVisibility(View.VISIBLE);
            } else {
                nameText.setVisibility(View.GONE);
            }
            // Builds two lines: the street address, then city and country separated by a space.
            addressText.setText(item.getAddress() + "\n" +
                    item.getCity() + " " +
                    item.getCountry());
        }
    }

    /**
     * deviceId comes from the intent extra. The other location fields come from the GlobalClass
     * item in onCreate.
     */
    private String deviceId = "";
    private String street;
    private String city;
    private String country;
    private TextView nameText;
    private TextView addressText;
    private ImageView iconImage;
    private Button changeNameButton;
    private Button closeButton;
    /**
     * Stay 0 when no item was loaded, which puts the map and marker at 0,0.
     */
    private double latitude = 0;
    private double longitude = 0;
    private Context activityContext = null;
    private String title = "";
    private ImageView compassImage;
    /**
     * Holds the angle of the last compass animation, so the next one starts where the image was
     * left. It starts at 360, the same as 0.
     */
    int compassRotation = 360;

    /**
     * Sends popuptext plus a maps link through the system share chooser, and logs a share event
     * first.
     */
    public void shareLocation(Double latitude, Double longitude, String popuptext) {
        Bundle params = new Bundle();
        params.putString("value", "ShareIt");
        analytics.logEvent("TopLocationActivityItem", params);

        // Latitude 47.1 and longitude 8.5 give "...q=loc:47.1,8.5", opened at zoom 12 with the
        // road map type.
        String locationUrl = "http://maps.google.com/maps?z=12&t=m&q=loc:" + latitude + "," + longitude;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Follow app location");
        sendIntent.putExtra(Intent.EXTRA_TEXT, popuptext + "\n" + locationUrl);
        startActivity(Intent.createChooser(sendIntent, "Share this location via"));
    }

    /**
     * Turns the compass against the map bearing. From 360, bearing 90 gives newRotation 270, so it
     * animates from 360 to 270 about its center and stores 270.
     */
    public void rotateCompass(int angle) {
        int newRotation = 360 - angle;

        RotateAnimation animation = new RotateAnimation(compassRotation, newRotation,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        compassRotation = newRotation;
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(300);
        animation.setFillEnabled(true);
        // Fill-after keeps the image at the end angle once the 300 ms animation ends, instead of
        // snapping back.
        animation.setFillAfter(true);
        compassImage.startAnimation(animation);
    }

    /**
     * Builds a listener that converts each camera bearing, rounded to the nearest whole degree,
     * into a compass rotation.
     */
    public GoogleMap.OnCameraChangeListener createCameraListener() {

        GoogleMap.OnCameraChangeListener listener = new GoogleMap.OnCameraChangeListener() {
            private float zoom = 0;
            private float tilt = 0;

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // tilt and zoom are read from the live map on every change but only kept inside
                // this listener.
                tilt = map.getCameraPosition().tilt;
                zoom = map.getCameraPosition().zoom;
                rotateCompass(Math.round(cameraPosition.bearing));
            }
        };
        return listener;
    }

    /**
     * Inflates the location menu on the tapped view, forces its icons to show and routes each
     * choice to close, map type or share.
     */
    public void showPopup(View v) {

        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.btn_close:
                        finish();
                        return true;
                    case R.id.btn_maptype:
                        showMapTypeDialog();
                        return true;
                    case R.id.btn_share:
                        // The share text uses the short name when set and always adds the raw
                        // device id in brackets, then the street, city and country.
                        shareLocation(
                                latitude,
                                longitude,
                                "Device " + GlobalClass.getShortName("" + deviceId) + " (" + deviceId + ") in\n" +
                                        "\n" + street + "\n" + city + " " + country);
                        return true;
                    default:
                        // Returning false leaves unknown items to the default menu handling.
                        return false;

                }
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.toplocation_item_menu, popup.getMenu());
        enableMenuIcons(popup);
        popup.show();
    }
}
