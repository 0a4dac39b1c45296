/*
 * Binds a list of device items to grid cells and turns taps on a cell into menus, dialogs and
 * server requests. getView reads the shared item list and sets each cell's label, status icon and
 * tint, geofence badge and icon opacity. A tap or long press on a connected item opens one of two
 * popup menus; an unconnected item opens a connect dialog instead. Menu actions either launch an
 * activity with the item's id or post to the server through an AsyncTask, which shows a progress
 * dialog, sends the request off the UI thread and reacts to the JSON reply on the UI thread.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose rows come from internalList; the popup and task helpers below are reached only
 * through the click listeners that getView installs.
 */
public class CustomGridViewAdapter extends BaseAdapter {
  Context context;
  Activity activityF;
  /**
   * Holds the caller's list by reference, so getCount, getItem and getView see the caller's later
   * changes once the grid is redrawn; a null list is replaced with an empty one so getCount
   * returns 0 instead of throwing.
   */
  ArrayList<CustomGridViewItem> internalList = null;
	LayoutInflater inflter;
    Animation anim;
    /**
     * Action string of the local broadcast sent after an alias is saved; a receiver must register
     * for exactly this string to hear about the rename.
     */
    public static final String BROADCAST_ACTION = "ch.soil2.followappforandroid.CustomGridViewAdapter";

    public CustomGridViewAdapter(Context applicationContext,
        ArrayList<CustomGridViewItem> liste,Activity mActivity) {
      super();
      context = applicationContext;
      activityF = mActivity;

      // A null argument becomes a fresh empty list, so the adapter never has to null-check
      // internalList afterwards.
      if (liste!=null) {
          internalList = liste;
      } else {
          internalList = new ArrayList<CustomGridViewItem>();
      }

        anim = AnimationUtils.loadAnimation(context, R.anim.fly_in_from_top_corner);

        inflter = (LayoutInflater.from(applicationContext));
    }

	@Override
	public int getCount() {
		return internalList.size();
	}

    @Override
    public CustomGridViewItem getItem(int position) {
        return internalList.get(position);
    }

    @Override
    public long getItemId(int i) {
      // Every position reports id 0, so the click handlers work from the item captured at bind
      // time rather than from this id.
      return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        // A layout is inflated only when no recycled view is offered; attachToRoot is false
        // because the grid adds the returned view itself.
        if (view==null) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.toplocations, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Concatenating with "" turns whatever the getters return into display text.
        holder.txtdistanz.setText("" +internalList.get(i).getElevation2display());
        holder.txtdatetime.setText("" +internalList.get(i).getTimelaps());

        String showExtendInformations = GlobalClass.getShowExtendInformations();

        // Only the exact value "off" hides both detail texts; any other setting shows them.
        if (showExtendInformations.equals("off")) {
            holder.txtdistanz.setVisibility(View.GONE);
            holder.txtdatetime.setVisibility(View.GONE);
        } else {
            holder.txtdistanz.setVisibility(View.VISIBLE);
            holder.txtdatetime.setVisibility(View.VISIBLE);
        }

        String TrackingStatus = internalList.get(i).getTrackingStatus();

            // Values other than "on" and "off" leave the green dot as the recycled view last had
            // it.
            switch (TrackingStatus) {
                case "on":
                    holder.dot_green.setVisibility(View.VISIBLE);
                    break;
                case "off":
                    holder.dot_green.setVisibility(View.GONE);
                    break;
            }

        final CustomGridViewItem gridItem = getItem(i);
        String getcountgeofence = gridItem.getCountgeofence();

        // The count must be a decimal integer string, or parseInt throws; for example "3" shows a
        // badge reading 3, while "0" hides the badge.
        int int_getcountgeofence = Integer.parseInt(getcountgeofence);

        if (int_getcountgeofence>0) {

            holder.text_countgeofence.setText(getcountgeofence);
            holder.text_countgeofence.setVisibility(View.VISIBLE);

        } else {

            holder.text_countgeofence.setText(getcountgeofence);
            holder.text_countgeofence.setVisibility(View.GONE);

        }

        Log.d("getDistance2find","" +gridItem.getDistance2find());
        Log.d("getIsconnected","" +gridItem.getIsconnected());

        // The connection state picks label, icon and tint: "yes" gets a check icon and may prefix
        // the alias, "pending" gets a history icon, and "no" or any other value gets the
        // add-location icon with the "no" tint.
        switch (gridItem.getIsconnected()) {
            case "yes":

                // The alias is joined straight onto the getTows text with no separator; an empty
                // alias falls back to the getTows text alone.
                if (internalList.get(i).getAliasname().length()>0){
                    holder.txtcity.setText(internalList.get(i).getAliasname() + internalList.get(i).getTows());

                } else {
                    holder.txtcity.setText("" + internalList.get(i).getTows());
                }

                // setBackgroundTintList needs API 21, so older devices keep the icon's default
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    holder.imageViewIcon.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusYes)));
                }

                holder.imageViewIcon.setImageResource(R.mipmap.ic_check_circle_white_48dp);

                break;
            case "no":
                holder.txtcity.setText("" + internalList.get(i).getTows());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    holder.imageViewIcon.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusNo)));
                }

                holder.imageViewIcon.setImageResource(R.mipmap.ic_add_location_white_48dp);
                break;
            case "pending":
                holder.txtcity.setText("" + internalList.get(i).getTows());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    holder.imageViewIcon.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusPending)));
                }

                holder.imageViewIcon.setImageResource(R.mipmap.ic_history_white_48dp);
                break;
            default:
                holder.txtcity.setText("" + internalList.get(i).getTows());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    holder.imageViewIcon.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusNo)));
                }

                holder.imageViewIcon.setImageResource(R.mipmap.ic_add_location_white_48dp);
                break;
        }


        // Larger getElevation values fade the icon step by step; the tests are strict, so 100_000
        // itself gets 0.2, 150 gets 0.8 and 50 stays fully opaque at 1.0.
        if (gridItem.getElevation()> 100_000) {
            holder.imageViewIcon.setAlpha(0.1f);
        } else if (gridItem.getElevation()> 10_000){
            holder.imageViewIcon.setAlpha(0.2f);
        } else if (gridItem.getElevation()> 5_000){
            holder.imageViewIcon.setAlpha(0.3f);
        } else if (gridItem.getElevation()> 2_000) {
            holder.imageViewIcon.setAlpha(0.4f);
        } else if (gridItem.getElevation()> 1_000) {
            holder.imageViewIcon.setAlpha(0.5f);
        } else if (gridItem.getElevation()> 500) {
            holder.imageViewIcon.setAlpha(0.6f);
        } else if (gridItem.getElevation()> 200) {
            holder.imageViewIcon.setAlpha(0.7f);
        } else if (gridItem.getElevation()> 100) {
            holder.imageViewIcon.setAlpha(0.8f);
        } else if (gridItem.getElevation()> 50) {
            holder.imageViewIcon.setAlpha(0.9f);
        }  else {
            holder.imageViewIcon.setAlpha(1.0f);
        }


        // gridItem is final so this listener keeps the item bound at this position; each bind
        // replaces the previous listener.
        holder.topLocationContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {

                // A connected item opens the main menu, an unconnected one opens the connect
                // dialog, and pending or unknown states ignore the tap.
                switch (gridItem.getIsconnected()) {
                    case "yes":
                        showPopup(arg0.getContext(),arg0,gridItem.getStrAndroidId(),gridItem);
                        break;
                    case "no":

                        ConnectNewUserDialog alertNewUser = new ConnectNewUserDialog(arg0.getContext(),activityF,gridItem);

                        alertNewUser.showDialog();

                        break;
                    case "pending":
                        break;
                }

            }
        });

        // A long press on a connected item skips the main menu and opens the settings submenu
        // directly.
        holder.topLocationContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0){

                switch (gridItem.getIsconnected()) {
                    case "yes":
                        showPopupSub(arg0.getContext(),arg0,gridItem.getStrAndroidId(),gridItem);

                        break;
                    case "no":

                        ConnectNewUserDialog alertNewUser = new ConnectNewUserDialog(arg0.getContext(),activityF,gridItem);

                        alertNewUser.showDialog();

                        break;
                    case "pending":
                        break;
                }



                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        return view;

        }


    /**
     * Caches the row's child views once per inflated layout so rebinding avoids repeated lookups;
     * each id must exist in the toplocations layout with the cast type, or the cast fails.
     */
    static class ViewHolder {
        TextView txtdistanz;
        TextView txtcity;
        TextView txtdatetime;

        RelativeLayout topLocationContainer;
        ImageView imageViewIcon;
        ImageView dot_green;
        EditText text_countgeofence;

        ViewHolder(View v) {
            txtdistanz = (TextView) v.findViewById(R.id.txtdistanz);
            txtcity = (TextView) v.findViewById(R.id.city);
            txtdatetime = (TextView) v.findViewById(R.id.txtdatetime);
            topLocationContainer = (RelativeLayout) v.findViewById(R.id.topLocationContainer);
            imageViewIcon = (ImageView)v.findViewById(R.id.imageViewIcon);
            dot_green = (ImageView)v.findViewById(R.id.dot_green);
            text_countgeofence = (EditText)v.findViewById(R.id.text_countgeofence);
        }
    }


    /**
     * onPreExecute shows a progress dialog, doInBackground posts the request, and onPostExecute
     * opens the detail dialog with the reply's "list" array when "success" is "1"; every path
     * through onPostExecute dismisses the progress dialog.
     */
    private class GetDetailOfAndroidId extends AsyncTask<Object, String, String> {

        ProgressDialog progress;
        private Context mContext = null;
        private CustomGridViewItem pItem = null;

        public GetDetailOfAndroidId(Context context, CustomGridViewItem getGridItem) {
            mContext = context;
            pItem = getGridItem;
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before the background work starts, so onPostExecute can
            // always dismiss it.
            progress = ProgressDialog.show(mContext, null, "Fetching details..", true);

        }

        @Override
        protected String doInBackground(Object... params) {

            // params[0] must be the name/value list from the caller; it is changed in place by
            // appending three install-source entries before sending.
            ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>) params[0];

            objpostParameters.add(new BasicNameValuePair("isStoreVersion", "" + GlobalClass.hasInstallerPackage(GlobalClass.getAppContext())));
            objpostParameters.add(new BasicNameValuePair("verifyInstallerId", "" + GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
            objpostParameters.add(new BasicNameValuePair("installerSource", "" + GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));

            Log.d("GetDetailOfAndroidId", "" + objpostParameters.toString());
            // Holds the background thread for half a second, so the progress dialog stays up at
            // least that long.
            SystemClock.sleep(500);
            return sending_data(objpostParameters);


        }

        @Override
        protected void onPostExecute(String jsonData) {

            try {

                // A failed request yields "{}", whose missing "success" key makes getString throw
                // JSONException, which lands in the catch that dismisses the dialog.
                JSONObject parentObject = new JSONObject(jsonData);

                String success = parentObject.getString("success");

                if (success.equals("1")) {
                    progress.dismiss();
                    final JSONArray listInfoArray = parentObject.getJSONArray("list");

                    // The dialog gets the item this task was built with and the reply's list
                    // array.
                    DeviceDetailDialog alertDetail = new DeviceDetailDialog(mContext,activityF,pItem,listInfoArray);

                    alertDetail.showDialog();



                } else {
                    progress.dismiss();
                }


            } catch (JSONException e) {
                progress.dismiss();
            }


        }

        /**
         * Starts from "{}" and keeps it if the POST throws, so onPostExecute always receives text
         * to parse.
         */
        public String sending_data(ArrayList<NameValuePair> postParameters) {
            String returnValue = "{}";

            try {

                returnValue = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/ch.soil2.followappforandroid/apt_details.api", postParameters);

            } catch (Exception e) {
                Log.d("GetDetailOfAndroidId", "" + e.getMessage());
            }

            return returnValue;
        }

    }



    /**
     * Sends a "remove" request naming this device and the target device; the button argument is
     * handed through to SendPermission unchanged and is null from the confirm dialog.
     */
    private void removePermission(Context mcontext, String androidId, Button BtnRemovePermission) {

        AndroidClient androidClient = new AndroidClient(mcontext);
        // The caller's own device id comes from AndroidClient and identifies the requester to the
        // server.
        String strAndroidIdGet = androidClient.getAndroidId();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("androidId", "" + strAndroidIdGet));
        postParameters.add(new BasicNameValuePair("targetAndroidId", "" + androidId));
        postParameters.add(new BasicNameValuePair("action", "remove"));

        new SendPermission(BtnRemovePermission, null).execute(postParameters);

    }

    /**
     * Posts a start request and only launches the prepared intent once the server answers with
     * "success" equal to "1"; any other answer or unparseable text just closes the progress
     * dialog.
     */
    private class SendStartTaskAdapter extends AsyncTask<Object, String, String> {

        private Intent mIntent = null;
        ProgressDialog progress;


        private Context mContext = null;

        /**
         * The intent is built by the caller and held until the reply arrives, and the context must
         * be an Activity for the transition call.
         */
        public SendStartTaskAdapter(Intent intent, Context context) {
            mIntent = intent;
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(mContext, null, "Starting live service..", true);

        }

        @Override
        protected String doInBackground(Object... params) {

            ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>) params[0];

            Log.d("SendStartTask", "" + objpostParameters.toString());
            // Same half-second delay as the detail task, keeping the progress dialog visible.
            SystemClock.sleep(500);
            return sending_data(objpostParameters);


        }

        @Override
        protected void onPostExecute(String jsonData) {


            try {
                JSONObject parentObject = new JSONObject(jsonData);
                String success = parentObject.getString("success");

                // The activity is started and its fade transition set before the progress dialog
                // is dismissed.
                if (success.equals("1")) {

                    mContext.startActivity(mIntent);
                    ((Activity)mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    progress.dismiss();
                } else {
                    progress.dismiss();
                }

            } catch (JSONException e) {
                progress.dismiss();
            }
        }

        /**
         * Returns "{}" on any exception, which onPostExecute turns into a JSONException and a
         * dismissed dialog.
         */
        public String sending_data(ArrayList<NameValuePair> postParameters) {
            String returnValue = "{}";

            try {

                returnValue = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/ch.soil2.followappforandroid/apt_starttask.api", postParameters);


            } catch (Exception e) {
                Log.d("SendStartTask", "" + e.getMessage());

            }

            return returnValue;
        }

    }

    /**
     * Main menu for a connected item: settings chains into the submenu on the same anchor view,
     * three entries open an activity with the item's id, and tracking starts only after the server
     * confirms.
     */
    public void showPopup(Context mcontext, View v,String androidId, final CustomGridViewItem griddItem) {

        final String fandroidId = androidId;
        final CustomGridViewItem fgriddItem = griddItem;

        final Context fmcontext = mcontext;
        final View fv = v;

        PopupMenu popup = new PopupMenu(mcontext, v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.btn_settings:
                        showPopupSub(fmcontext,fv,fandroidId,fgriddItem);
                        return true;

                    case R.id.btn_alerts:
                        Toast.makeText(mcontext,"Action for alert manager..",Toast.LENGTH_SHORT).show();
                        return true;

                    case R.id.btn_geofence:
                        // These activity launches cast the context to Activity for the fade
                        // transition, so the view must live in an Activity.
                        Intent intentGeofence = new Intent(mcontext, GeofenceActivity.class);
                        intentGeofence.putExtra("androidId", fgriddItem.getStrAndroidId());

                        mcontext.startActivity(intentGeofence);
                        ((Activity)mcontext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        return true;

                    case R.id.btn_showlastroutes:
                        Intent intentroutes = new Intent(mcontext, LastRoutesActivity.class);
                        intentroutes.putExtra("androidId", fgriddItem.getStrAndroidId());

                        mcontext.startActivity(intentroutes);
                        ((Activity)mcontext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        return true;

                        case R.id.btn_showtoplocations:
                        Intent intentlocations = new Intent(mcontext, TopLocationActivity.class);
                        intentlocations.putExtra("androidId", fgriddItem.getStrAndroidId());

                        mcontext.startActivity(intentlocations);
                        ((Activity)mcontext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        return true;

                    // Builds the tracking intent up front but does not start it here;
                    // SendStartTaskAdapter starts it after a successful "starttracking" reply.
                    case R.id.btn_trackthis:

                        Intent intent = new Intent(mcontext, ItemActivity.class);
                        intent.setAction("ch.soil2.followappforandroid.trackthis");

                        intent.putExtra("androidId",fgriddItem.getStrAndroidId());
                        intent.putExtra("city",fgriddItem.getTows());
                        intent.putExtra("lat",fgriddItem.getLat());
                        intent.putExtra("lng",fgriddItem.getLng());
                        intent.putExtra("timelaps",fgriddItem.getTimelaps());
                        intent.putExtra("elevation",fgriddItem.getElevation());
                        intent.putExtra("altitude",fgriddItem.getAltiude());
                        intent.putExtra("speed",fgriddItem.getSpeed());
                        // The value from getDiferenz is stored as a string extra, unlike the other
                        // extras, which keep the getters' own types.
                        intent.putExtra("diferenz",""+fgriddItem.getDiferenz());

                        AndroidClient androidClients = new AndroidClient(mcontext);
                        String strAndroidIdGets = androidClients.getAndroidId();

                        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                        postParameters.add(new BasicNameValuePair("androidId", "" + strAndroidIdGets));
                        postParameters.add(new BasicNameValuePair("targetAndroidId", "" + fgriddItem.getStrAndroidId()));
                        postParameters.add(new BasicNameValuePair("action", "starttracking"));

                        // The progress dialog needs an Activity context, which the clicked view's
                        // context supplies.
                        new SendStartTaskAdapter(intent, mcontext).execute(postParameters);

                        return true;

                    default:
                        return false;
                }
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.grid_item_menu, popup.getMenu());

        // Called before show so the icons are visible when the menu first appears.
        setForceShowIcon(popup);

        //showing popup menu
        popup.show();

    }

    /**
     * Settings submenu for a connected item: details fetches server data into a dialog, remove
     * asks for confirmation first, and set name stores an alias locally and on the server.
     */
    public void showPopupSub(final Context mcontext,View v,String androidId, final CustomGridViewItem griddItem) {

        final String fandroidId = androidId;
        final CustomGridViewItem fgriddItem = griddItem;

        PopupMenu popup = new PopupMenu(mcontext, v);


        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.btn_details:

                        AndroidClient androidClients = new AndroidClient(mcontext);
                        String strAndroidIdGets = androidClients.getAndroidId();

                        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                        postParameters.add(new BasicNameValuePair("androidId", "" + strAndroidIdGets));
                        // This request names the other device under "androidIdOther", whereas the
                        // remove and rename requests use "targetAndroidId".
                        postParameters.add(new BasicNameValuePair("androidIdOther", "" + fgriddItem.getStrAndroidId()));
                        postParameters.add(new BasicNameValuePair("action", "basedetails"));

                        new GetDetailOfAndroidId(mcontext,fgriddItem).execute(postParameters);


                        return true;

                    case R.id.btn_removepermission:

                        // Only the positive button calls removePermission; "No", back or tapping
                        // outside just close the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mcontext,R.style.MyDialogTheme);

                        builder.setTitle("Remove permission?");

                        builder.setCancelable(true);

                        builder.setMessage("Attention! If you are outside the matching circle, a new connection is not possible.");

                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.dismiss();

                                        removePermission(mcontext,fandroidId,null);

                                    }
                                });

                        builder.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.dismiss();

                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();

                        return true;

                    case R.id.btn_setname:

                        // The edit field is prefilled with the stored alias, and the title names
                        // it when one exists; an empty alias gives the "anonymous" title.
                        final EditText input = new EditText(mcontext);

                        input.setHint("Input alias..");

                        input.setText(""+GlobalClass.getShortName(fandroidId));

                        String dialogTitle = "";


                        if (GlobalClass.getShortName(fandroidId).length()>0) {

                            input.setText(""+GlobalClass.getShortName(fandroidId));
                            dialogTitle = "Changing "+ GlobalClass.getShortName(fandroidId);

                        } else {
                            dialogTitle = "Changing anonymous";
                        }

                        input.requestFocus();

                        new AlertDialog.Builder(mcontext,R.style.MyDialogTheme)
                                .setTitle(dialogTitle)
                                .setMessage("Changing the name of "+fandroidId + " to a unique alias:")
                                .setView(input)
                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // An empty field is saved as an empty alias, which later
                                        // makes getView show the getTows text alone.
                                        String strNewName = input.getText().toString();

                                        // The alias is stored locally before the broadcast, so
                                        // receivers refreshing on the broadcast already read the
                                        // new name.
                                        GlobalClass.setShortName(fandroidId,strNewName);

                                        Intent intent = new Intent(BROADCAST_ACTION);
                                        intent.putExtra("Type", "online");
                                        intent.putExtra("uniqueId", "afterchangename");
                                        // Sent through LocalBroadcastManager, so only receivers in
                                        // this app registered for BROADCAST_ACTION get it.
                                        LocalBroadcastManager.getInstance(GlobalClass.getAppContext()).sendBroadcast(intent);


                                        AndroidClient androidClients = new AndroidClient(mcontext);
                                        String strAndroidIdGets = androidClients.getAndroidId();

                                        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                                        postParameters.add(new BasicNameValuePair("androidId", "" + strAndroidIdGets));
                                        postParameters.add(new BasicNameValuePair("targetAndroidId", "" + fandroidId));
                                        postParameters.add(new BasicNameValuePair("targetAndroidName", "" + strNewName));
                                        // After the local change and the broadcast, the server is
                                        // told the new name; the local alias is already stored
                                        // whatever the server replies.
                                        postParameters.add(new BasicNameValuePair("action", "setnameinfo"));

                                        new NameInfoTask().execute(postParameters);

                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        }).create().show();


                        return true;

                    default:
                        return false;
                }
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        // The submenu uses its own menu resource, whose item ids must match the cases above or the
        // default case returns false.
        inflater.inflate(R.menu.grid_item_menu_sub, popup.getMenu());

        setForceShowIcon(popup);

        //showing popup menu
        popup.show();

    }


    // Uses reflection on the popup's internal helper so that menu icons are shown.
    public static void setForceShowIcon(PopupMenu popupMenu) {
        // Any failure, such as a missing field or method, is caught, and the menu then simply
        // shows without icons; the loop stops at the first field named "mPopup".
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // Loads the helper's runtime class by name; getMethod only finds public
                    // methods, so the call succeeds only when setForceShowIcon is public on that
                    // class or a superclass.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    // Called on the helper instance read from the popup, so only this popup's
                    // icons are forced on.
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
