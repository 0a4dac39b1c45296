package ch.soil2.followappforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The live tracking screen, opened as the device grid's "track this" opens it. */
@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest extends AppTestSupport {
    /**
     * dev-bob's first position as served, which the screen shows before any push.
     */
    private static final LatLng BOB = new LatLng(47.4997, 8.7289);

    /** Store install, welcome, grid; "track this" on Bob's tile; returns the ItemActivity intent started (null if none). */
    private Intent trackFromGrid(boolean dropPermissionFirst) throws Exception {
        installFromStore();
        // Permissions are granted before the welcome screen, so no prompt interrupts the flow.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btnWelcomeCheck).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        GridView grid = main.findViewById(R.id.gridDevices);
        // Tile 0 is dev-bob's, as the rest of the helper assumes.
        waitUntil(() -> grid.getChildCount() == 3);
        // The permission is dropped after the grid has loaded, so the tile is still there but
        // tracking is refused.
        if (dropPermissionFirst) {
            post("apt_permission.api", "androidId", "dev-alice", "targetAndroidId", "dev-bob", "action", "remove");
        }
        grid.getChildAt(0).findViewById(R.id.topLocationContainer).performClick();
        pick(R.id.btn_trackthis);
        // The progress dialog is taken right after the pick, while it is the latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        // Returns null when the refusal started no screen. The call also consumes the intent.
        return shadowOf(main).getNextStartedActivity();
    }

    private ActivityController<ItemActivity> open() throws Exception {
        ActivityController<ItemActivity> c = Robolectric.buildActivity(ItemActivity.class, trackFromGrid(false)).setup();
        // Map and geofence circles arrive separately and asynchronously. Both must be in place
        // before a test starts.
        waitUntil(() -> c.get().map != null && c.get().geofenceCircles.size() == 2);
        return c;
    }

    private static void pick(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** The screen's menu button, then an item. */
    private static void menu(ItemActivity a, int item) {
        a.findViewById(R.id.btnChangeName).performClick();
        pick(item);
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ItemActivity a, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // Joining with single spaces lets several fields be checked in one assertion. Texts
            // that hold spaces or newlines stay as they are.
            s.append(s.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
        }
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(ItemActivity a, String name) throws Exception {
        // Private fields are read by reflection. Renaming one in ItemActivity fails only at run
        // time, with NoSuchFieldException.
        Field f = ItemActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(a);
    }

    /** A fix as the push host hands it to the app's messaging service. */
    private void update(String androidId, double lat, double lng, int kmh, int itemSeconds) {
        // Keys carry the exact spellings the app reads. speedmph is derived: 50 km/h / 1.609344 =
        // 31.07, which rounds to 31. timelaps for 20 is "12:00:20".
        push("Type", "detailtrack", "androidId", androidId, "lat", "" + lat, "lng", "" + lng,
                "speed", "" + kmh, "speedkmh", "" + kmh, "speedmph", "" + Math.round(kmh / 1.609344),
                "altiude", "452", "bearing", "90", "accuracy", "25", "diferenz", "4",
                "itemseconds", "" + itemSeconds, "timelaps", "12:00:" + itemSeconds,
                "city", "Winterthur", "address", "Technikumstrasse 9", "postalcode", "8400");
        // Lets the messaging service's main-thread handlers run before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String post(String endpoint, String... pairs) throws Exception {
        ArrayList<NameValuePair> fields = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            fields.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return CustomHttpClient.executeHttpPost("http://h/" + endpoint, fields);
    }

    /** A value of Bob's entry in Alice's device list on the server. */
    private String bob(String key) {
        try {
            JSONArray data = new JSONObject(post("apt_devicelist.api", "androidId", "dev-alice")).getJSONArray("data");
            // There is no bound. If dev-bob is missing, getJSONObject throws and the test fails
            // with an AssertionError.
            for (int i = 0; ; i++) {
                if (data.getJSONObject(i).getString("strAndroidId").equals("dev-bob")) {
                    return data.getJSONObject(i).getString(key);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONArray geofencesOnServer() throws Exception {
        return new JSONObject(post("apt_getgeofance.api", "androidId", "dev-alice", "targetAndroidId", "dev-bob", "action", "list")).getJSONArray("data");
    }

    @Test
    public void trackThisOpensTheScreenOnlyForAConnectedDeviceAndLeavingStopsTracking() throws Exception {
        // Tracking is stopped first, so "on" below can only come from "track this".
        post("apt_starttask.api", "androidId", "dev-alice", "targetAndroidId", "dev-bob", "action", "stoptracking");
        Intent intent = trackFromGrid(false);
        assertEquals("on", bob("trackingStatus"));
        ActivityController<ItemActivity> c = Robolectric.buildActivity(ItemActivity.class, intent).setup();
        ItemActivity a = c.get();
        waitUntil(() -> a.map != null);
        // Before any push the speed shows as "0.0 km/h"; after a push it shows without a decimal.
        assertEquals("dev-bob Winterthur 47.4997 8.7289 " + bob("timelaps") + " 0.0 km/h 439 m \u00fc M",
                text(a, R.id.txtName, R.id.txtCity, R.id.txtLat, R.id.txtLng, R.id.txtTime, R.id.txtSpeed, R.id.txtAltiude));
        assertTrue(a.countDownTimer != null);
        assertEquals(BOB, a.map.getCameraPosition().target);
        assertEquals(BOB, this.<Marker>field(a, "marker").getPosition());

        // Pausing the screen is what stops tracking on the server.
        c.pause();
        waitUntil(() -> bob("trackingStatus").equals("off"));
        // With the permission gone, "track this" starts no screen and tracking stays off.
        assertNull(trackFromGrid(true));
        assertEquals("off", bob("trackingStatus"));
    }

    @Test
    public void liveUpdateMovesMarkerAndCircleShowsTextsAndDrawsTheRouteFromTheDirectionsService() throws Exception {
        ItemActivity a = open().get();
        LatLng next = new LatLng(47.4983, 8.72925);
        update("dev-bob", next.latitude, next.longitude, 50, 20);
        // Route points come from the directions service in the background. The camera check makes
        // sure the fix itself was applied.
        waitUntil(() -> a.routePoints != null && next.equals(a.map.getCameraPosition().target));
        Marker marker = field(a, "marker");
        Circle accuracy = field(a, "accuracyCircle");
        // Marker snippet and circle radius both come from the "accuracy" value, 25.
        assertEquals(next + " Accuracy: 25 meter " + next + " 25.0", marker.getPosition() + " " + marker.getSnippet() + " " + accuracy.getCenter() + " " + accuracy.getRadius());
        assertEquals("47.4983 8.72925 12:00:20 50 km/h 452 m \u00fc M Winterthur Technikumstrasse 9\n8400 Winterthur 20",
                text(a, R.id.txtLat, R.id.txtLng, R.id.txtTime, R.id.txtSpeed, R.id.txtAltiude, R.id.txtCity, R.id.txtgAdress, R.id.timerStatusText));
        // The route between the last two fixes, newest first.
        RoutePoint first = a.routePoints.get(0), last = a.routePoints.get(a.routePoints.size() - 1);
        // The route runs from the new fix back to the previous one.
        assertEquals(Arrays.asList(next.latitude, next.longitude, BOB.latitude, BOB.longitude),
                Arrays.asList(first.getLatitude(), first.getLongitude(), last.getLatitude(), last.getLongitude()));
        List<Polyline> lines = field(a, "routePolylines");
        assertEquals(a.routePoints.size(), lines.get(0).getPoints().size());

        // A fix for another device must leave marker, camera, texts and route untouched. Settle
        // checks that nothing moved.
        update("dev-carol", 46.949, 7.4393, 5, 30);
        settle();
        assertEquals(next, this.<Marker>field(a, "marker").getPosition());
        assertEquals(next, a.map.getCameraPosition().target);
        assertEquals("47.4983 20", text(a, R.id.txtLat, R.id.timerStatusText));
        assertEquals(1, lines.size());
    }

    @Test
    public void speedSetsRouteColourAndModeAndTheUnitFollowsTheMphSetting() throws Exception {
        ItemActivity a = open().get();
        List<String> modes = Collections.synchronizedList(new ArrayList<>());
        // Recording the mode while delegating keeps routes drawn. The list is synchronized because
        // getRoute runs off the main thread.
        RouteService service = a.routeService;
        a.routeService = new RouteService() {
            @Override
            public ArrayList<RoutePoint> getRoute(double lat1, double lng1, double lat2, double lng2, String mode, String sensor) {
                modes.add(mode);
                return service.getRoute(lat1, lng1, lat2, lng2, mode, sensor);
            }
        };
        // Pairs of km/h and expected ARGB colour. Longitude grows with speed, so each fix is a new
        // point: 120 gives 8.84.
        int[][] speeds = {{120, 0xFF5FC63F}, {50, 0xFF0080FF}, {5, 0xFFFFA500}, {0, 0xFFFF0D00}};
        for (int[] s : speeds) {
            update("dev-bob", 47.49, 8.72 + s[0] / 1000.0, s[0], 10);
            // The colour is set as soon as a fix is handled; modes are only checked after all four
            // route requests.
            assertEquals(s[1], Color.parseColor(GlobalClass.getPolylineColor()));
        }
        waitUntil(() -> modes.size() == 4);
        assertEquals(Arrays.asList("driving", "driving", "walking", "walking"), modes);
        assertEquals("0 km/h", text(a, R.id.txtSpeed));
        // The unit is read on each update: 50 km/h shows as 31 mph.
        GlobalClass.setPreference("MphSetting", "on");
        update("dev-bob", 47.49, 8.72, 50, 11);
        assertEquals("31 mph", text(a, R.id.txtSpeed));
    }

    @Test
    public void theRoundEndsWithNewAndATapStartsTrackingAgain() throws Exception {
        ItemActivity a = open().get();
        update("dev-bob", 47.49, 8.72, 5, 57);
        assertEquals("57", text(a, R.id.timerStatusText));
        update("dev-bob", 47.48, 8.71, 5, 58);
        // At 58 the round ends: the timer text reads "New" and the bar resets to 0.
        assertEquals("New 0", text(a, R.id.timerStatusText) + " " + a.timerProgressBar.getProgress());
        // Tracking is stopped on the server, so "on" afterwards can only come from the tap. ".."
        // shows while the request runs.
        post("apt_starttask.api", "androidId", "dev-alice", "targetAndroidId", "dev-bob", "action", "stoptracking");
        a.findViewById(R.id.timerStatusText).performClick();
        assertEquals("..", text(a, R.id.timerStatusText));
        waitUntil(() -> bob("trackingStatus").equals("on"));
    }

    /** The platform geocoder as on a device: an address line for the asked point. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.US);
            // Four decimals make the address predictable: 47.4997, 8.7289 gives "Place
            // 47.4997,8.7289".
            address.setAddressLine(0, String.format(Locale.US, "Place %.4f,%.4f", lat, lng));
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void geofencesAreDrawnAddedAndRemovedOnTheMap() throws Exception {
        ItemActivity a = open().get();
        assertEquals("2", text(a, R.id.text_countgeofence));
        int[] colours = {R.color.edittext_round_background_inout, R.color.edittext_round_background_in, R.color.edittext_round_background_out};

        // on a device below API 26, where the radius bar has no minimum
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        menu(a, R.id.btn_addgeofence);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.checkboxIN) != null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seeMeters)).setProgress(10);
        ((CheckBox) dialog.findViewById(R.id.checkboxIN)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.checkboxOUT)).setChecked(false);
        Button add = dialog.findViewById(R.id.buttonRequestPErmission);
        add.performClick();
        // With neither action checked, nothing is sent and the server still holds two geofences.
        assertEquals("Set at least one notification action", ShadowToast.getTextOfLatestToast());
        assertEquals(2, geofencesOnServer().length());
        ((CheckBox) dialog.findViewById(R.id.checkboxOUT)).setChecked(true);
        // The server can't be reached: the dialog stays for another try.
        GlobalClass.setPreference("ServerUrl", "http://127.0.0.1:1");
        add.performClick();
        waitUntil(() -> add.isEnabled());
        // Settling after the button returns gives a late dismiss the chance to show.
        settle();
        assertTrue(dialog.isShowing());
        GlobalClass.setPreference("ServerUrl", "http://127.0.0.1:" + server.getPort());
        add.performClick();
        waitUntil(() -> a.geofenceCircles.size() == 3 && !dialog.isShowing());
        assertEquals("3", text(a, R.id.text_countgeofence));
        JSONObject added = geofencesOnServer().getJSONObject(2);
        // Only "out" is checked. The point is dev-bob's last position, since no fix has come in
        // yet.
        assertEquals("Place 47.4997,8.7289 0 1 47.4997 8.7289 30", added.getString("adress") + " " + added.getInt("notification_in")
                + " " + added.getInt("notification_out") + " " + added.getString("lat") + " " + added.getString("lng") + " " + added.getInt("radius"));
        // Circles follow server order and are stroked by kind: in and out, in only, out only.
        for (int i = 0; i < 3; i++) {
            assertEquals(context.getColor(colours[i]), a.geofenceCircles.get(i).getStrokeColor());
        }

        // Tap geofence #2 in Zurich and confirm.
        a.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.3779, 8.5403), 15));
        View mapView = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP 10 ms apart at one point count as a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        confirm();
        waitUntil(() -> a.geofenceCircles.size() == 2);
        assertEquals("2", text(a, R.id.text_countgeofence));
        JSONArray left = geofencesOnServer();
        // Geofence 2 is gone; 1 and the one just added remain.
        assertEquals("1 " + added.getInt("id"), left.getJSONObject(0).getInt("id") + " " + left.getJSONObject(1).getInt("id"));
    }

    @Test
    public void mapTypeIsKeptShareOpensTheChooserAndStreetViewShowsOrHidesTheImage() throws Exception {
        ActivityController<ItemActivity> c = open();
        ItemActivity a = c.get();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, a.map.getMapType());
        a.findViewById(R.id.btnChangeMapType).performClick();
        // Item 1 is hybrid. The choice is kept when the screen is built again below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, a.map.getMapType());

        menu(a, R.id.btn_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Device dev-bob in") && shared.endsWith("&q=loc:47.4997,8.7289"));

        ImageView image = a.findViewById(R.id.imageStreetView);
        View spinner = a.findViewById(R.id.circularProgressbar);
        a.findViewById(R.id.btnShowStreetView).performClick();
        waitUntil(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, spinner.getVisibility());
        // Back first hides a shown image and leaves the screen open.
        a.onBackPressed();
        assertEquals(View.GONE, image.getVisibility());
        assertFalse(a.isFinishing());
        c.pause().stop().destroy();
        ItemActivity again = open().get();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, again.map.getMapType());
        // No image from the server: the spinner goes and no image shows.
        GlobalClass.setPreference("ServerUrl", "http://127.0.0.1:1");
        again.findViewById(R.id.btnShowStreetView).performClick();
        View loading = again.findViewById(R.id.circularProgressbar);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, again.findViewById(R.id.imageStreetView).getVisibility());
    }

    @Test
    public void followAndRouteTogglesAndAliasAreKeptAndBackReturnsToTheGrid() throws Exception {
        ItemActivity a = open().get();
        menu(a, R.id.ckb_followonmap);
        menu(a, R.id.ckb_aufillroute);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The defaults are true, so false means each toggle stored false.
        assertFalse(prefs.getBoolean("checkbox_followonmap", true) || prefs.getBoolean("checkbox_aufillroute", true));
        menu(a, R.id.btn_setname);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Robert");
        confirm();
        assertEquals("Robert", GlobalClass.getShortName("dev-bob"));

        update("dev-bob", 47.49, 8.72, 5, 10);
        settle();
        assertEquals("Robert 47.49", text(a, R.id.txtName, R.id.txtLat));
        // With following off, the camera stays on the first position. With route filling off, no
        // polylines are made.
        assertEquals(BOB, a.map.getCameraPosition().target);
        assertNull(field(a, "routePolylines"));

        // Back with no image shown finishes the screen and returns to the grid.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeAndRemovePermissionLeaveTheScreen() throws Exception {
        ItemActivity a = open().get();
        a.findViewById(R.id.btnClose).performClick();
        assertTrue(a.isFinishing());
        ItemActivity b = open().get();
        menu(b, R.id.btn_removepermission);
        confirm();
        assertTrue(b.isFinishing());
        // Removing the permission also disconnects the device on the server.
        waitUntil(() -> bob("isconnected").equals("no"));
    }

    /** The geofence list's "go" (3) and a history row (4) open the screen on a place, with no fix of the device yet. */
    @Test
    public void listAndHistoryIntentsShowThePlaceOnlyTheListStopsFollowingAndTheRouteWaitsForTwoFixes() throws Exception {
        installFromStore();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ItemActivity a = null;
        for (int i = 3; i <= 4; i++) {
            // Following is reset each round, since opening from the list (3) turns it off.
            prefs.edit().putBoolean("checkbox_followonmap", true).commit();
            ItemActivity opened = a = Robolectric.buildActivity(ItemActivity.class, new Intent(context, ItemActivity.class)
                    .setAction("ch.soil2.followappforandroid.CustomListAdapter" + i).putExtra("androidId", "dev-bob")
                    .putExtra("lat", "47.3779").putExtra("lng", "8.5403").putExtra("city", "Zurich")).setup().get();
            waitUntil(() -> opened.map != null && opened.geofenceCircles.size() == 2);
            assertEquals(new LatLng(47.3779, 8.5403), a.map.getCameraPosition().target);
            assertEquals("Zurich 47.3779", text(a, R.id.txtCity, R.id.txtLat));
            // Only the list's intent starts the countdown timer.
            assertEquals(i == 3, a.countDownTimer != null);
            assertEquals(i == 4, prefs.getBoolean("checkbox_followonmap", true));
        }
        ItemActivity history = a;
        // Before any fix, street view, share and a new geofence take the place shown.
        history.findViewById(R.id.btnShowStreetView).performClick();
        waitUntil(() -> history.findViewById(R.id.imageStreetView).getVisibility() == View.VISIBLE);
        menu(history, R.id.btn_share);
        String shared = shadowOf(history).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.endsWith("&q=loc:47.3779,8.5403"));
        menu(history, R.id.btn_addgeofence);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.checkboxIN) != null);
        // The first fix after opening on a place draws no route; a route needs a second fix.
        update("dev-bob", 47.49, 8.72, 5, 10);
        settle();
        assertNull(field(history, "routePolylines"));
        update("dev-bob", 47.48, 8.71, 5, 12);
        waitUntil(() -> history.routePoints != null);
    }
}
