// Stand-in for Firebase's FirebaseApp: the default app exists once the app's resources name a
// Firebase app id (string resource google_app_id), as the google-services build plugin adds.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

/**
 * Unlike the library, there is no getInstance(), which throws when the default app was never made.
 */
public class FirebaseApp {
    private static final String LOG_TAG = "FirebaseApp";
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final String applicationId;

    private FirebaseApp(Context applicationContext, String applicationId) {
        this.applicationContext = applicationContext;
        this.applicationId = applicationId;
    }

    /**
     * Returns the default app, made on the first call; null when the resources hold no app id.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp != null) {
            return defaultApp;
        }
        Resources resources = context.getResources();
        int id = resources.getIdentifier("google_app_id", "string", context.getPackageName());
        String applicationId = id != 0 ? resources.getString(id) : null;
        if (TextUtils.isEmpty(applicationId)) {
            Log.w(LOG_TAG, "Default FirebaseApp failed to initialize because no default options were found.");
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        defaultApp = new FirebaseApp(applicationContext != null ? applicationContext : context, applicationId);
        Log.i(LOG_TAG, "Initialized the default FirebaseApp for " + applicationId);
        return defaultApp;
    }
}
