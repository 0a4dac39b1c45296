package ch.soil2.followappforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VerticalSeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** LastRoutesActivity (routes of a device) and LastRoutesActivityItem (one route on the map). */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest extends AppTestSupport {

    @Test
    public void listShowsEachRouteOfAConnectedDevice() throws Exception {
        LastRoutesActivity a = openList("dev-bob");
        assertEquals("dev-bob", text(a, R.id.txtName));
        assertEquals("Trackings of the last 14 days\n5 routes", text(a, R.id.txtgAdress));
        View row = row(a, 2); // the trip from Zürich to Winterthur, 1630 to 1592 minutes ago
        assertEquals("7", text(row, R.id.txtAnzahl));
        assertEquals("19612 meters", text(row, R.id.txtDistance)); // sum of the 6 legs between its fixes
        assertMinutesAgo(1630, text(row, R.id.txtdatetime)); // its start
        ImageView thumb = row.findViewById(R.id.staticmapimage);
        waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 200); // the stand-in's 200x200 map
    }

    @Test
    public void deviceNotConnectedGetsNoRoutes() throws Exception {
        for (String other : new String[]{"dev-dave", "dev-carol"}) { // none, pending
            LastRoutesActivity a = openList(other);
            assertEquals("Trackings of the last 14 days\n0 routes", text(a, R.id.txtgAdress));
            assertEquals(1, ((ListView) a.findViewById(R.id.list_holder)).getCount()); // the header row only
        }
    }

    @Test
    public void pullingDownReloadsTheList() throws Exception {
        GlobalClass.setPreference("ServerUrl", "http://127.0.0.1:1");
        LastRoutesActivity a = openList("dev-bob");
        assertTrue(text(a, R.id.txtgAdress).endsWith("\n0 routes"));
        GlobalClass.setPreference("ServerUrl", "http://127.0.0.1:" + server.getPort());
        SwipeRefreshLayout pull = a.findViewById(R.id.swipe_refresh_layout2);
        touch(pull, 100, 10, 100, 200, 100, 400); // a pull from the top of the list
        waitUntil(() -> text(a, R.id.txtgAdress).endsWith("\n5 routes"));
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void menuOpensTopLocationsAndGeofencesRefreshesAndCloses() throws Exception {
        LastRoutesActivity a = openList("dev-bob");
        menu(a, R.id.btn_showhistory);
        assertOpened(a, TopLocationActivity.class, "dev-bob");
        menu(a, R.id.btn_showgeofence);
        assertOpened(a, GeofenceActivity.class, "dev-bob");
        SwipeRefreshLayout pull = a.findViewById(R.id.swipe_refresh_layout2);
        menu(a, R.id.btn_refresh);
        assertTrue(pull.isRefreshing());
        waitUntil(() -> !pull.isRefreshing());
        menu(a, R.id.btn_close);
        assertTrue(a.isFinishing());
    }

    @Test
    public void tappedRouteIsDrawnAsLineWithOneMarkerPerPoint() throws Exception {
        LastRoutesActivityItem m = openRoute(false); // drawn with no location permission too
        GeofenceGroup route = GlobalClass.getCustomListViewItem2();
        assertEquals(7, route.getCount());
        assertEquals("dev-bob", text(m, R.id.txtName));
        assertEquals("Zürich - Wallisellen - Winterthur\n7 locations", text(m, R.id.txtgAdress));
        List<Polyline> lines = field(m.map, "polylines");
        assertEquals(1, lines.size());
        List<Marker> markers = field(m.map, "markers");
        assertEquals(7, markers.size());
        for (int i = 0; i < 7; i++) {
            LatLng at = new LatLng(route.getRoutePoints().get(i).getLatitude(), route.getRoutePoints().get(i).getLongitude());
            assertEquals(at, lines.get(0).getPoints().get(i));
            assertEquals(at, markers.get(i).getPosition());
        }
        assertEquals("432 m ü M | 41.4 km/h", markers.get(4).getTitle());
        assertEquals("Step 4, Accuracy 11", markers.get(4).getSnippet());
    }

    @Test
    public void seekBarMovesCameraToItsPointAndTappedMarkerSelectsItsPoint() throws Exception {
        GlobalClass.setPreference("MphSetting", "on");
        LastRoutesActivityItem m = openRoute(true);
        List<Marker> markers = field(m.map, "markers");
        assertEquals("432 m ü M | 25.7 mph", markers.get(4).getTitle());
        VerticalSeekBar bar = m.seekBar;
        int thumbOffset = bar.getThumbOffset();
        assertEquals(6, bar.getMax());
        assertEquals(6, bar.getProgress()); // one past the last point, held at the last
        touch(bar, 20, bar.getHeight() + 40, 20, bar.getHeight() + 40); // below the bar: the first point
        assertEquals(0, bar.getProgress());
        assertCameraOn(m, 0, 45);
        assertTrue(markers.get(0).isInfoWindowShown());
        assertEquals("0", m.progressText.getText().toString());
        touch(bar, 20, -40, 20, -40); // above the bar: the last point
        assertEquals(6, bar.getProgress());
        assertCameraOn(m, 6, 46);
        // The user zooms in on the fourth marker and taps it.
        m.map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(3).getPosition(), 17));
        View mapView = m.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        assertEquals(3, bar.getProgress());
        assertEquals(thumbOffset, bar.getThumbOffset());
        assertCameraOn(m, 3, 45);
    }

    @Test
    public void routeMapSharesKeepsMapTypeSlidesPanelClosesAndGoesBack() throws Exception {
        LastRoutesActivityItem m = openRoute(true);
        menu(m, R.id.btn_share);
        Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("(dev-bob)\nhttp://maps.google.com/maps?z=12&t=m&q=loc:47.3779,8.5403"));

        menu(m, R.id.btn_maptype);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, m.map.getMapType());

        View routeLayout = m.findViewById(R.id.activity_item_lastroute);
        View panel = field(m, "hiddenPanel");
        menu(m, R.id.btn_bottommenu); // the map moves up by a quarter, the panel fills the space below it
        assertEquals(-m.mapHeight / 4, routeLayout.getTop());
        assertTrue(m.mapHeight > 0 && panel.isShown());
        assertEquals(routeLayout.getBottom(), panel.getTop());
        menu(m, R.id.btn_bottommenu);
        settle();
        assertEquals(0, routeLayout.getTop());

        m.findViewById(R.id.btnClose).performClick();
        assertTrue(m.isFinishing());

        LastRoutesActivityItem again = Robolectric.buildActivity(LastRoutesActivityItem.class, m.getIntent()).setup().get();
        waitUntil(() -> again.progressText.getText().length() > 0);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, again.map.getMapType());
        again.onBackPressed();
        Intent back = shadowOf(again).getNextStartedActivity();
        assertEquals(LastRoutesActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    // ---- helpers

    private LastRoutesActivity openList(String device) throws Exception {
        LastRoutesActivity a = Robolectric.buildActivity(LastRoutesActivity.class,
                new Intent(context, LastRoutesActivity.class).putExtra("androidId", device)).setup().get();
        waitUntil(() -> text(a, R.id.txtgAdress).endsWith("routes"));
        settle();
        return a;
    }

    /** Taps the route of 7 fixes in dev-bob's list and opens the map it asks for. */
    private LastRoutesActivityItem openRoute(boolean locationAllowed) throws Exception {
        LastRoutesActivity a = openList("dev-bob");
        row(a, 2).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("dev-bob", intent.getStringExtra("androidId"));
        if (locationAllowed) {
            shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LastRoutesActivityItem m = Robolectric.buildActivity(LastRoutesActivityItem.class, intent).setup().get();
        waitUntil(() -> m.progressText.getText().length() > 0); // set once the route is drawn
        return m;
    }

    private static View row(LastRoutesActivity a, int route) {
        ListView list = a.findViewById(R.id.list_holder);
        return list.getChildAt(list.getHeaderViewsCount() + route - list.getFirstVisiblePosition());
    }

    static void menu(Activity a, int item) {
        a.findViewById(R.id.btnChangeName).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    private static void assertOpened(Activity from, Class<?> screen, String device) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(device, next.getStringExtra("androidId"));
    }

    private static void assertCameraOn(LastRoutesActivityItem m, int point, float bearing) {
        RoutePoint p = GlobalClass.getCustomListViewItem2().getRoutePoints().get(point);
        CameraPosition camera = m.map.getCameraPosition();
        assertEquals(new LatLng(p.getLatitude(), p.getLongitude()), camera.target);
        assertEquals(bearing, camera.bearing, 0.01);
    }

    /** A finger down at the first point, moved through the others and lifted at the last. */
    static void touch(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10L, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static void assertMinutesAgo(long minutes, String time) {
        Instant at = LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.of("Europe/Zurich")).toInstant();
        assertTrue(time, Math.abs(Duration.between(Instant.now().minus(Duration.ofMinutes(minutes)), at).getSeconds()) < 120);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
