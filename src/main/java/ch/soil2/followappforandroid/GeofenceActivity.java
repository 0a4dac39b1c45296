/*
 * Shows the geofences set up for one target device, whose id arrives as the "androidId" extra, in
 * a pull-to-refresh list with a header that shows the target's name, a geofence count and an icon.
 * A load starts from onCreate, a swipe, the popup menu's refresh item or a reset broadcast, and
 * each load goes reloadGeofences, then fetchHistory, then GeofenceLoadTask. The task sends the
 * request on a worker thread and parses the JSON reply on the UI thread into the geofences list,
 * which the adapter also holds. A local broadcast receiver, registered in onResume and removed in
 * onPause, edits, removes or reloads entries in that same list.
 */
package ch.soil2.followappforandroid;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceActivity  extends android.support.v7.app.AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ListView listView;
    private Button closeButton,routeHistoryButton,changeNameButton;
    /**
     * Stays empty unless the starting intent carries "androidId"; with no id onCreate never starts
     * a load, so the list stays empty.
     */
    private String targetId="";
    private SwipeRefreshLayout refreshLayout;
    /**
     * The one list shared by the adapter, the load task and the broadcast receiver; it is cleared
     * and refilled in place, so the adapter only needs notifyDataSetChanged after each change.
     */
    private ArrayList<Geofence2> geofences;
    private TextView nameView,addressView;
    private FirebaseAnalytics analytics;
    private ImageView iconView;
    private int requestLimit=0;
    private GeofenceListAdapter adapter;
	/**
	 * Uses reflection to find the field named "mPopup" among the popup's own declared fields, then
	 * calls setForceShowIcon(true) on the object it holds so menu items show their icons. Any
	 * failure is caught and printed, the loop moves on, and the menu then shows without icons.
	 */
	public static void forceShowPopupIcons(PopupMenu popup) {
	    Field[] fields = popup.getClass().getDeclaredFields();
	    for (Field field : fields) {
	        if ("mPopup".equals(field.getName())) {
	            field.setAccessible(true);
	            Object menuPopupHelper = null;
	            Class<?> classPopupHelper = null;
	            try {
	                menuPopupHelper = field.get(popup);
	                classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
	                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
	                setForceIcons.invoke(menuPopupHelper, true);
	                // Stops at the first field for which the call worked.
	                break;
	            } catch (Throwable e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}    
    /**
     * Sends three parameters: this device's id, the target's id and the action "showhistory". The
     * load task then appends three installer fields in place, so six pairs go out in all.
     */
    private void fetchHistory(String targetID, Context context, SwipeRefreshLayout refreshLayout){
        // building Parameters
    	DeviceId device = new DeviceId(GlobalClass.getAppContext());
    	String androidIdS=device.getAndroidId();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
         params.add(new BasicNameValuePair("androidId", androidIdS));
        params.add(new BasicNameValuePair("targetAndroidId", targetID));
         params.add(new BasicNameValuePair("action", "showhistory"));
         
        // The cast holds because params was created as an ArrayList, and the task needs that type
        // because buildRequest casts params[0] back to it.
        new GeofenceLoadTask(context,refreshLayout).execute((ArrayList<NameValuePair>) params);

    }	
	/**
	 * Shared entry point for every reload; it logs an analytics event, turns on the spinner and
	 * starts a new background load, and parseResponse later turns the spinner off.
	 */
	private void reloadGeofences(){

        Bundle eventContent = new Bundle();
        eventContent.putString("value", "fetchListGeofences");
        analytics.logEvent("GeofenceActivity", eventContent);		
    	refreshLayout.setRefreshing(true);

        // Raises requestLimit to at least 10: 0 becomes 10, and 15 stays 15.
        if(10>requestLimit ){
            requestLimit=10;
        }
        fetchHistory(targetId, getApplicationContext(),refreshLayout);

    }
	@Override
	public void onRefresh() {

		reloadGeofences();
	}
    @Override
    public void onBackPressed() {
        // Back does not call super, so this activity is not finished; REORDER_TO_FRONT brings an
        // existing MainActivity in the task to the front instead of stacking a new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);              

     }     	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
    	Fabric.with(this, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseApp.initializeApp(GeofenceActivity.this);
        setContentView(R.layout.activity_geofence);

        geofences = new ArrayList<>();

        // The adapter gets the same list object that the task fills later, so it starts empty and
        // the adapter shows later changes without being rebuilt.
        adapter =new GeofenceListAdapter(getApplicationContext(), this, geofences);
        listView = (ListView)findViewById(R.id.list_holder);
        listView.setAdapter(adapter);       
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        closeButton = (Button) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    finish();
               
            }
        });  
        changeNameButton = (Button) findViewById(R.id.btnChangeName);
        routeHistoryButton = (Button) findViewById(R.id.btnShowRouteHistory);       
        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Creating the instance of PopupMenu
            	showPopup(view);       
            	}
        });
        routeHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
          
                    Intent showturn = new Intent(GeofenceActivity.this, LastRoutesActivity.class);                    
        			showturn.putExtra("androidId", targetId);
                    startActivity(showturn);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);                   
            	}
        });          
        nameView = (TextView) findViewById(R.id.txtName);
        addressView = (TextView) findViewById(R.id.txtgAdress);
        iconView = (ImageView) findViewById(R.id.imageViewIcon);  
        View headerView = this.getLayoutInflater().inflate(R.layout.last_route_header, listView, false);


        // On API 20 and above the header scrolls with the list. On older versions it is not added,
        // and the list is pushed down by a fixed top margin of 72 pixels instead.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            listView.addHeaderView(headerView);
        } else {
            // Reuses the refresh layout's own margin parameters object for the list, so both views
            // point at the same object.
            android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) refreshLayout.getLayoutParams();
            mlp.setMargins(0, 72, 0, 0);
            listView.setLayoutParams(mlp);
        }
        
        listView.setSelectionAfterHeaderView();        
        // Als Erstes wird der default Exception Handler durch den eigenen ersetzt.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Lifts all StrictMode thread-policy checks for this thread on API 10 and above.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }	        
        ActionBar actionBar = getActionBar();
        if(actionBar!=null){
        actionBar.hide();
        }
        // Status-bar colouring needs API 21. The translucent flag has to be cleared and the
        // bar-background flag set before setStatusBarColor takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }        
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);

        refreshLayout.setOnRefreshListener(this);

        // Scales the spinner and moves it from 80 to 140 pixels so it shows below the header
        // instead of behind it.
        refreshLayout.setProgressViewOffset(true, 80,140);
        
        
     	Intent in = getIntent();
    	if (in!=null){
    		if (in.hasExtra("androidId")){
    			targetId = in.getStringExtra("androidId");

            	if (nameView!=null && !nameView.equals("null")){
	                // Falls back to the raw id when the short-name lookup returns an empty string;
	                // for example, an id with no saved short name is shown as the id itself.
	                if (!(GlobalClass.getShortName("" +targetId).length()>0)) {
	                	nameView.setText("" +targetId);
	                } else {
	                	nameView.setText(GlobalClass.getShortName("" +targetId));   
            		
                   }
            	nameView.setVisibility(View.VISIBLE);
            	} else {
            		nameView.setVisibility(View.GONE);
            	}
            	addressView.setText("List of geofences\nwait..");
                // Posting the call defers the first load until the refresh layout is attached, so
                // setRefreshing(true) shows the spinner.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {

                        refreshLayout.setRefreshing(true);
                        reloadGeofences();

                    }
                });            	
    		}
    	
    	}        
    }	
    @Override
    public void onPause() {
        super.onPause();

      // Unregistering removes all three filters registered in onResume, so no broadcast edits the
      // list while the activity is paused.
      LocalBroadcastManager.getInstance(this ).unregisterReceiver(  refreshReceiver );
    }
    @Override
    protected void onResume() {
        super.onResume();
        // One receiver is registered under three filters, and onReceive tells them apart by the
        // intent action.
        LocalBroadcastManager.getInstance(this ).registerReceiver(refreshReceiver, new IntentFilter( "ch.soil2.followappforandroid.RemoveGeofence" ) );
        LocalBroadcastManager.getInstance(this ).registerReceiver(refreshReceiver, new IntentFilter( "ch.soil2.followappforandroid.ResetGeofence" ) );
        LocalBroadcastManager.getInstance(this ).registerReceiver(refreshReceiver, new IntentFilter( "ch.soil2.followappforandroid.EditMessageDialog" ) );          
        
    }       

    /**
     * Builds the popup from the geofence_menu resource. Handled items return true, and any other
     * item returns false so the menu falls back to default handling.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
    				case R.id.btn_showhistory_location:
                    {
                        Intent showturn = new Intent(GeofenceActivity.this, TopLocationActivity.class);                    
            			showturn.putExtra("androidId", targetId);
                        startActivity(showturn);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return true;

                    }
                    case R.id.btn_showhistory_routes:
                    {
                        Intent showturn = new Intent(GeofenceActivity.this, LastRoutesActivity.class);                    
            			showturn.putExtra("androidId", targetId);
                        startActivity(showturn);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return true;

                    }
                    case R.id.btn_refresh:
                    {
                        reloadGeofences();
                        return true;

                    }

                    case R.id.btn_close:
                    {
                            finish();
                        return true;

                    }                    

                }
                return false;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.geofence_menu, popup.getMenu());
        // Must run before show() so that icons are forced on before the menu is drawn.
        forceShowPopupIcons(popup); 
        popup.show();
    }
    /**
     * An inner, raw-typed AsyncTask, so it reaches the activity's list, adapter and views
     * directly, and its params and result pass as Object. doInBackground builds and sends the
     * request off the UI thread, and onPostExecute parses the reply back on the UI thread.
     */
    class GeofenceLoadTask extends AsyncTask {
    	
		private Context context=null;
        SwipeRefreshLayout refreshLayout;

        public GeofenceLoadTask(Context context, SwipeRefreshLayout refreshLayout) {
        	this.refreshLayout = refreshLayout;
			this.context =context;

        }
        
        protected void onPreExecute() {
        }
        /**
         * Returns "{}" when the call throws. parseResponse then finds no "success" key and takes
         * the JSON error path, leaving the list as it was.
         */
        public String requestGeofences(ArrayList<NameValuePair> nameValuePairs){
            String result="{}";
            try {   
            	result =CustomHttpClient.executeHttpPost("https://api.example/api/apps/apt_getgeofance.api", nameValuePairs);
 
            } catch (Exception e) {
            	Log.d("GeofenceActivity", "" + e.getMessage());
            }
            return result;
         }        
        /**
         * params[0] must be the ArrayList passed to execute. The three installer fields are
         * appended to that list in place.
         */
        protected String buildRequest(Object... params) {
        
        	ArrayList<NameValuePair> nameValuePairs=(ArrayList<NameValuePair>)params[0];

            // These three values are turned into strings by concatenation with "", so a boolean
            // goes out as "true" or "false" and a null installer name goes out as "null".
            nameValuePairs.add(new BasicNameValuePair("isStoreVersion", ""+GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()  )));
            nameValuePairs.add(new BasicNameValuePair("verifyInstallerId", ""+GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
        	
            nameValuePairs.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));

            return requestGeofences(nameValuePairs);
        }        
        protected void parseResponse(String jsonStr) {
        	String profile_pic_url="";
        	
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    
                    // A missing "success" or "profilepic" key throws before the list is cleared,
                    // so the old entries stay. When success is anything other than "1", the list
                    // is also left unchanged.
                    String success = jsonObj.getString("success");

                    profile_pic_url=""+jsonObj.getString("profilepic");
                    // Getting JSON Array node
                    if(success.equals("1")){
                    	
                        // The list is cleared only once success is "1", so a failed request never
                        // blanks entries that are already shown.
                        geofences.clear();
                    JSONArray dataLists = jsonObj.getJSONArray("data");
                    for (int i = 0; i < dataLists.length(); i++) {
                        JSONObject dataList = dataLists.getJSONObject(i);
                        String sadress = "" + dataList.getString("adress");
                        String androidId = "" + dataList.getString("androidId");
                        String androidIdTarget = "" + dataList.getString("androidIdTarget");
                        String targetAlert = "" + dataList.getString("target_alert");
                        String targetAlertText = "" + dataList.getString("target_alert_text");                        
                        // getInt and getDouble also accept numeric strings such as "150". A
                        // missing key or a non-numeric value throws and ends the loop, so entries
                        // after it are not added.
                        int sradius = dataList.getInt("radius");
                        int sdurration = dataList.getInt("durration");
                        int snofication_in = dataList.getInt("notification_in");
                        int snofication_out = dataList.getInt("notification_out");
                        int scount_in = dataList.getInt("count_in");
                        int scount_out = dataList.getInt("count_out");
                        String last_in = ""+dataList.getString("last_in");
                        String last_out = ""+dataList.getString("last_out");
                        int id = dataList.getInt("id");
                        double sLat = dataList.getDouble("lat");                       
                        double sLng = dataList.getDouble("lng"); 


                        Geofence2 entry = new Geofence2();
                        entry.setAddress(sadress);
                        entry.setLat(sLat);
                        entry.setLng(sLng);
                        entry.setAndroidId(androidId);
                        entry.setAndroidIdTarget(androidIdTarget);
                        entry.setNotificationIn(snofication_in);
                        entry.setNotificationOut(snofication_out);
                        entry.setRadius(sradius);
                        entry.setDuration(sdurration);
                        entry.setCountIn(scount_in); 
                        entry.setCountOut(scount_out);  
                        entry.setLastIn(last_in); 
                        entry.setLastOut(last_out);                         
                         entry.setId(id); 
                       
                         entry.setTargetAlert(targetAlert); 
                         entry.setTargetAlertText(targetAlertText);                         
                         geofences.add(entry);
                    }					                    	
                    	
	                }
                    
                } catch ( JSONException e) {
                    // malformed response: the list keeps what was parsed so far
                }

     				      // A picture URL shorter than 4 characters, such as the empty string left
     				      // when parsing failed, gets the default check icon. Its tint is set only
     				      // on API 21 and above, where setBackgroundTintList exists.
     				      if (profile_pic_url.length()<4 ) {

                              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                  iconView.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor( R.color.iconStatusYes))    );
                              }
     				    	  iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp);
     						  
     					  } else {
                              // On API 20 and above, fit() sizes the image to the view's measured
                              // size and shows a placeholder while it loads. On older versions the
                              // image is resized to the default drawable's intrinsic size instead.
                              if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                  Picasso.with(context).load(profile_pic_url).placeholder(R.mipmap.ic_check_circle_white_48dp).error(R.mipmap.ic_check_circle_white_48dp).transform(new CircleTransform()).fit().into(iconView,
                                          new Callback() {

                                              @Override
                                              public void onSuccess() {

                                              }


                                              @Override
                                              public void onError() {
                                                  // Restores the same default icon and tint as the
                                                  // short-URL path when the download fails.
                                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                      iconView.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor( R.color.iconStatusYes))    );
                                                  }
                                                  iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp                                         );
                                              }
                                          });


                              } else {
                                  Drawable d =context.getResources().getDrawable(R.mipmap.ic_check_circle_white_48dp);
                                  int dimen_px_h = d.getIntrinsicHeight();
                                  int dimen_px_w = d.getIntrinsicWidth();

                           Picasso.with(context)
                                      .load(profile_pic_url)
                                      .error(R.mipmap.ic_check_circle_white_48dp)
                                      .resize(dimen_px_w,dimen_px_h)
                                      .transform(new CircleTransform()).into(iconView, new Callback() {


                                          @Override
                                          public void onSuccess() {

                                          }


                                          @Override
                                          public void onError() {
                                              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                  iconView.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor( R.color.iconStatusYes))    );
                                              }

                                              iconView.setImageResource(R.mipmap.ic_check_circle_white_48dp                       );
                                          }
                                      });
                   }
                      

     					  }
     				      // Runs on every reply, including failed ones, so the spinner always
     				      // stops and the count shows the list's current size.
     				      adapter.notifyDataSetChanged();

                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
             			addressView.setText(geofences.size()+" geofences\n");                    

        }        

        
        /**
         * Runs on a worker thread. params[0] is the list passed to execute, and the same call both
         * builds the request and sends it.
         */
        @Override
        protected Object doInBackground(Object... params) { 
        	return buildRequest(params)  ;

        	
        }

        /**
         * Runs on the UI thread, which allows parseResponse to touch the views and the shared
         * list.
         */
        protected void onPostExecute(Object result) {
        	parseResponse((String) result);
         }		
		
    }	

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "geofenceid" extra must be a decimal integer string, since it is parsed again
			// for each entry. A "msgstatus" of "false" sets the alert "off", and any other value
			// sets it "on".
			if (intent.getAction().equals("ch.soil2.followappforandroid.EditMessageDialog")) {
				String geofenceId = intent.getStringExtra("geofenceid" );				
				String message = intent.getStringExtra("encodeValueMsg" );
				String pushstatus = intent.getStringExtra("msgstatus" );
				
		       for (int i = (geofences.size()-1); i >= 0 ; i--) {  
	                Geofence2 geofence = geofences.get(i);
	                if ( geofence.getId() ==Integer.parseInt(geofenceId) ) {
	                	geofences.get(i).setTargetAlertText(message); 
	                	if (pushstatus.equals("false")){
	                		geofences.get(i).setTargetAlert("off"); 	                		
	                	} else {
	                		geofences.get(i).setTargetAlert("on"); 
	                		
	                	}
	                	
	                }
		       }
		      adapter.notifyDataSetChanged();

	    	}
			// A reset only shows a toast naming each matching entry and then reloads the whole
			// list from the server instead of editing it locally.
			if (intent.getAction().equals("ch.soil2.followappforandroid.ResetGeofence")) {
				String androidId = intent.getStringExtra("androidId" );

				String itemId = intent.getStringExtra("itemId" );
			      Log.d("BROADCAST_ACTION", ""+itemId+" "+androidId);

		       for (int i = (geofences.size()-1); i >= 0 ; i--) {  
	                Geofence2 geofence = geofences.get(i);
	                int id = geofence.getId();

			      Log.d("BROADCAST_ACTION", ""+id);
	                String name = geofence.getAddress();
	                // Matching compares strings, so an itemId of "42" matches the geofence whose
	                // id is 42.
	                if ( itemId.equals(""+id) ) {
	                	Toast.makeText(GeofenceActivity.this,  name +" is reseted", Toast.LENGTH_SHORT).show();
	                }
		       }
		       
				// Posting keeps the reload in the same order as the view's other queued work, just
				// as onCreate does.
				refreshLayout.post(new Runnable() {
		            @Override
		            public void run() {

		            	refreshLayout.setRefreshing(true);
		                reloadGeofences();

		            }
		        }); 	                
	    	}

			if (intent.getAction().equals("ch.soil2.followappforandroid.RemoveGeofence")) {

				String androidId = intent.getStringExtra("androidId" );
				String itemId = intent.getStringExtra("itemId" );
			      Log.d("BROADCAST_ACTION", ""+itemId+" "+androidId);

		       // The loop runs backwards so that remove(i) shifts only entries that have already
		       // been checked. A forward loop would skip the entry right after each one removed.
		       for (int i = (geofences.size()-1); i >= 0 ; i--) {  
	                Geofence2 geofence = geofences.get(i);
	                int id = geofence.getId();

			      Log.d("BROADCAST_ACTION", ""+id);
	                String name = geofence.getAddress();
	                if ( itemId.equals(""+id) ) {

		       	       geofences.remove(i);
                    Toast.makeText(GeofenceActivity.this,  name +" is removed", Toast.LENGTH_SHORT).show();

	                }
		       }
	       		adapter.notifyDataSetChanged();

	            if (refreshLayout!=null){
	                refreshLayout.setRefreshing(false);
	            }
       			addressView.setText(geofences.size()+" geofences\n");               
		   	   // Closes the activity once the last geofence is removed, so no empty screen is left
		   	   // behind.
		   	   if (geofences!=null && geofences.size()==0){ // no geofences left
		 		  finish();
		 		   
		 	   }					
	    	}

	    }
	};    	
   
}
