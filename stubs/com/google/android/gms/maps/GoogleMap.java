// Stand-in for the Google Maps Android API's GoogleMap: keeps camera, type, style, markers,
// circles, polylines and listeners, and renders nothing. Camera moves, loading and the taps and
// long presses on the placeholder view call the listeners, on the main thread, as the real map
// does.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0F;
    static final float MAX_ZOOM = 21.0F;
    // dp around a marker's position that a tap hits it.
    private static final float MARKER_TOUCH_RADIUS_DP = 24.0F;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click; otherwise the map opens the info window and centres the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0F, 0.0F);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled = false;
    private boolean buildingsEnabled = true;
    private OnCameraChangeListener cameraChangeListener;
    private OnCircleClickListener circleClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapLongClickListener mapLongClickListener;
    private Runnable pendingAnimation;
    private CancelableCallback pendingAnimationCallback;
    private View view;
    private boolean laidOut = false;
    private boolean destroyed = false;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Stores the flag only; the real map throws SecurityException when neither location
        // permission has been granted.
        myLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Returns whether the style's JSON parsed as a style array; null clears the style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            mapStyle = null;
            return true;
        }
        Parcel parcel = Parcel.obtain();
        try {
            style.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // Only checks that the JSON is an array; the real map also returns false for unknown
            // feature types, element types or styler keys.
            new JSONArray(parcel.readString());
        } catch (JSONException e) {
            return false;
        } finally {
            parcel.recycle();
        }
        mapStyle = style;
        return true;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(resolve(update));
    }

    /**
     * The camera reaches the new position after durationMs; a later move cancels it.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        cancelAnimation();
        final CameraPosition target = resolve(update);
        pendingAnimationCallback = callback;
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = pendingAnimationCallback;
                pendingAnimation = null;
                pendingAnimationCallback = null;
                // The camera jumps here when the delay ends; the real map moves it gradually, so
                // getCameraPosition keeps the old position until then.
                setCamera(target);
                if (finished != null) {
                    finished.onFinish();
                }
            }
        };
        handler.postDelayed(pendingAnimation, durationMs);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        circleClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Called once the map view is laid out; at once (posted) if it already is.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (laidOut) {
            postMapLoaded();
        }
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    private CameraPosition resolve(CameraUpdate update) {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        CameraPosition position = update.step.apply(cameraPosition, width, height, density());
        // The camera stays within the zoom range and the latitudes the Mercator map shows.
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        double latitude = Math.max(-Mercator.MAX_LATITUDE, Math.min(Mercator.MAX_LATITUDE, position.target.latitude));
        return new CameraPosition(new LatLng(latitude, position.target.longitude), zoom, position.tilt, position.bearing);
    }

    private void setCamera(final CameraPosition position) {
        cameraPosition = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    private void cancelAnimation() {
        if (pendingAnimation == null) {
            return;
        }
        handler.removeCallbacks(pendingAnimation);
        CancelableCallback cancelled = pendingAnimationCallback;
        pendingAnimation = null;
        pendingAnimationCallback = null;
        if (cancelled != null) {
            cancelled.onCancel();
        }
    }

    private void postMapLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback callback = mapLoadedCallback;
                mapLoadedCallback = null;
                if (!destroyed && callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    private float density() {
        Resources resources = view != null ? view.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().density;
    }

    // ---- Called by SupportMapFragment and its placeholder view. ----

    void attachView(View view) {
        this.view = view;
        destroyed = false;
        laidOut = false;
    }

    /** The view is gone: no more callbacks. */
    void detachView() {
        handler.removeCallbacksAndMessages(null);
        pendingAnimation = null;
        pendingAnimationCallback = null;
        view = null;
        destroyed = true;
    }

    void deliverWhenReady(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(GoogleMap.this);
                }
            }
        });
    }

    void onViewLaidOut() {
        if (!laidOut && view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            laidOut = true;
            postMapLoaded();
        }
    }

    /**
     * A tap hits the topmost marker within reach, else the topmost clickable circle around the
     * point.
     */
    void onTap(float x, float y) {
        float reach = MARKER_TOUCH_RADIUS_DP * density();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            double[] point = toScreen(marker.getPosition());
            // Hits are tested by a fixed radius rather than by the icon's bounds as in the real
            // map, and hidden markers are not skipped, though the real map ignores them.
            if (Math.hypot(point[0] - x, point[1] - y) <= reach) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    // The real map animates this move; here the camera jumps at once.
                    moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        LatLng point = fromScreen(x, y);
        for (int i = circles.size() - 1; i >= 0; i--) {
            Circle circle = circles.get(i);
            if (circle.isClickable() && circle.isVisible()
                    && Mercator.distanceMeters(point, circle.getCenter()) <= circle.getRadius()) {
                if (circleClickListener != null) {
                    circleClickListener.onCircleClick(circle);
                }
                return;
            }
        }
    }

    void onLongPress(float x, float y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    /**
     * The camera target is at the view's centre and the map is turned by the bearing; tilt is
     * not drawn, so it is left out.
     */
    LatLng fromScreen(float x, float y) {
        double size = Mercator.worldSize(cameraPosition.zoom, density());
        double dx = x - (view != null ? view.getWidth() : 0) / 2.0;
        double dy = y - (view != null ? view.getHeight() : 0) / 2.0;
        double bearing = Math.toRadians(cameraPosition.bearing);
        double worldX = Mercator.x(cameraPosition.target.longitude) * size + dx * Math.cos(bearing) - dy * Math.sin(bearing);
        double worldY = Mercator.y(cameraPosition.target.latitude) * size + dx * Math.sin(bearing) + dy * Math.cos(bearing);
        return new LatLng(Mercator.latitude(worldY / size), Mercator.longitude(worldX / size));
    }

    double[] toScreen(LatLng point) {
        double size = Mercator.worldSize(cameraPosition.zoom, density());
        double wx = (Mercator.x(point.longitude) - Mercator.x(cameraPosition.target.longitude)) * size;
        // The shorter way round the world.
        if (wx > size / 2) {
            wx -= size;
        } else if (wx < -size / 2) {
            wx += size;
        }
        double wy = (Mercator.y(point.latitude) - Mercator.y(cameraPosition.target.latitude)) * size;
        double bearing = Math.toRadians(cameraPosition.bearing);
        double dx = wx * Math.cos(bearing) + wy * Math.sin(bearing);
        double dy = -wx * Math.sin(bearing) + wy * Math.cos(bearing);
        return new double[]{(view != null ? view.getWidth() : 0) / 2.0 + dx, (view != null ? view.getHeight() : 0) / 2.0 + dy};
    }
}
