package ch.soil2.followappforandroid;

import android.os.Build;

/**
 * The build values that the report requests send with the device fields.
 */
public class DeviceInfo {

    /**
     * True when the build values look like an emulator's.
     */
    public static boolean getVmStatus() {
        // One match is enough. A fingerprint holding "unknown" anywhere counts, but a generic
        // brand counts only with a generic device.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("unknown")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion") || Build.PRODUCT.contains("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
