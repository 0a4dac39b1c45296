package ch.soil2.followappforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The device list of MainActivity and every job reached from it; this device is dev-alice. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AppTestSupport {
    /**
     * Grid positions, in the order the server lists the devices.
     */
    private static final int BOB = 0, CAROL = 1, DAVE = 2;
    private ActivityController<MainActivity> controller;
    private GridView grid;

    @Before
    public void openList() throws Exception {
        installFromStore();
        new IntroPrefs(context).setFirstTimeLaunch(false);
        // The launcher intent and setup drive the activity all the way to resumed.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        grid = controller.get().findViewById(R.id.gridDevices);
        // The list loads in the background; the three other devices appear once it arrives.
        waitUntil(() -> grid.getChildCount() == 3);
    }

    private View cell(int i) {
        return grid.getChildAt(i);
    }

    private String city(int i) {
        return ((TextView) cell(i).findViewById(R.id.city)).getText().toString();
    }

    private boolean shows(int i, int statusColor) {
        // Compares the icon's tint color with the status color resource.
        return ((ImageView) cell(i).findViewById(R.id.imageViewIcon)).getBackgroundTintList().getDefaultColor() == context.getColor(statusColor);
    }

    private static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** What the server's device list tells asker about other. */
    private String seenBy(String asker, String other, String field) throws Exception {
        ArrayList<NameValuePair> fields = new ArrayList<>();
        fields.add(new BasicNameValuePair("androidId", asker));
        // Asks the server directly, not through the app, to see what it stored.
        JSONArray data = new org.json.JSONObject(CustomHttpClient.executeHttpPost("http://127.0.0.1:" + server.getPort() + "/apt_devicelist.api", fields)).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getString("strAndroidId").equals(other)) {
                return data.getJSONObject(i).getString(field);
            }
        }
        // Null when the other device is not in the asker's list.
        return null;
    }

    /** Hands a share request to the messaging service, as the push host does; returns its notification. */
    private Notification requestFrom(String from) {
        int before = posted().size();
        push("Type", "request", "from", from, "fromusername", from, "to", "dev-alice",
                "title", "request", "subtitle", "Permission", "text", "May " + from + " follow you?");
        // Each request posts exactly one new notification.
        assertEquals(before + 1, posted().size());
        for (Notification n : posted()) {
            // Matched by text, since several requests can be posted at once.
            if (n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().equals("May " + from + " follow you?")) {
                return n;
            }
        }
        throw new AssertionError("no request from " + from);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the request's notification. */
    private YesNoDialogActivity answerRequestFrom(String from) {
        // The saved intent is what tapping the notification would start.
        Intent intent = shadowOf(requestFrom(from).contentIntent).getSavedIntent();
        YesNoDialogActivity answer = Robolectric.buildActivity(YesNoDialogActivity.class, intent).setup().get();
        assertEquals("May " + from + " follow you?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editTextDescription)).getText().toString());
        return answer;
    }

    @Test
    public void listShowsEveryOtherDeviceAsTheServerSeesItFromThisDevice() throws Exception {
        // A connected device shows its alias before the town; Carol, still pending, shows the town
        // alone.
        assertEquals("BobbyWinterthur", city(BOB));
        assertEquals("Bern", city(CAROL));
        assertEquals("Lugano", city(DAVE));
        assertTrue(shows(BOB, R.color.iconStatusYes) && shows(CAROL, R.color.iconStatusPending) && shows(DAVE, R.color.iconStatusNo));
        // about 21 km, 95 km and 150 km away
        assertEquals(0.2f, cell(BOB).findViewById(R.id.imageViewIcon).getAlpha(), 0.001);
        // Dave, the farthest, is the faintest.
        assertEquals(0.1f, cell(DAVE).findViewById(R.id.imageViewIcon).getAlpha(), 0.001);
        assertEquals(View.VISIBLE, cell(BOB).findViewById(R.id.dot_green).getVisibility());
        assertEquals(View.GONE, cell(CAROL).findViewById(R.id.dot_green).getVisibility());
        EditText count = cell(BOB).findViewById(R.id.text_countgeofence);
        assertEquals("2", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(View.GONE, cell(DAVE).findViewById(R.id.text_countgeofence).getVisibility());
        assertEquals(View.GONE, cell(BOB).findViewById(R.id.txtdistanz).getVisibility());
        assertEquals(View.GONE, cell(BOB).findViewById(R.id.txtdatetime).getVisibility());

        GlobalClass.setPreference("ShowExtendInformations", "on");
        // Pausing and resuming reloads the list, so the changed preference takes effect.
        controller.pause().resume();
        waitUntil(() -> cell(BOB).findViewById(R.id.txtdistanz).getVisibility() == View.VISIBLE);
        TextView distance = cell(BOB).findViewById(R.id.txtdistanz);
        // Bob is about 21 km away, so e.g. "21.3 km".
        assertTrue(distance.getText().toString(), distance.getText().toString().matches("2\\d\\.\\d km"));
        TextView time = cell(BOB).findViewById(R.id.txtdatetime);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(time.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void tappingANewDeviceRequestsAConnectionThatShowsPending() throws Exception {
        // Dave is not connected, so a tap opens the request dialog.
        cell(DAVE).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonRequestPErmission).performClick();
        waitUntil(() -> shows(DAVE, R.color.iconStatusPending) && !dialog.isShowing());
        // Checked from Dave's side: he sees this device's request as pending.
        assertEquals("pending", seenBy("dev-dave", "dev-alice", "isconnected"));
    }

    @Test
    public void answeringYesConnectsTheAsker() throws Exception {
        YesNoDialogActivity answer = answerRequestFrom("dev-carol");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        assertTrue(answer.isFinishing());
        waitUntil(() -> shows(CAROL, R.color.iconStatusYes));
        assertEquals("CarolBern", city(CAROL));
        assertEquals("yes", seenBy("dev-carol", "dev-alice", "isconnected"));
    }

    @Test
    public void answeringNoDropsTheRequest() throws Exception {
        // Dave's request stays posted; only Carol's is answered.
        requestFrom("dev-dave");
        answerRequestFrom("dev-carol");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo).performClick();
        waitUntil(() -> shows(CAROL, R.color.iconStatusNo));
        assertEquals("no", seenBy("dev-carol", "dev-alice", "isconnected"));
    }

    @Test
    public void theNotificationsYesButtonConnectsTheAskerAndRemovesTheNotification() throws Exception {
        Notification carol = requestFrom("dev-carol");
        Notification dave = requestFrom("dev-dave");
        // The first action is the yes button.
        Intent yes = shadowOf(carol.actions[0].actionIntent).getSavedIntent();
        assertEquals(NotificationService.class.getName(), yes.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, yes).create().startCommand(0, 1);
        waitUntil(() -> shows(CAROL, R.color.iconStatusYes));
        assertEquals("yes", seenBy("dev-carol", "dev-alice", "isconnected"));
        // Only Dave's notification is left.
        assertEquals(1, posted().size());
        assertSame(dave, posted().get(0));
    }

    @Test
    public void detailsShowWhatTheServerComputedForTheDevice() throws Exception {
        cell(BOB).performLongClick();
        pick(R.id.btn_details);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The details dialog replaces the progress dialog once the server answers.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(progress.isShowing());
        assertEquals("Bobby", shadowOf(details).getTitle().toString());
        String lines = shadowOf(details).getMessage().toString();
        assertTrue(lines, lines.contains("Name: Bobby\nDevice: dev-bob\nTown: Winterthur") && lines.contains("Geofences: 2"));
    }

    @Test
    public void renameKeepsTheAliasShowsItAndStoresItOnTheServer() throws Exception {
        cell(BOB).performLongClick();
        pick(R.id.btn_setname);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Robert");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> city(BOB).equals("RobertWinterthur"));
        assertEquals("Robert", GlobalClass.getShortName("dev-bob"));
        assertEquals("Robert", seenBy("dev-alice", "dev-bob", "aliasname"));
    }

    @Test
    public void removingThePermissionShowsTheDeviceNotConnected() throws Exception {
        cell(BOB).performLongClick();
        pick(R.id.btn_removepermission);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(BOB, R.color.iconStatusNo));
        // Once the device is not connected, the town shows without the alias.
        assertEquals("Winterthur", city(BOB));
        assertEquals("no", seenBy("dev-bob", "dev-alice", "isconnected"));
    }

    @Test
    public void alertsItemShowsItsToast() {
        cell(BOB).performClick();
        pick(R.id.btn_alerts);
        // The alerts item only shows a toast.
        assertEquals("Action for alert manager..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsTheServerRefusesChangeNothing() throws Exception {
        // Bob drops the connection while this list still shows him connected: no details come.
        ArrayList<NameValuePair> fields = new ArrayList<>();
        fields.add(new BasicNameValuePair("androidId", "dev-bob"));
        fields.add(new BasicNameValuePair("targetAndroidId", "dev-alice"));
        fields.add(new BasicNameValuePair("action", "remove"));
        // Sent as Bob, so it is Bob who drops the connection to this device.
        CustomHttpClient.executeHttpPost("http://127.0.0.1:" + server.getPort() + "/apt_permission.api", fields);
        cell(BOB).performLongClick();
        pick(R.id.btn_details);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        waitUntil(() -> !progress.isShowing());
        // No details dialog replaced the progress dialog.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());

        // Dave never asked: answering yes connects nobody.
        answerRequestFrom("dev-dave");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        // Answering refreshes the list, which then shows Bob as not connected.
        waitUntil(() -> shows(BOB, R.color.iconStatusNo));
        assertTrue(shows(DAVE, R.color.iconStatusNo));
        assertEquals("no", seenBy("dev-dave", "dev-alice", "isconnected"));
    }
}
