package ch.soil2.followappforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/** The geofence list of a device, its row actions and the history screen. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends AppTestSupport {

    /** Opens the list as the device menu, the live screen and the routes menu do, and waits for the rows. */
    private GeofenceActivity open(String androidId, int rows) throws Exception {
        // The list loads in the background after setup, so the rows are only there once the wait
        // below passes.
        GeofenceActivity activity = Robolectric.buildActivity(GeofenceActivity.class,
                new Intent(context, GeofenceActivity.class).putExtra("androidId", androidId)).setup().get();
        // The ListView holds one header row plus one row per geofence, hence rows + 1. The header
        // text alone can change before the adapter has laid out its rows.
        waitUntil(() -> header(activity).equals(rows + " geofences\n") && list(activity).getChildCount() == rows + 1);
        return activity;
    }

    private static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.txtgAdress)).getText().toString();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.list_holder);
    }

    /** Row i of the list (after the header row); tapping it opens its menu. */
    private static View row(Activity a, int i) {
        // getChildAt counts laid-out views, header included, so the header count is skipped. Child
        // index equals row index only while the list is scrolled to the top.
        return list(a).getChildAt(i + list(a).getHeaderViewsCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int indicator(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.messageIndicator)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a view (a row, the menu button) and picks an item of the menu it opens. */
    private static void pick(View view, int item) {
        view.performClick();
        // The latest popup is the one the click just showed, so this must follow the click
        // directly. The item listener is called straight away, with no touch on the menu.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Acts on the most recent alert dialog, so it must follow the action that opened the
     * confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A form POST to the server stand-in, through the app's own client. */
    private String post(String endpoint, String... pairs) throws Exception {
        ArrayList<NameValuePair> fields = new ArrayList<>();
        // Pairs alternate key and value: ("a", "1", "b", "2") gives a=1 and b=2. An odd count
        // throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            fields.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return CustomHttpClient.executeHttpPost("http://h/" + endpoint, fields);
    }

    /** Bob's geofences as the server now holds them. */
    private JSONArray serverList() throws Exception {
        // The same query the history screen makes, read as dev-alice for dev-bob's geofences.
        return new JSONObject(post("apt_getgeofance.api", "androidId", "dev-alice", "targetAndroidId", "dev-bob", "action", "showhistory")).getJSONArray("data");
    }

    @Test
    public void listShowsGeofencesAndPullDownReloads() throws Exception {
        GeofenceActivity activity = open("dev-bob", 2);
        View first = row(activity, 0), second = row(activity, 1);
        assertEquals("Stadthausstrasse 4\n8400 Winterthur", text(first, R.id.txtcity));
        assertEquals("200 meters", text(first, R.id.txtdatetime));
        assertEquals("\u21C4", text(first, R.id.textType));
        // Only the shape of the timestamps is checked: digits, dashes, colons and spaces. A row
        // with both in and out counts shows the two-way arrow and two count lines.
        assertTrue(text(first, R.id.txtadress).matches("Count in: 3 \\| Last: [-0-9: ]+\nCount out: 2 \\| Last: [-0-9: ]+"));
        assertEquals(R.mipmap.ic_message_white_24dp, indicator(first));
        assertEquals("\u2190", text(second, R.id.textType));
        assertTrue(text(second, R.id.txtadress).startsWith("Count in: 1 | Last: "));
        assertEquals(R.mipmap.ic_message_white_off_24dp, indicator(second));

        // Geofence 2 is removed on the server first, so the reload has a visible result: the
        // header drops from 2 to 1.
        post("apt_addgeofence.api", "androidId", "dev-alice", "action", "remove", "itemid", "2");
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh_layout);
        // All events share one timestamp. The small first move passes the touch slop, so the
        // layout starts taking the gesture as a drag.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The pull from 340 to 700 must exceed the layout's trigger distance, or the UP event will
        // not start a refresh.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 340}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], x, step[1], 0));
        }
        // Both conditions are needed. The spinner is also off before the refresh starts, and the
        // header alone can update while it is still spinning.
        waitUntil(() -> header(activity).equals("1 geofences\n") && !layout.isRefreshing());
    }

    @Test
    public void messageIsLoadedEditedAndShownInTheList() throws Exception {
        GeofenceActivity activity = open("dev-bob", 2);
        row(activity, 0).findViewById(R.id.messageIndicator).performClick();
        // The dialog fills its fields from the server, so the wait covers both its appearance and
        // its content view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.editMsg) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.editMsg);
        Switch state = dialog.findViewById(R.id.messageOnOff);
        assertEquals("Bob is at work.", edit.getText().toString());
        assertTrue(state.isChecked());

        edit.setText("Bob left work.");
        state.setChecked(false);
        dialog.findViewById(R.id.buttonSave).performClick();
        waitUntil(() -> !dialog.isShowing());
        JSONObject stored = new JSONObject(post("apt_getgeofance.api", "androidId", "dev-alice", "action", "getmessage", "geofenceid", "1"));
        assertEquals("off", stored.getString("status"));
        // The stored message is Base64, so it is decoded before comparing with the typed text.
        assertEquals("Bob left work.", new String(Base64.decode(stored.getString("msg"), Base64.DEFAULT)));
        waitUntil(() -> indicator(row(activity, 0)) == R.mipmap.ic_message_white_off_24dp);

        // the menu item takes the same way
        pick(row(activity, 1), R.id.btn_addmessage);
        // The check against the first dialog keeps the wait from ending on the one already closed.
        waitUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().findViewById(R.id.editMsg) != null);
        assertEquals("Bob arrived in Zurich.", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editMsg)).getText().toString());

        // a refused save gives the button back
        Dialog second = ShadowDialog.getLatestDialog();
        // With geofence 2 gone on the server, saving its message is refused. The button must come
        // back enabled and labelled "Save", and the dialog must stay open.
        post("apt_addgeofence.api", "androidId", "dev-alice", "action", "remove", "itemid", "2");
        Button save = second.findViewById(R.id.buttonSave);
        save.performClick();
        waitUntil(() -> save.isEnabled() && save.getText().toString().equals("Save"));
        assertTrue(second.isShowing());
    }

    @Test
    public void removeDropsRowsAndTheLastClosesTheScreen() throws Exception {
        GeofenceActivity activity = open("dev-bob", 2);
        pick(row(activity, 1), R.id.btn_removegeofence);
        confirm();
        waitUntil(() -> header(activity).equals("1 geofences\n"));
        assertEquals(1, serverList().length());
        assertEquals("Stadthausstrasse 4\n8400 Winterthur", text(row(activity, 0), R.id.txtcity));

        pick(row(activity, 0), R.id.btn_removegeofence);
        confirm();
        // Removing the last geofence closes the screen rather than showing an empty list.
        waitUntil(activity::isFinishing);
        assertEquals(0, serverList().length());
    }

    @Test
    public void resetClearsCountsAndReloads() throws Exception {
        GeofenceActivity activity = open("dev-bob", 2);
        pick(row(activity, 0), R.id.btn_resetgeofence);
        confirm();
        // With zero counts the "| Last:" parts are left out of the row.
        waitUntil(() -> text(row(activity, 0), R.id.txtadress).equals("Count in: 0\nCount out: 0"));
        JSONObject first = serverList().getJSONObject(0);
        assertEquals(0, first.getInt("count_in") + first.getInt("count_out"));
        // A JSON null reads back as the string "null" through getString.
        assertEquals("null", first.getString("last_in"));
        // Reset keeps both rows; only the counts change.
        assertEquals(2, list(activity).getChildCount() - 1);
    }

    @Test
    public void goOpensTheLiveScreenOnThePlace() throws Exception {
        GeofenceActivity activity = open("dev-bob", 2);
        pick(row(activity, 1), R.id.btn_gogeofence);
        Intent go = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), go.getComponent().getClassName());
        assertEquals("dev-bob", go.getStringExtra("androidId"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ItemActivity live = Robolectric.buildActivity(ItemActivity.class, go).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) live.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Exact equality holds because the screen parses the same decimal text as this literal.
        // The map comes through an asynchronous callback.
        waitUntil(() -> map[0] != null && map[0].getCameraPosition().target.latitude == 47.3779);
        assertEquals(8.5403, map[0].getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void detailsListTheHistoryAndAnEntryOpensTheLiveScreen() throws Exception {
        GeofenceActivity activity = open("dev-bob", 2);
        pick(row(activity, 0), R.id.btn_details);
        Intent details = shadowOf(activity).getNextStartedActivity();
        GeofenceItemActivity item = Robolectric.buildActivity(GeofenceItemActivity.class, details).setup().get();
        // At least two laid-out rows are needed for the in and out checks below. Row 0 is the
        // newest event.
        waitUntil(() -> header(item).endsWith("5 events") && list(item).getChildCount() > 1);
        View latest = list(item).getChildAt(0);
        assertTrue(text(latest, R.id.txtdate).matches("In at [-0-9: ]+"));
        assertEquals("23 meters distance", text(latest, R.id.txtdistance));
        assertEquals(R.mipmap.timeline_geofence_in, shadowOf(((ImageView) latest.findViewById(R.id.imgType)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.timeline_geofence_out, shadowOf(((ImageView) list(item).getChildAt(1).findViewById(R.id.imgType)).getDrawable()).getCreatedFromResId());

        latest.performClick();
        Intent go = shadowOf(item).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), go.getComponent().getClassName());
        assertEquals("dev-bob", go.getStringExtra("androidId"));
        assertEquals("47.4995", go.getStringExtra("lat"));
    }

    @Test
    public void emptyHistoryShowsNoEvents() throws Exception {
        GeofenceActivity activity = open("dev-alice", 1);
        pick(row(activity, 0), R.id.btn_details);
        GeofenceItemActivity item = Robolectric.buildActivity(GeofenceItemActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // dev-alice's only geofence has no events, so the header still gives its address, with 0
        // events.
        waitUntil(() -> header(item).equals("Seefeldquai 1, 8008 Zürich\n0 events"));
        assertEquals(0, list(item).getCount());
    }

    @Test
    public void menuOpensTopLocationsAndRoutesRefreshesAndCloses() throws Exception {
        GeofenceActivity activity = open("dev-bob", 2);
        // Menu items and expected screens are paired by index.
        int[] items = {R.id.btn_showhistory_location, R.id.btn_showhistory_routes};
        Class<?>[] screens = {TopLocationActivity.class, LastRoutesActivity.class};
        for (int i = 0; i < 2; i++) {
            pick(activity.findViewById(R.id.btnChangeName), items[i]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("dev-bob", next.getStringExtra("androidId"));
        }
        // The count falls to one, yet refresh reloads the list and leaves the screen open.
        post("apt_addgeofence.api", "androidId", "dev-alice", "action", "remove", "itemid", "1");
        pick(activity.findViewById(R.id.btnChangeName), R.id.btn_refresh);
        waitUntil(() -> header(activity).equals("1 geofences\n"));
        assertFalse(activity.isFinishing());
        pick(activity.findViewById(R.id.btnChangeName), R.id.btn_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listKeepsItsRowsOnAFailedReplyAndOnAnotherGeofencesMessage() throws Exception {
        GeofenceActivity activity = open("dev-bob", 2);
        // Without the permission the reload is refused. The list must keep its last rows rather
        // than clearing.
        post("apt_permission.api", "androidId", "dev-alice", "targetAndroidId", "dev-bob", "action", "remove");
        activity.onRefresh();
        waitUntil(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals("2 geofences\n", header(activity));
        assertEquals(2, list(activity).getChildCount() - 1);

        // Geofence 9 is not in the list, so no row may change.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ch.soil2.followappforandroid.EditMessageDialog")
                .putExtra("geofenceid", "9").putExtra("encodeValueMsg", "eA==").putExtra("msgstatus", "false"));
        // Settle instead of wait: the expected result is that nothing changes.
        settle();
        assertEquals(R.mipmap.ic_message_white_24dp, indicator(row(activity, 0)));
    }
}
