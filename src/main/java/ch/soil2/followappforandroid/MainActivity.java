package ch.soil2.followappforandroid;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.GridView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.fabric.sdk.android.Fabric;

/**
 * The start screen: checks the installer licence, shows the other devices in a grid and starts
 * the location service and the push registration.
 */
public class MainActivity extends AppCompatActivity {

    private ArrayList<CustomGridViewItem> devices;
    private CustomGridViewAdapter adapter;

    /**
     * Reloads the grid after a permission change or a rename.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadDevices();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fabric starts first, so a default handler it sets is the one CrashHandler passes
        // exceptions on to.
        Fabric.with(this, new Crashlytics());
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        // The installer check runs on every start; ItemActivity reads the stored result.
        boolean isValid = new ValidInstallerSource(this).isValid();
        new LicenseStore(this).setValid(isValid);
        // On an invalid installer or a first start, the welcome screen replaces this one. devices
        // and adapter then stay null.
        if (!isValid || new IntroPrefs(this).isFirstTimeLaunch()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        devices = new ArrayList<CustomGridViewItem>();
        adapter = new CustomGridViewAdapter(getApplicationContext(), devices, this);
        ((GridView) findViewById(R.id.gridDevices)).setAdapter(adapter);

        // The maps and the location service check these when they start; from SDK 23 on they are
        // granted only when asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // The services start right after this, without waiting for the answer.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        // Both start on every create. A service that is already running just gets another start
        // command.
        startService(new Intent(this, LocationServicePlay.class));
        startService(new Intent(this, GCMRegistrationIntentService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This guard covers the early finish in onCreate, which leaves devices and adapter null.
        if (isFinishing()) {
            return;
        }
        // One receiver listens to both actions, so the single unregister in onPause removes it
        // from both.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(SendPermission.BROADCAST_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(CustomGridViewAdapter.BROADCAST_ACTION));
        loadDevices();
    }

    @Override
    protected void onPause() {
        // This unregister pairs with the registration in onResume, so no reload arrives while
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onPause();
    }

    private void loadDevices() {
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("androidId", "" + new DeviceId(this).getAndroidId()));
        // Every call starts a new task. If replies come back out of order, the last one to finish
        // fills the grid.
        new DeviceListTask().execute(postParameters);
    }

    /**
     * Asks the server for the devices this one can see and refills the grid with them; a failed
     * request leaves the grid as it was.
     */
    private class DeviceListTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object... params) {
            // params[0] must be the ArrayList<NameValuePair> built in loadDevices.
            ArrayList<NameValuePair> postParameters = (ArrayList<NameValuePair>) params[0];
            postParameters.add(new BasicNameValuePair("isStoreVersion", "" + GlobalClass.hasInstallerPackage(GlobalClass.getAppContext())));
            postParameters.add(new BasicNameValuePair("verifyInstallerId", "" + GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
            postParameters.add(new BasicNameValuePair("installerSource", "" + GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));
            try {
                return CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/followapp/apt_devicelist.api", postParameters);
            } catch (Exception e) {
                Log.d("DeviceListTask", "" + e.getMessage());
                // "{}" has no "success", so onPostExecute throws, catches it and leaves the grid
                // as it was.
                return "{}";
            }
        }

        @Override
        protected void onPostExecute(String jsonData) {
            try {
                JSONObject parentObject = new JSONObject(jsonData);
                // A "1" with an empty data array empties the grid.
                if (parentObject.getString("success").equals("1")) {
                    JSONArray data = parentObject.getJSONArray("data");
                    ArrayList<CustomGridViewItem> items = new ArrayList<CustomGridViewItem>();
                    for (int i = 0; i < data.length(); i++) {
                        // A missing key in any entry ends parsing before the grid is touched, so a
                        // partial list is never shown.
                        JSONObject device = data.getJSONObject(i);
                        CustomGridViewItem item = new CustomGridViewItem();
                        item.setStrAndroidId(device.getString("strAndroidId"));
                        item.setAliasname(device.getString("aliasname"));
                        item.setTows(device.getString("tows"));
                        item.setLat(device.getString("lat"));
                        item.setLng(device.getString("lng"));
                        item.setTimelaps(device.getString("timelaps"));
                        item.setElevation(device.getInt("elevation"));
                        item.setElevation2display(device.getString("elevation2display"));
                        item.setDistance2find(device.getInt("distance2find"));
                        item.setTimevor(device.getInt("timevor"));
                        // The key is spelled "altiude" as the server sends it; the names here must
                        // match the reply.
                        item.setAltiude(device.getString("altiude"));
                        item.setSpeed(device.getString("speed"));
                        item.setIsconnected(device.getString("isconnected"));
                        item.setTrackingStatus(device.getString("trackingStatus"));
                        item.setDiferenz(device.getInt("diferenz"));
                        item.setCountgeofence(device.getString("countgeofence"));
                        items.add(item);
                    }
                    // The adapter keeps this same list instance, so it is refilled in place.
                    devices.clear();
                    devices.addAll(items);
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                Log.d("DeviceListTask", "" + e.getMessage());
            }
        }
    }
}
