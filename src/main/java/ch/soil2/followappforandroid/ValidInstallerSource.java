/*
 * Checks where this app was installed from, using the package manager's installer package name,
 * and whether the device's Android id is in a fixed set. Two constructors take either a
 * MainActivity or a WelcomeActivity and keep it only as a Context. The static helpers can also be
 * called with any Context.
 */
package ch.soil2.followappforandroid;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidInstallerSource {

    private Context mcontext;

    public ValidInstallerSource(MainActivity mainActivity) {

        mcontext = mainActivity;

    }

    public ValidInstallerSource(WelcomeActivity mainActivity) {
        mcontext = mainActivity;
    }

    /**
     * True only when both checks pass: installer "com.android.vending" passes both, any other
     * non-empty installer passes only isStoreVersion and gives false, and no installer fails both.
     */
    public boolean isValid() {

        boolean isValidationReturn = true;

        if (!verifyInstallerId(mcontext) || !isStoreVersion(mcontext)) {
            isValidationReturn = false;
        }

        if(!verifyInstallerId(mcontext) && !isStoreVersion(mcontext)) {
            isValidationReturn = false;
        }

        return isValidationReturn;
    }

    /**
     * Exact, case-sensitive match of the Android id from AndroidClient against five fixed ids.
     */
    public boolean isTestDevice() {

        boolean isValidDeviceReturn = false;

        AndroidClient androidClient = new AndroidClient(mcontext);
        String strAndroidIdGet = androidClient.getAndroidId();

        if (strAndroidIdGet.equals("e9f13ef3066c5796") || strAndroidIdGet.equals("62bd41b9671e20cb") || strAndroidIdGet.equals("91c15d50c435bc04") || strAndroidIdGet.equals("94e28ba5fa3cf12f") || strAndroidIdGet.equals("98a15a14dcfef5d1") ) {
            isValidDeviceReturn = true;
        }

       return isValidDeviceReturn;

    }

    /**
     * Any non-empty installer name counts, and any Throwable raised while reading it yields false.
     */
    public static boolean isStoreVersion(Context context) {
        boolean result = false;
        try {
            final String installer;
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            result = !TextUtils.isEmpty(installer);
        } catch (Throwable e) {
            return false;
        }
        return result;
    }

    /**
     * Only the two listed installer names pass, and a null installer gives false; unlike
     * isStoreVersion, exceptions from the package manager are not caught here.
     */
    static boolean verifyInstallerId(Context context) {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && validInstallers.contains(installer);
    }

    /**
     * String concatenation turns a null installer into the four-letter text "null", so this method
     * never returns null.
     */
    static String getInstallerId(Context context) {
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return ""+installer;
    }


}
