/*
 * Keeps one boolean in a private SharedPreferences file that records whether this is the first
 * launch. isFirstTimeLaunch returns true until setFirstTimeLaunch stores a value.
 */
package ch.soil2.followappforandroid;

import android.content.Context;
import android.content.SharedPreferences;

public class IntroPrefs {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    int mode = Context.MODE_PRIVATE;

    public IntroPrefs(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("intro_slider-welcome", mode);
        editor = prefs.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
        // commit() writes synchronously and blocks until the value is saved.
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        return prefs.getBoolean("IsFirstTimeLaunch", true);
    }
}
