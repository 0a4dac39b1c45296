package ch.soil2.followappforandroid;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an uncaught exception with the screen that installed this handler, then passes it on to
 * the handler that was the default before. The activities install it only when the default is not
 * already a CrashHandler, so a second screen does not wrap the first one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;
    private final String screenName;

    public CrashHandler(Activity activity) {
        // Only the name is kept, so the default handler does not hold on to the activity.
        screenName = activity.getClass().getSimpleName();
        // The handler is read here, so the activities build this object before making it the
        // default. Built after that, it would pass exceptions to itself.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashHandler", "Uncaught exception in " + screenName + " on thread " + thread.getName(), throwable);
        // When no handler was set before, the exception is only logged.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
