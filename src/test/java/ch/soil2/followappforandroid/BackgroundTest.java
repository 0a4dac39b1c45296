package ch.soil2.followappforandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What MainActivity starts in the background, and the crash handler the screens install. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTestSupport {
    private final List<Intent> received = new ArrayList<>();
    private LocationManager locationManager;
    /**
     * Fix time in ms; each fix adds a minute, so the times strictly increase.
     */
    private long time = 1_700_000_000_000L;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(new Intent(intent)); // the service reuses one Intent for every fix
        }
    };

    @After
    public void stopListening() {
        // Unregistered so the shared LocalBroadcastManager holds no receiver into the next test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void listen(String... actions) {
        for (String action : actions) {
            // One receiver under several filters; every match lands in the same list.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /** MainActivity past the licence gate; the service Intents it sent, in order. */
    private List<Intent> startedByMain() {
        // A store install and a cleared first-launch flag take MainActivity past the licence gate.
        installFromStore();
        new IntroPrefs(context).setFirstTimeLaunch(false);
        Robolectric.buildActivity(MainActivity.class).create();
        List<Intent> started = new ArrayList<>();
        // Drains the started-service queue in order; it returns null once empty.
        for (Intent i; (i = shadowOf((Application) context).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }

    private ServiceController<LocationServicePlay> startLocationService(Intent intent) {
        // Permission and an enabled GPS provider are set before the service is created.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        listen("ch.soil2.followappforandroid.RECEIVE_LOCATION_PLAY");
        ServiceController<LocationServicePlay> controller = Robolectric.buildService(LocationServicePlay.class, intent).create().startCommand(0, 1);
        // Runs what the service posted to the main looper while starting.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** Hands the device one fix; returns the Type of the broadcast it caused, or null. */
    private String fix(double lat, double lng, float accuracy) {
        int before = received.size();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(time += 60_000);
        // The clock moves a minute before each fix, and elapsed realtime is read after that, so
        // the fix is current.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
        // Compared with the size before, so a fix without a broadcast gives null rather than an
        // older Type.
        return received.size() > before ? received.get(received.size() - 1).getStringExtra("Type") : null;
    }

    @Test
    public void locationServiceFromMainBroadcastsFixesAndStopsUpdates() {
        List<Intent> started = startedByMain();
        assertEquals(LocationServicePlay.class.getName(), started.get(0).getComponent().getClassName());
        // Set before the service starts, since the request made at start should carry them.
        GlobalClass.setPreference("LocationInterval", "5000");
        GlobalClass.setPreference("LocationDisplacement", "20");
        ServiceController<LocationServicePlay> service = startLocationService(started.get(0));
        android.location.LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(5000, request.getIntervalMillis());
        assertEquals(20f, request.getMinUpdateDistanceMeters(), 0f);

        assertEquals("offline", fix(47.50, 8.70, 10f));
        assertEquals("online", fix(47.51, 8.71, 12.5f));
        Intent last = received.get(1);
        assertEquals(47.51, last.getDoubleExtra("Latitude", 0), 1e-9);
        // Steps is 2 after the second fix.
        assertEquals(2, last.getIntExtra("Steps", 0));
        assertEquals(47.51, GlobalClass.getLastLocation().latitude, 1e-4);
        assertEquals(8.71, GlobalClass.getLastLocation().longitude, 1e-4);
        assertEquals("12.5", GlobalClass.getPlayAccuracy());
        // The play time is the fix time in ms, as text.
        assertEquals("" + time, GlobalClass.getPlayTime());

        service.destroy();
        // Destroying the service removes its location request, so the next fix broadcasts nothing.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(fix(47.52, 8.72, 10f));

        // commit writes synchronously, before the service is started again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IsFastest", true).commit();
        startLocationService(started.get(0));
        // IsFastest gives a 400 ms interval in place of the 5000 set earlier.
        assertEquals(400, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void fixIsOfflineWhenFirstZeroOrNotAccurateEnough() {
        GlobalClass.setPreference("MinAccuray", "30");
        startLocationService(new Intent(context, LocationServicePlay.class));
        List<String> types = Arrays.asList(
                fix(47.50, 8.70, 10f),    // first fix
                fix(47.51, 8.70, 29.9f),
                fix(47.52, 8.70, 30f),    // at the minimum
                fix(47.53, 8.70, 0f),     // no accuracy
                fix(47.54, 8.70, 10f),
                fix(47.55, 0d, 10f),      // zero coordinate
                fix(47.56, 8.70, 10f),    // after a zero coordinate
                fix(47.57, 8.70, 10f));
        // The first fix is offline. Accuracy must be above 0 and below the limit: 29.9 is online,
        // while 30 and 0 are offline. A zero coordinate and the fix right after it are offline.
        assertEquals(Arrays.asList("offline", "online", "offline", "offline", "online", "offline", "offline", "online"), types);
    }

    @Test
    public void pushRegistrationSendsTheTokenThatTheServerStores() throws Exception {
        Intent intent = startedByMain().get(1);
        assertEquals(GCMRegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        listen("RegistrationSuccess", "RegistrationError");
        // Stored URL-encoded; the server should receive it decoded once, as "discount=100%".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("REFERRER_DATA", "discount%3D100%25").commit();
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, intent).handleIntent();
        // Registration runs in the background, so this waits for both the server record and the
        // broadcast.
        waitUntil(() -> server.lastReport("apt_setgcm.api") != null && !received.isEmpty());

        assertEquals("RegistrationSuccess", received.get(0).getAction());
        String token = received.get(0).getStringExtra("token");
        JsonObject stored = server.lastReport("apt_setgcm.api");
        assertEquals(token, stored.get("gcmtoken").getAsString());
        assertEquals("dev-alice", stored.get("androidId").getAsString());
        assertEquals("com.android.vending", stored.get("installerSource").getAsString());
        // The offset is sent in ms as a double, e.g. "3600000.0" for one hour ahead.
        assertEquals("" + (double) java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()), stored.get("timeoffset").getAsString());
        assertTrue(stored.has("referrerDate") && stored.has("isvmMODEL"));
        assertEquals("discount=100%", stored.get("referrerDataDecoded").getAsString());
    }

    @Test
    public void crashHandlerIsInstalledOnceAndPassesTheCrashOn() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // A recording handler is set first, so CrashHandler passing the crash on can be seen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            Robolectric.buildActivity(MainActivity.class).create();
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof CrashHandler);
            Robolectric.buildActivity(GeofenceItemActivity.class).create();
            // A second screen keeps the handler instance already installed.
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

            RuntimeException crash = new RuntimeException("crash");
            installed.uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), passedOn);
        } finally {
            // Restored so later tests see the handler they started with.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
