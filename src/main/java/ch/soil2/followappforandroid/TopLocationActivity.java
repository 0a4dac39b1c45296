package ch.soil2.followappforandroid;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the places a device was at most often. A row opens TopLocationActivityItem through
 * CustomListAdapter.
 */
public class TopLocationActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays empty unless the intent supplies an id.
     */
    private String androidId = "";
    private TextView nameView;
    private TextView addressView;
    private ImageView iconView;
    private ArrayList<Geofence> locations;
    private CustomListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * The menu offers the device's routes and geofences, a refresh and close.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the item as handled; unknown ids return false.
                switch (item.getItemId()) {
                    case R.id.btn_showhistory_routes:
                        openScreen(LastRoutesActivity.class);
                        return true;
                    case R.id.btn_showgeofence:
                        openScreen(GeofenceActivity.class);
                        return true;
                    case R.id.btn_refresh:
                        refreshLocations();
                        return true;
                    case R.id.btn_close:
                        finish();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.getMenuInflater().inflate(R.menu.toplocation_menu, popup.getMenu());
        popup.show();
    }

    /**
     * Opens another screen on the same device.
     */
    private void openScreen(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("androidId", androidId);
        startActivity(intent);
        // The transition override must come after startActivity to apply to it.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Loads only when the intent carries an "androidId" extra, like LastRoutesActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check keeps one handler across screens: opening another screen leaves the installed
        // one in place.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        setContentView(R.layout.activity_top_location);

        // The adapter holds this list instance; showLocations refills it in place.
        locations = new ArrayList<Geofence>();
        adapter = new CustomListAdapter(this, locations);
        ListView listView = (ListView) findViewById(R.id.list_holder);
        // The header row keeps the first location clear of the panel laid over the list.
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.last_route_header, listView, false));
        listView.setAdapter(adapter);

        nameView = (TextView) findViewById(R.id.txtName);
        addressView = (TextView) findViewById(R.id.txtgAdress);
        iconView = (ImageView) findViewById(R.id.imageViewIcon);
        ((Button) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((Button) findViewById(R.id.btnChangeName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view);
            }
        });
        ((Button) findViewById(R.id.btnShowRouteHistory)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(LastRoutesActivity.class);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setProgressViewOffset(true, 80, 140);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("androidId")) {
            androidId = intent.getStringExtra("androidId");
            // The stored short name is shown when there is one, otherwise the raw id.
            nameView.setText(GlobalClass.getShortName("" + androidId).length() > 0 ? GlobalClass.getShortName("" + androidId) : "" + androidId);
            addressView.setText("Top locations\nwait..");
            // Posted so the spinner shows once the refresh layout is attached.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    refreshLocations();
                }
            });
        }
    }

    /**
     * Asks for the top locations of the device on screen, sent as androidIdOther; androidId is
     * this device.
     */
    private void refreshLocations() {
        swipeRefresh.setRefreshing(true);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("androidId", new DeviceId(this).getAndroidId()));
        params.add(new BasicNameValuePair("androidIdOther", androidId));
        // Each refresh starts its own task; tasks that overlap each refill the list, and the last
        // to finish wins.
        new LocationLoadTask().execute(params);
    }

    @Override
    public void onRefresh() {
        refreshLocations();
    }

    /**
     * Brings an existing MainActivity to the front instead of finishing this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating another;
        // this screen is not finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Posts and parses off the UI thread, then fills the list in onPostExecute.
     */
    class LocationLoadTask extends AsyncTask<ArrayList<NameValuePair>, Void, ArrayList<Geofence>> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs them in that order.
         */
        private String profilePicUrl = "";

        /**
         * A failed request gives "{}", which has no "success" key, so the list comes back empty.
         * A malformed entry ends parsing; the entries before it are kept.
         */
        @Override
        protected ArrayList<Geofence> doInBackground(ArrayList<NameValuePair>... args) {
            ArrayList<NameValuePair> params = args[0];
            // These three fields are added to the list the caller passed in.
            params.add(new BasicNameValuePair("isStoreVersion", "" + GlobalClass.hasInstallerPackage(GlobalClass.getAppContext())));
            params.add(new BasicNameValuePair("verifyInstallerId", "" + GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
            params.add(new BasicNameValuePair("installerSource", "" + GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));

            String response = "{}";
            try {
                response = CustomHttpClient.executeHttpPost("https://sec.vendor.example/api/apps/followapp/apt_toplocations.api", params);
            } catch (Exception e) {
                Log.d("TopLocationActivity", String.valueOf(e.getMessage()));
            }

            ArrayList<Geofence> result = new ArrayList<Geofence>();
            try {
                JSONObject json = new JSONObject(response);
                // getString throws on a missing key; that ends parsing with an empty list.
                String success = json.getString("success");
                // The picture is read before success is checked, so a reply without "profilepic"
                // gives an empty list and leaves the url empty.
                profilePicUrl = "" + json.getString("profilepic");
                // Any other success value gives an empty list, but the picture read above is still
                // shown.
                if (success.equals("1")) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); ++i) {
                        JSONObject entry = data.getJSONObject(i);
                        Geofence location = new Geofence();
                        location.setLatitude(entry.getDouble("lat"));
                        location.setLongitude(entry.getDouble("lng"));
                        location.setAddress("" + entry.getString("address"));
                        location.setPostcode("" + entry.getString("postcode"));
                        location.setCity("" + entry.getString("city"));
                        location.setCountry("" + entry.getString("country"));
                        location.setDate("" + entry.getString("date"));
                        // A non-numeric count throws here and ends parsing at this entry.
                        location.setCount(entry.getInt("count"));
                        location.setAndroidId("" + entry.getString("androidId"));
                        // TopLocationActivityItem shows the timestamp as the device's picture.
                        location.setTimestamp(profilePicUrl);
                        result.add(location);
                    }
                }
            } catch (JSONException e) {
                Log.d("TopLocationActivity", String.valueOf(e.getMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Geofence> result) {
            // The icon is set even for an empty result; an empty url shows the default icon.
            showIcon(profilePicUrl);
            locations.clear();
            locations.addAll(result);
            adapter.notifyDataSetChanged();
            // The count is the number of places parsed, so it reads 0 after any failure.
            addressView.setText("Top locations\n" + result.size() + " places");
            // Reached on every outcome, because doInBackground catches its own errors.
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * A picture url shorter than 4 characters counts as missing; the tinted check icon is shown
     * then, and also when the picture fails to load.
     */
    private void showIcon(String url) {
        if (url.length() < 4) {
            showDefaultIcon();
        } else {
            Picasso.with(this).load(url).placeholder(R.mipmap.ic_check_circle_white_48dp).error(R.mipmap.ic_check_circle_white_48dp)
                    .transform(new CircleTransform()).fit().into(iconView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    // The error image is already set by Picasso; this also adds the tint.
                    showDefaultIcon();
                }
            });
        }
    }

    private void showDefaultIcon() {
        // The background tint list exists only from Lollipop; older versions get the image alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.iconStatusYes)));
        }
        iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp);
    }
}
