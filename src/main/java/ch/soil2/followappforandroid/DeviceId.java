/*
 * Reads the device's Android ID from secure settings once, when constructed, and returns it
 * through a public field and a getter.
 */
package ch.soil2.followappforandroid;

import android.content.Context;
import android.provider.Settings;

public class DeviceId {

    private final Context context;
    public String androidId;

    public DeviceId(Context context) {

        this.context = context;
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    public String getAndroidId () {

        return androidId;
    }

}
