// Stand-in for Crashlytics: nothing is uploaded; an uncaught exception is written to the log and
// then passed on to the handler that was there before.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "CrashlyticsCore";

    public Crashlytics() {
    }

    @Override
    protected boolean onPreExecute() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e(TAG, "Crashlytics is handling uncaught exception \"" + throwable + "\" from thread " + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    // What the JVM does when no handler is set.
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    throwable.printStackTrace(System.err);
                }
            }
        });
        return true;
    }
}
