package ch.soil2.followappforandroid;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the in/out history of one geofence, opened by the "details" action of
 * GeofenceListAdapter. A row opens ItemActivity on that place through HistoryListAdapter.
 */
public class GeofenceItemActivity extends AppCompatActivity {

    private String targetAndroidId = "";
    private String triggerId = "";
    private String address = "";
    private TextView addressView;
    private ArrayList<GeofenceHistoryEntry> entries;
    private HistoryListAdapter adapter;

    /**
     * Loads only when the intent carries the geofence id as "triggerid".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check keeps each new screen from chaining another CrashHandler behind the one
        // already set.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        setContentView(R.layout.activity_geofence_item);

        // The adapter holds this list instance; onPostExecute refills it in place.
        entries = new ArrayList<GeofenceHistoryEntry>();
        adapter = new HistoryListAdapter(this, entries);
        ((ListView) findViewById(R.id.list_holder)).setAdapter(adapter);

        TextView nameView = (TextView) findViewById(R.id.txtName);
        addressView = (TextView) findViewById(R.id.txtgAdress);
        ((Button) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        // Without "triggerid" nothing is loaded. The list stays empty, and the name and address
        // keep their layout text.
        if (intent != null && intent.hasExtra("triggerid")) {
            // A missing id or address becomes the text "null". triggerId is kept as it came, and a
            // null one is posted as "null".
            targetAndroidId = "" + intent.getStringExtra("targetAndroidId");
            triggerId = intent.getStringExtra("triggerid");
            address = "" + intent.getStringExtra("adress");
            // The stored short name is shown when there is one, otherwise the raw id.
            nameView.setText(GlobalClass.getShortName(targetAndroidId).length() > 0 ? GlobalClass.getShortName(targetAndroidId) : targetAndroidId);
            // A missing "radius" shows as "null meters". The whole line is replaced once the
            // history has loaded.
            addressView.setText(address + "\n" + intent.getStringExtra("radius") + " meters, wait..");

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("androidId", new DeviceId(this).getAndroidId()));
            params.add(new BasicNameValuePair("targetAndroidId", targetAndroidId));
            params.add(new BasicNameValuePair("triggerid", triggerId));
            new HistoryLoadTask().execute(params);
        }
    }

    /**
     * Posts and parses off the UI thread, then fills the list in onPostExecute.
     */
    class HistoryLoadTask extends AsyncTask<ArrayList<NameValuePair>, Void, ArrayList<GeofenceHistoryEntry>> {

        /**
         * A failed request gives "{}", which has no "success" key, so the list comes back empty.
         * A malformed entry ends parsing; the entries before it are kept.
         */
        @Override
        protected ArrayList<GeofenceHistoryEntry> doInBackground(ArrayList<NameValuePair>... args) {
            ArrayList<NameValuePair> params = args[0];
            // The installer fields are added to the same list passed to execute, so a list must
            // not be reused for a second task.
            params.add(new BasicNameValuePair("isStoreVersion", "" + GlobalClass.hasInstallerPackage(GlobalClass.getAppContext())));
            params.add(new BasicNameValuePair("verifyInstallerId", "" + GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
            params.add(new BasicNameValuePair("installerSource", "" + GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));

            String response = "{}";
            try {
                // A failed request is only logged, and "{}" stays as the response.
                response = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/followapp/apt_geofencehistory.api", params);
            } catch (Exception e) {
                Log.d("GeofenceItemActivity", String.valueOf(e.getMessage()));
            }

            ArrayList<GeofenceHistoryEntry> result = new ArrayList<GeofenceHistoryEntry>();
            try {
                JSONObject json = new JSONObject(response);
                // Any value but "1" gives an empty list without an error.
                if (json.getString("success").equals("1")) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); ++i) {
                        JSONObject item = data.getJSONObject(i);
                        GeofenceHistoryEntry entry = new GeofenceHistoryEntry();
                        entry.setInFlag(item.getInt("inFlag"));
                        entry.setOutFlag(item.getInt("outFlag"));
                        entry.setAndroidId("" + item.getString("androidId"));
                        entry.setLatitude("" + item.getString("latitude"));
                        entry.setLongitude("" + item.getString("longitude"));
                        entry.setCity("" + item.getString("city"));
                        entry.setDate("" + item.getString("date"));
                        entry.setDistance("" + item.getString("distance"));
                        result.add(entry);
                    }
                }
            } catch (JSONException e) {
                Log.d("GeofenceItemActivity", String.valueOf(e.getMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<GeofenceHistoryEntry> result) {
            // onPostExecute runs on the UI thread, so the list the adapter holds changes only
            // there.
            entries.clear();
            entries.addAll(result);
            adapter.notifyDataSetChanged();
            // The radius and "wait.." are replaced by the count; three events give the address and
            // then "3 events".
            addressView.setText(address + "\n" + result.size() + " events");
        }
    }
}
