// Stand-in for Firebase's FirebaseAnalytics: checks each event name as the library does and
// writes the event to the log (tag "FA") instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final String LOG_TAG = "FA";
    private static final int MAX_EVENT_NAME_LENGTH = 40;
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * A name must be 1 to 40 letters, digits or underscores, start with a letter and not use a
     * reserved prefix; other events are dropped with an error in the log.
     */
    public void logEvent(String name, Bundle params) {
        if (!isValidEventName(name)) {
            Log.e(LOG_TAG, "Invalid event name. Event will not be logged (FE): " + name);
            return;
        }
        StringBuilder text = new StringBuilder("Logging event (FE): ").append(name).append(", Bundle[{");
        if (params != null) {
            String separator = "";
            for (String key : new TreeSet<>(params.keySet())) {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i(LOG_TAG, text.append("}]").toString());
    }

    /**
     * Unlike the library, reserved event names such as session_start pass here, and parameter
     * names and values go unchecked.
     */
    private static boolean isValidEventName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_EVENT_NAME_LENGTH || !Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '_' && !Character.isLetterOrDigit(c)) {
                return false;
            }
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
