package ch.soil2.followappforandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start path: launcher activity, licence gate, welcome screen, device grid. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    /** Starts what the launcher intent resolves to and follows it while it hands on to another screen. */
    private Activity launch() throws Exception {
        // Resolving the launcher intent checks the manifest's launcher entry rather than a fixed
        // class, so moving the launcher to another activity keeps this working.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        Intent next;
        // A screen that finishes during its setup and starts another is replaced by that one. The
        // loop stops at the first screen that stays open or starts nothing.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        return activity;
    }

    @Test
    public void withoutInstallerTheWelcomeScreenKeepsTheUser() throws Exception {
        Activity welcome = launch();
        assertTrue(welcome instanceof WelcomeActivity);
        assertFalse(new LicenseStore(context).isValid());

        // Without a valid licence, the check must leave the welcome screen open, start nothing and
        // show the not-valid message.
        welcome.findViewById(R.id.btnWelcomeCheck).performClick();
        assertFalse(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertEquals(context.getString(R.string.welcome_not_valid), ((TextView) welcome.findViewById(R.id.txtWelcomeMessage)).getText().toString());
        assertFalse(new LicenseStore(context).isValid());
    }

    @Test
    public void storeInstallOpensTheDeviceGridFromTheServer() throws Exception {
        // With installFromStore the same click passes the check, while the test above shows it
        // failing without it.
        installFromStore();
        Activity welcome = launch();
        assertTrue(welcome instanceof WelcomeActivity);

        welcome.findViewById(R.id.btnWelcomeCheck).performClick();
        assertTrue(welcome.isFinishing());
        assertTrue(new LicenseStore(context).isValid());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Main asks for fine and coarse location together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        GridView grid = main.findViewById(R.id.gridDevices);
        // The rows come from a server answer, so the test waits for all three rather than reading
        // the grid at once.
        waitUntil(() -> grid.getChildCount() == 3);

        String[] shown = {"BobbyWinterthur", "Bern", "Lugano"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], ((TextView) grid.getChildAt(i).findViewById(R.id.city)).getText().toString());
        }
        // A later start passes the gate at once.
        assertTrue(launch() instanceof MainActivity);
    }
}
