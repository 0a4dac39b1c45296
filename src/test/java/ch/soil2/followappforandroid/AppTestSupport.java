package ch.soil2.followappforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the tests: the server stand-in on a free loopback port with the app's server-URL
 * setting pointed at it, and this device set to the data file's "dev-alice", with Play services.
 */
public abstract class AppTestSupport {
    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; getPort reports the one actually bound.
        server = new StubServer(0);
        server.start();
        context = RuntimeEnvironment.getApplication();
        // Set before any app code reads the device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-alice");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
        // Set after start, because the port is known only once the server is bound.
        GlobalClass.setPreference("ServerUrl", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sets the store as this app's installer, as a store install would. */
    protected void installFromStore() {
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
    }

    /** Hands a message of these key-value pairs to the app's messaging service, as the push host does. */
    protected static void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments are key and value in turn; an odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        // Each push creates a new service instance.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Runs the main looper, with background tasks going on, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 10 ms real sleep (about 4 s) while the looper clock moves 50 ms a
        // round (20 s in all).
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // The real sleep lets background threads progress; idleFor only runs main-looper work.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked again after the loop, so a condition reached in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Gives background tasks and the main looper time to finish what they started. */
    protected static void settle() throws InterruptedException {
        // A fixed 30 rounds, about 300 ms real time and 1.5 s of looper time; it never fails.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
