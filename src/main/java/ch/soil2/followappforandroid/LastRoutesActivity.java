package ch.soil2.followappforandroid;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastRoutesActivity extends android.support.v7.app.AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    static {
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private String androidId = "";
    private int days = 0;
    private TextView nameView;
    private TextView addressView;
    private ListView listView;
    private ImageView iconView;
    private ArrayList<GeofenceGroup> routes;
    private CustomListAdapter2 adapter;
    private SwipeRefreshLayout swipeRefresh;
    private FirebaseAnalytics analytics;
    private Button changeNameButton;
    private Button showHistoryButton;
    private Button closeButton;
    private String olderDays = "";

    /**
     * Reaches into the popup's private "mPopup" field by reflection and calls
     * setForceShowIcon(true) on it, so menu icons show next to the item text. Any failure, such as
     * the field being renamed or absent, is caught and only printed, and the menu then shows
     * without icons.
     */
    public static void forceMenuIcons(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();

            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", Boolean.TYPE);
                    setForceIcons.invoke(menuPopupHelper, true);

                    // Stops at the first field whose name matches, so setForceShowIcon is invoked
                    // at most once.
                    break;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the overflow menu anchored to v. Every handled item returns true to consume the
     * click, and unknown ids return false.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.btn_showhistory:
                        // Passes the current androidId on, so the opened screen works on the same
                        // user's data.
                        Intent intent = new Intent(LastRoutesActivity.this, TopLocationActivity.class);
                        intent.putExtra("androidId", androidId);
                        LastRoutesActivity.this.startActivity(intent);
                        LastRoutesActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return true;
                    case R.id.btn_refresh:
                        refreshRoutes();
                        return true;
                    case R.id.btn_close:
                        finish();
                        return true;
                    case R.id.btn_showgeofence:
                        Intent intent2 = new Intent(LastRoutesActivity.this, GeofenceActivity.class);
                        intent2.putExtra("androidId", androidId);
                        LastRoutesActivity.this.startActivity(intent2);
                        LastRoutesActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return true;
                    default:
                        return false;
                }
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.lastroutes_menu, popup.getMenu());
        // Must run after inflate and before show, so the helper already holds the menu items when
        // icons are forced.
        forceMenuIcons(popup);
        popup.show();
    }

    /**
     * Sets up the list, its header, the buttons and the window styling. It loads routes only when
     * the launching intent carries an "androidId" extra; without that extra the list stays empty
     * until the user pulls to refresh.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        this.analytics = FirebaseAnalytics.getInstance(this);
        FirebaseApp.initializeApp(this);



        this.setContentView(R.layout.activity_lastroutes);
        // The adapter is given this same list instance, and showRoutes later refills it in place,
        // so this list must never be replaced by another instance.
        this.routes = new ArrayList();
        this.adapter = new CustomListAdapter2(this.getApplicationContext(), this.routes);

        this.listView = (ListView) this.findViewById(R.id.list_holder);//"list_holder" is the name of your list id form the XML file
        this.listView.setAdapter(this.adapter);

        this.swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh_layout2);
        closeButton = (Button) this.findViewById(R.id.btnClose);
        closeButton .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                finish();
                                            }
                                        }
        );

        changeNameButton = (Button) this.findViewById(R.id.btnChangeName);
        showHistoryButton = (Button) this.findViewById(R.id.btnShowLocationHistory);
        changeNameButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    showPopup(view);
                                                }
                                            }
        );

        showHistoryButton.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     Intent intent = new Intent(LastRoutesActivity.this,TopLocationActivity.class);
                                                     intent.putExtra("androidId", androidId);
                                                     LastRoutesActivity.this.startActivity(intent);
                                                     LastRoutesActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                                 }
                                             }
        );


        this.nameView = (TextView) this.findViewById(R.id.txtName);
        this.addressView = (TextView) this.findViewById(R.id.txtgAdress);
        this.iconView = (ImageView) this.findViewById(R.id.imageViewIcon);
        View headerView;


        headerView = this.getLayoutInflater().inflate(R.layout.last_route_header, this.listView, false);
        // Above API 19 the header scrolls as the first list row. On older versions it is not
        // added, and the refresh layout's params, with a 72px top margin, are applied to the list
        // instead.
        if   (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            this.listView.addHeaderView(headerView);
        }
        else {
            ViewGroup.MarginLayoutParams lpf=(ViewGroup.MarginLayoutParams) swipeRefresh.getLayoutParams();
            lpf.setMargins(0, 72, 0, 0);
            this.listView.setLayoutParams(lpf);
        }
        listView.setSelectionAfterHeaderView();



        // Setup the exception handler for the GUI.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installs CrashHandler only when it is not already the default handler, so recreating the
        // activity does not wrap it a second time.
        if (!(currentHandler instanceof CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // Setup the StrictMode policies (if supported).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            StrictMode.setThreadPolicy
                    (new StrictMode.ThreadPolicy.Builder().permitAll().build());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }



        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        this.swipeRefresh.setOnRefreshListener(this);
        // Sets the spinner to scale, with a start offset of 80 and an end offset of 140.
        this.swipeRefresh.setProgressViewOffset(true, 80, 140);
        Intent intent = this.getIntent();
        if (intent != null && intent.hasExtra("androidId")) {
            this.androidId = intent.getStringExtra("androidId");

             // The name shown prefers the stored short name, then a fixed label for one specific
             // id, and otherwise the raw id.
             if (this.nameView != null && !this.nameView.equals("null")) {
                 if (GlobalClass.getShortName("" + this.androidId).length() > 0) {
                    this.nameView.setText(GlobalClass.getShortName("" + this.androidId));
                 } else {
                     if (this.androidId.equals("1946a237539bhu11")) {
                         this.nameView.setText("Demo User");
                     } else {
                         this.nameView.setText(""+this.androidId);
                     }

                 }
                this.nameView.setVisibility(View.VISIBLE);
            } else {
                 this.nameView.setVisibility(View.GONE);
             }

            this.addressView.setText("Trackings of the last 14 days\nwait..");
            // Posting to the refresh layout delays the spinner and the first load until the view
            // is attached. Calling setRefreshing directly in onCreate may not show the spinner.
            this.swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    LastRoutesActivity.this.swipeRefresh.setRefreshing(true);
                    LastRoutesActivity.this.refreshRoutes();
                }
            });


        }

    }

    /**
     * Sends this device's id along with userId, the profile being viewed, to the
     * "showroutehistory" action. The request runs on RouteLoadTask's background thread.
     */
    private void loadRoutes(String userId, Context context, SwipeRefreshLayout swipeRefresh) {
        DeviceId androidIdProvider = new DeviceId(GlobalClass.getAppContext()) ;
        String yourAndroidId=androidIdProvider.getAndroidId();

        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("androidId", yourAndroidId));
        params.add(new BasicNameValuePair("androidIdOther", userId));
        params.add(new BasicNameValuePair("action", "showroutehistory"));

        (new LastRoutesActivity.RouteLoadTask(context, swipeRefresh)).execute(new ArrayList[]{params});
    }

    /**
     * The second putString overwrites "value", so the event carries only the day count. days is
     * raised to at least 10 before the request, so the first log reports 0 and later ones report
     * 10.
     */
    private void refreshRoutes() {
        Bundle params = new Bundle();
        params.putString("value", "fetchListRoutes");
        params.putString("value", String.valueOf(this.days));
        this.analytics.logEvent("TopLocationActivity", params);
        this.swipeRefresh.setRefreshing(true);
        if (10 >= this.days ) {
            days = 10;
        }
        this.loadRoutes(this.androidId, this.getApplicationContext(), this.swipeRefresh);
    }

    @Override
    public void onRefresh() {
        this.refreshRoutes();
    }

    /**
     * Returns to MainActivity without calling super, so this activity is not finished.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity forward instead of
     * creating a new one.
     */
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(intent);
    }


    /**
     * Fetches and parses routes off the UI thread, then fills the outer activity's list and views
     * in onPostExecute.
     */
    class RouteLoadTask extends AsyncTask {
        private ArrayList<GeofenceGroup> routeList;
        SwipeRefreshLayout refreshLayout;
        private String profilePicUrl = "";
        private Context context = null;

        public RouteLoadTask(Context ctx, SwipeRefreshLayout refresh) {
            this.refreshLayout = refresh;
            this.context = ctx;
            this.routeList = new ArrayList();
        }

        protected Object doInBackground(Object[] args) {
            return this.parseRoutes(args);
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Object result) {
            this.showRoutes((ArrayList)result);
        }

        /**
         * args[0] is the params list built in loadRoutes; the installer fields are appended to it
         * before sending. Any JSONException ends parsing, and the routes parsed up to that point
         * are still returned. If the request fails, the "{}" fallback has no "success" key, which
         * throws at once and leaves the list empty.
         */
        protected ArrayList<GeofenceGroup> parseRoutes(Object[] args) {
            ArrayList params = (ArrayList)args[0];


            boolean installerOk = GlobalClass.hasInstallerPackage(GlobalClass.getAppContext());
            params.add(new BasicNameValuePair("isStoreVersion", "" + installerOk));
            boolean installerOk2 = GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext());
            params.add(new BasicNameValuePair("verifyInstallerId", "" + installerOk2));
            String installerId = GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext());
            params.add(new BasicNameValuePair("installerSource", "" + installerId));

            String response = this.requestRoutes(params);

            try {
                JSONObject json = new JSONObject(response);
                String success = json.getString("success");
                this.profilePicUrl = json.getString("profilepic");
                Log.d("mprofilepic", "ddd" + this.profilePicUrl);
                // Read before the success check, so the header's day count still updates when
                // success is not "1".
                olderDays = "" + json.getString("olderdays");


                if (success.equals("1")) {
                    JSONArray routesJson = json.getJSONArray("routes");

                    for(int i = 0; i < routesJson.length(); ++i) {
                        JSONObject routeJson = routesJson.getJSONObject(i);
                        int count = routeJson.getInt("count");
                        String timelaps = routeJson.getString("timelaps");
                        int distance = routeJson.getInt("distance");
                        String device = "" + routeJson.getString("device") ;
                        String imagePath = "" + routeJson.getString("imagepath");
                        String cityInfo = "" + routeJson.getString("city_info");
                        GeofenceGroup route= new GeofenceGroup();
                        route.setCount(count);
                        route.setDevice(device);
                        route.setDistance(distance);
                        route.setImagePath(imagePath);
                        route.setTimelaps(timelaps);
                        route.setCityInfo(cityInfo);
                        route.setProfilePic(this.profilePicUrl);

                        ArrayList<RoutePoint> locations = new ArrayList<>();
                        JSONArray locationsJson = routeJson.getJSONArray("locations");

                        for(int j = 0; j < locationsJson.length(); ++j) {
                            JSONObject locationJson = locationsJson.getJSONObject(j);
                            double lat = locationJson.getDouble("lat");
                            double lng = locationJson.getDouble("lng");
                            String locationTimelaps = locationJson.getString("timelaps");
                            // Elevation is read as an int and stored as text, for example 412
                            // becomes "412". steps is read here but never set on the point.
                            String elevation = "" + locationJson.getInt("elevation");
                            String speed = "" + locationJson.getString("speed");
                            String speedKmh = "" + locationJson.getString("speed_kmh");
                            String speedMph = "" + locationJson.getString("speed_mph");
                            String bearing = "" + locationJson.getString("bearing");
                            String accuracy = "" + locationJson.getString("accuracy");
                            int steps = locationJson.getInt("steps");
                            RoutePoint routePoint =  new RoutePoint();
                            routePoint.setLatitude(lat);
                            routePoint.setLongitude(lng);
                            routePoint.setTimelaps(locationTimelaps);
                            routePoint.setElevation(elevation);
                            routePoint.setSpeed(speed);
                            routePoint.setSpeedKmh(speedKmh);
                            routePoint.setSpeedMph(speedMph);
                            routePoint.setAccuracy(accuracy);
                            routePoint.setBearing(bearing);
                            locations.add(routePoint);
                        }

                        route.setLocations(locations);

                        this.routeList.add(route);
                    }
                }
            } catch (JSONException e) {
                Log.d("JSONException2", e.getMessage());
            }

            return this.routeList;
        }

        /**
         * A profile URL shorter than 4 characters counts as missing, and a tinted check icon is
         * shown instead. Otherwise the image loads with the same icon as placeholder and error
         * image, and the error callback onError() also re-applies the tint.
         */
        protected void showRoutes(ArrayList<GeofenceGroup> routeList) {
            if (profilePicUrl.length()<4 ) {


                if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iconView.setBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.iconStatusYes)));
                }

                iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp);
            } else {
                com.squareup.picasso.RequestCreator request;
                if  (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    request = com.squareup.picasso.Picasso.with(this.context).load(profilePicUrl).placeholder(R.mipmap.ic_check_circle_white_48dp).error(R.mipmap.ic_check_circle_white_48dp).transform(new CircleTransform()).fit() ;
                    request.into(iconView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onError() {


                            if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                iconView.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusYes)));
                            }

                            iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                        }
                    });
                } else {
                    // On API 19 and older the download is resized to the check icon's intrinsic
                    // size instead of using the fit-to-view call used above.
                    Drawable d = this.context.getResources().getDrawable(R.mipmap.ic_check_circle_white_48dp);
                    int height = d.getIntrinsicHeight();
                    int width = d.getIntrinsicWidth();
                    request = com.squareup.picasso.Picasso.with(this.context).load(profilePicUrl).error(R.mipmap.ic_check_circle_white_48dp).resize(width, height).transform(new CircleTransform()) ;
                    request.into(iconView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onError() {
                            if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                iconView.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusYes)));
                            }
                            iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                        }
                    });
                }
            }

            // Clear and refill in place, because the adapter holds this exact list; then notify
            // once the list is complete.
            routes.clear();
            addressView.setText("Trackings of the last " + olderDays + " days\n" + routeList.size() + " routes");


            // Image URLs are keyed by position, so index i must match the route's row after
            // addAll.
            for(int i = 0; i < routeList.size(); ++i) {
                adapter.setImages(i, CustomHttpClient.resolveUrl(routeList.get(i).getUrl()));
            }

            routes.addAll(routeList);
            adapter.notifyDataSetChanged();

            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }







        /**
         * Requests the resource JSON from the server.
         *
         * @param load The client request params that will be sent to the server.
         * @return The JSON response from the requested page, or "{}" on failure.
         */
        public String requestRoutes(final ArrayList<NameValuePair> load) {
            // Any exception, including a network failure, is logged and turned into "{}". Callers
            // therefore always receive parsable JSON.
            try {
                return CustomHttpClient.executeHttpPost("https://api.tracking.example/apps/routes.api", load);


            } catch (Exception e) {
                Log.d("SendInfoRequest", String.valueOf(e.getMessage()));

            }
            return "{}";
        }

    }

}
