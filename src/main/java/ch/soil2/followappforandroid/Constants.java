/*
 * Groups version, locale, timeout, store link, share text and status or tag strings as static
 * finals that are read through the class name.
 */
package ch.soil2.followappforandroid;

import android.os.Build;

import java.util.Locale;

/**
 * Shared global constants across the app
 */
public final class Constants {

    private Constants() {} // Prevent instantiation

    public static final String VERSION_NAME = "Follow 1.8.0";
    public static final int VERSION_CODE = 83;

    /**
     * BUILD_VERSION and USER_LANGUAGE are computed once, when the class is first loaded, so a
     * locale change later in the same process is not reflected; SDK level 26, for example, gives
     * "26".
     */
    public static final String BUILD_VERSION = "" + Build.VERSION.SDK_INT;
    public static final String USER_LANGUAGE = Locale.getDefault().getLanguage();

    /**
     * The product 30000 is a compile-time constant.
     */
    public static final int HTTP_TIMEOUT = 30 * 1000;

    public static final String GOOGLE_MARKET_URL = "https://play.google.com/store/apps/details?id=ch.soil2.followappforandroid";
    public static final String DEFAULT_SHARE_TEXT = "Follow App - Live position tracking app for Android. Watch other users live. Now available on PlayStore.";

    public static final String STR_OFFLINE = "offline";
    public static final String STR_ONLINE = "online";

    public static final String STR_REFRESHLIST = "refreshlist";
    public static final String STR_DETAILTRACK = "detailtrack";

    public static final String NOTIFICATION_TAG = "NotifyTag4All";
}
