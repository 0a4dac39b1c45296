/*
 * Keeps one validity flag in a private SharedPreferences file. isValid returns true until setValid
 * stores false, and setValid writes synchronously through commit().
 */
package ch.soil2.followappforandroid;

import android.content.Context;
import android.content.SharedPreferences;

public class LicenseStore {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    int mode = Context.MODE_PRIVATE;

    public LicenseStore(Context context) {
        this.context = context;
        prefs        = this.context.getSharedPreferences("lizenz_validate", mode);
        editor       = prefs.edit();
    }

    public void setValid(boolean isFirstTime) {
        editor.putBoolean("isValid", isFirstTime);
        editor.commit();
    }

    public boolean isValid() {
        return prefs.getBoolean("isValid", true);
    }

}
