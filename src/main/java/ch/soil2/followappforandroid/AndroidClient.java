/*
 * Reads the device's Settings.Secure.ANDROID_ID once in the constructor, and getAndroidId returns
 * that stored value on every later call.
 */
package ch.soil2.followappforandroid;

import android.content.Context;
import android.provider.Settings;

public class AndroidClient {
    private final Context mContext;
    public String strAndroidId;

    public AndroidClient(Context context) {
        mContext = context;

        strAndroidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    public String getAndroidId() {
        return strAndroidId;
    }

}
