/*
 * Stores and reads app-wide settings and state in the default SharedPreferences, reaching them
 * through a static Context that onCreate captures when the Application starts. Most getters read a
 * stored string and either return it with a "" prefix or parse it as an int or float, so any key
 * read as a number must hold numeric text. Setters write with apply, except the three list-item
 * setters, which turn objects into JSON with Gson and commit them. A second group keeps
 * install-referrer data. onCreate writes the first-launch time once, the referrer text and date
 * are saved only if absent, and the readers then format or URL-decode them.
 */
package ch.soil2.followappforandroid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GlobalClass extends Application {

    /**
     * Null until onCreate runs. Every static getter and setter goes through getAppContext, so
     * calling one before that hands null to PreferenceManager.
     */
    private static Context appContext;
    public static final String TAG = "GlobalClass";

    /// General

    public static String getShowExtendInformations() {
        // Returns the stored text, or "off" when the key is absent. The "" + prefix makes the
        // result a String and would turn a null into the text "null".
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("ShowExtendInformations", "off");
    }
    public static String getMphSetting() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("MphSetting", "off");
    }
    public static String getShowDeveloperInfos() {
        return "" +  PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("ShowDevelopperInfos", "off");
    }
    public static boolean isSendReportEnabled() {
        // Boolean preference that defaults to true, so reporting counts as enabled until a false
        // is stored.
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("prefSendReport", true);
    }
    /**
     * Only the six listed names are accepted. For them regkey becomes the name itself and serves
     * as the default below, so getGeoField("city") returns "city" while no "geo_city" is stored.
     * Any other key skips both switches and returns "".
     */
    public static String getGeoField(String key) {
        String regkey = "";
        switch (key) {
            case "city":
            case "state":
            case "country":
            case "address":
            case "knownName":
            case "postalCode": regkey = key;
                break;
            default:
                break;
        }
        String value = "";
        switch (key) {
            case "city":
            case "state":
            case "country":
            case "address":
            case "knownName":
            case "postalCode":
                // Reads the key written by setGeoPreference, which adds the same "geo_" prefix.
                // This case then falls into default, which only breaks.
                value = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("geo_" + key, regkey);
            default:
                break;
        }
        return "" + value;
    }
    public static int getActivityLifeCycleInterval() {
        // Stored as text and parsed on every call, with a default of 10000. A non-numeric value
        // stored under this key would make parseInt throw NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("ActivityLifeCicleInterval", "10000"));
    }
    public static void setAppSetting1(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("AppSetting1", value);
        editor.apply();
    }
    public static void setAppSetting2(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("AppSetting2", value);
        editor.apply();
    }
    public static String getAppSetting2() {
        String value = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("AppSetting2", "off");
        return "" + value;
    }
    public static String getWidgetLine1() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("WidgetLine1", "");
    }
    public static void setWidgetLine1(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("WidgetLine1", value);
        editor.apply();
    }
    public static String getWidgetLine2() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("WidgetLine2", "not avilable");
    }
    public static void setWidgetLine2(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("WidgetLine2", value);
        editor.apply();
    }
    public static void setPreference(String key, String value) {
        // Writes any key as a string. The numeric getters parse these keys, so a value written
        // here for a key such as "MapZoomDetail" must be integer text, or getMapZoomDetail will
        // throw.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString(key, value);
        editor.apply();
    }
    public static void setBackgroundServiceTrackRunning(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("BackgroundServiceTrackRunning", value);
        editor.apply();
    }
    public static String getBackgroundServiceTrackRunning() {
        String value = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("BackgroundServiceTrackRunning", "off");
        return "" + value;
    }
    public static void setBackgroundServiceSendRunning(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("BackgroundServiceSendRunning", value);
        editor.apply();
    }
    public static String getBackgroundServiceSendRunning() {
        String value = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("BackgroundServiceSendRunning", "off");
        return "" + value;
    }
    public static Geofence getCustomListViewItem() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        Gson gson = new Gson();
        // With nothing stored, the default "" makes Gson return null, so callers get null rather
        // than an empty Geofence.
        return gson.fromJson(mPrefs.getString("CustomListViewItem", ""), Geofence.class);
    }
    public static void setCustomListViewItem(Geofence c) {
        SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        Gson gson = new Gson();
        spEditor.putString("CustomListViewItem", gson.toJson(c));
        // commit blocks until the write reaches storage and reports success, whereas the apply
        // used by the other setters writes in the background.
        spEditor.commit();
    }
    public static GeofenceGroup getCustomListViewItem2() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        Gson gson = new Gson();
        return gson.fromJson(mPrefs.getString("CustomListViewItem2", ""), GeofenceGroup.class);
    }
    public static void setCustomListViewItem2(GeofenceGroup c2) {
        SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        Gson gson = new Gson();
        spEditor.putString("CustomListViewItem2", gson.toJson(c2));
        spEditor.commit();
    }
    public static void setCustomListViewItem3(Geofence2 c3) {
        SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        Gson gson = new Gson();
        spEditor.putString("CustomListViewItem3", gson.toJson(c3));
        spEditor.commit();
    }
    public static void setShortName(String deviceId, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("shortname_" + deviceId, value);
        editor.apply();
    }
    /**
     * The key is namespaced with "shortname_" and must match setShortName. An unknown id returns
     * "".
     */
    public static String getShortName(String deviceId) {
        String value = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("shortname_" + deviceId, "");
        return "" + value;
    }
    public static int getMinAccuracy() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("MinAccuray", "50"));
    }
    public static String getShareText() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("ShareText", "Follow App - Live position tracking app for Android. Watch other users live. Now available on PlayStore.");
    }
    public static int getRouteThreshold() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("RouteSchwelle", "12"));
    }
    public static int getFindDeviceDistance() {
        // The default 99999999 still fits in an int (maximum 2147483647), so parseInt succeeds
        // when the key is unset.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("FindDeviceDistance", "99999999"));
    }
    public static void setLastLocation(LatLng latLng) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        // Stored as floats, which keep about 7 significant digits. Near latitude 47 the float step
        // is 2^-18, about 0.0000038 degrees, so a read-back can differ from the input by that
        // much.
        editor.putFloat("lat", (float) latLng.latitude);
        editor.putFloat("lng", (float) latLng.longitude);
        editor.apply();
    }
    public static LatLng getLastLocation() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        // Both coordinates default to 0, so a device that never stored a location gets LatLng(0,
        // 0) rather than null.
        double lat = settings.getFloat("lat", 0);
        double lng = settings.getFloat("lng", 0);
        return new LatLng(lat, lng);
    }
    public static String getLocationTrackingFrom() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("LocationTrackingFrom", "device");
    }
    public static String getLocationTrackingFromEmail() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("LocationTrackingFromEmail", "device@tracker.example");
    }
    public static String getAllPreferences() {
        Map<String,?> keys = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getAll();
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String,?> entry : keys.entrySet()) {
            // Writes one "key: value" line per stored entry, in the map's own iteration order,
            // which is not sorted. Values of any stored type go through toString.
            sb.append(entry.getKey() + ": " + entry.getValue().toString() + "\n");
        }
        return sb.toString();
    }

    // Location Preferences

    public static int getHighLocationInterval() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("HighLocationInterval", "1000"));
    }
    public static boolean isFastest() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("IsFastest", false);
    }
    public static int getLocationInterval() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("LocationInterval", "1000"));
    }
    public static int getLocationFastestInterval() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("LocationFastestInterval", "400"));
    }
    public static int getLocationDisplacement() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("LocationDisplacement", "0"));
    }
    public static void setGeoPreference(String value, String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        // The argument order is value then key. The "geo_" prefix matches what getGeoField reads
        // back.
        editor.putString("geo_"+ key, value);
        editor.apply();
    }

    // Map Settings
    public static void setCameraTilt(float tilt) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        // Kept as text: String.valueOf(45f) stores "45.0", which getCameraTilt parses back with
        // Float.parseFloat.
        editor.putString("CamaraTilt", String.valueOf(tilt));
        editor.apply();
    }
    public static float getCameraTilt() {
        // The default "30.0000" parses to 30.0f.
        return Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("CamaraTilt", "30.0000"));
    }
    public static int getAnimateCameraDuration() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("AnimateCamaraDurration", "2000"));
    }
    public static void setPlayAccuracy(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("PlayAccuracy", value);
        editor.apply();
    }
    public static String getPlayAccuracy() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("PlayAccuracy", "0");
    }
    public static void setPlayTime(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("PlayTime", value);
        editor.apply();
    }
    public static String getPlayTime() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("PlayTime", "0");
    }
    public static void setPlayAltitude(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("PlayAltitude", value);
        editor.apply();
    }
    public static String getPlayAltitude() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("PlayAltitude", "0");
    }
    public static void setBatteryLevel(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("BatteryLevel", value);
        editor.apply();
    }
    public static void setPlaySpeed(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("PlaySpeed", value);
        editor.apply();
    }
    public static String getPlaySpeed() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("PlaySpeed", "0");
    }
    public static void setPolylineColor(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("PolylineColor", value);
        editor.apply();
    }
    public static String getPolylineColor() {
        return "" + PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("PolylineColor", "#FFFFA500");
    }
    public static int getFinalProgress() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("FinalProgress", "57"));
    }
    public static void setMapZoomDetail(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("MapZoomDetail", value);
        editor.apply();
    }
    public static int getMapZoomDetail() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("MapZoomDetail", "15"));
    }
    public static void setDetailMapType(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString("DetailMapType", value);
        editor.apply();
    }
    public static int getDetailMapType() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("DetailMapType", "2"));
    }

    public static int getGeocodingInterval() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("GeocodingInterval", "480"));
    }

    public static Context getAppContext() {
        return appContext;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the static getters have a Context. The Application's onCreate runs
        // before any activity, service or receiver is created, so those components can use the
        // getters.
        appContext = getApplicationContext();
        GlobalClass.instance = this;
        // Runs on every start but writes only on the first, because storeFirstLaunchReferrer
        // checks for the key before writing.
        storeFirstLaunchReferrer(this);
    }
    static String getInstallerPackageName2(Context context) {
        // When no installer is recorded the call yields null, and "" + null makes this method
        // return the text "null".
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "" + installer;
    }
    static boolean isInstalledFromPlayStore(Context context) {
        // Matches only these two installer names exactly. A null installer is stopped by the null
        // check and gives false.
        List validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && validInstallers.contains(installer);
    }

    /**
     * Checks if the app was installed from an installer package name.
     *
     * @param context the context to get the information from
     * @return true if the app was installed from an installer package name
     */
    public static boolean hasInstallerPackage(Context context) {
        try {
            // Null and "" both count as no installer. Any Throwable, such as the call rejecting an
            // unknown package name, also yields false.
            return !TextUtils.isEmpty(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Throwable e) {
            return false;
        }
    }


    private static GlobalClass instance;

    // first launch referrer

    private static final String EXTRA_KEY_FIRST_LAUNCH_REFERER = "FIRST_LAUNCH_REFERER";

    private static void storeFirstLaunchReferrer(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Writes the current time in milliseconds only when the key is absent, so the first
        // launch's time is kept across later launches.
        if (!preferences.contains(EXTRA_KEY_FIRST_LAUNCH_REFERER)) {
            preferences.edit()
                    .putLong(EXTRA_KEY_FIRST_LAUNCH_REFERER, new Date().getTime())
                    .apply();
        }
    }

    public static String getFirstLaunchReferrerDateText(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // If the key was never written, the current time is used and the text shows now. The
        // result is the locale's default date format, then " - ", then the time as HH:mm:ss.SSS,
        // for example a time part such as 14:03:07.250.
        Date date = new Date(preferences.getLong(EXTRA_KEY_FIRST_LAUNCH_REFERER, new Date().getTime()));
        StringBuilder out = new StringBuilder();
        out.append(DateFormat.getDateInstance().format(date)).
                append(" - ").append(new SimpleDateFormat("HH:mm:ss.SSS")
                .format(date));

        return out.toString();
    }

    // referrer data

    private static final String EXTRA_KEY_RAW_REFERRER = "REFERRER_DATA";
    private static final String EXTRA_KEY_REFERRER_DATE = "REFERRER_DATE";

    public static String getReferrerDateText(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Returns "Undefined" when no date was saved, so the current-time default below is never
        // reached.
        if (!preferences.contains(EXTRA_KEY_REFERRER_DATE)) {
            return "Undefined";
        }
        Date date = new Date(preferences.getLong(EXTRA_KEY_REFERRER_DATE, new Date().getTime()));
        StringBuilder out = new StringBuilder();
        out.append(DateFormat.getDateInstance().format(date)).
                append(" - ").append(new SimpleDateFormat("HH:mm:ss.SSS")
                .format(date));

        return out.toString();
    }
    public static String getReferrerData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Absent data gives "Undefined", so the null default on the next line is never returned.
        if (!preferences.contains(EXTRA_KEY_RAW_REFERRER)) {
            return "Undefined";
        } else {
            return preferences.getString(EXTRA_KEY_RAW_REFERRER, null);
        }
    }
    public static void saveReferrerData(Context context, String referrerData) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The first write wins. A later call with different data is ignored, because the key
        // already exists.
        if (!preferences.contains(EXTRA_KEY_RAW_REFERRER)) {
            preferences.edit()
                    .putString(EXTRA_KEY_RAW_REFERRER, referrerData)
                    .apply();
        }
    }
    public static void saveReferrerDate(Context context, long milliSeconds) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // As in saveReferrerData, only the first date saved is kept, and later values are dropped.
        if (!preferences.contains(EXTRA_KEY_REFERRER_DATE)) {
            preferences.edit()
                    .putLong(EXTRA_KEY_REFERRER_DATE, milliSeconds)
                    .apply();
        }
    }
    public static boolean hasReferrerDate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return preferences.contains(EXTRA_KEY_REFERRER_DATE);
    }
    // URL-decodes the stored referrer twice; null when decoding leaves it unchanged
    public static String getDecodedReferrerData(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Reads with a null default instead of going through getReferrerData, so an absent
        // referrer gives null here and never "Undefined".
        String referrer = preferences.getString(EXTRA_KEY_RAW_REFERRER, null);
        if (referrer == null) return null;
        try {
            // Decoding twice undoes a referrer that was percent-encoded two times: "a%253Db"
            // becomes "a%3Db" and then "a=b", which differs from the raw text and is returned.
            // URLDecoder also turns "+" into a space, so "a+b" comes back as "a b".
            String result = URLDecoder.decode(referrer, "utf-8");
            String tmpResult;
            try {
                tmpResult = URLDecoder.decode(result, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // The second pass fails when the first result holds a stray "%". For example,
                // "a%25zz" decodes once to "a%zz", the second decode throws, and "a%zz" is
                // returned because it differs from the raw text.
                return (referrer.equals(result))? null : result;
            }
            // For example, "abc" passes through both decodes unchanged, equals the raw text, and
            // so yields null.
            return (referrer.equals(tmpResult))? null : tmpResult;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Reached when the referrer holds a "%" that starts no escape. It returns null, the
            // same as "no referrer".
            return null;
        }
    }
}
