/*
 * Feeds a list view with Geofence2 rows and handles the actions on them. getView binds each row
 * through a cached view holder, showing the radius, the address split over lines, an arrow and
 * counts for the in/out trigger direction, and a message icon. Tapping or long-pressing a row
 * opens a popup menu whose items fetch the geofence's message and open EditMessageDialog, start a
 * detail or map activity, or, after a confirmation dialog, send a remove or reset request.
 * Requests are assembled as name/value lists on the UI thread and posted by AsyncTasks off it.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceListAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference; the row count and contents follow it, with no copy
     * made here.
     */
    ArrayList<Geofence2> geofences;
    LayoutInflater inflater;
    Context context;
    /**
     * The activity is handed to EditMessageDialog, while context serves resources and device id
     * lookups.
     */
    Activity activity;

    /**
     * Keeps the row's child views, found once at inflation and stored in the row's tag, so
     * recycled rows skip findViewById.
     */
    static class GeofenceViewHolder {
        public GeofenceViewHolder(View row)
        {
            this.cityView = (TextView) row.findViewById(R.id.txtcity);
            this.dateTimeView = (TextView) row.findViewById(R.id.txtdatetime);
            this.addressView = (TextView) row.findViewById(R.id.txtadress);
            this.itemLayout = (LinearLayout) row.findViewById(R.id.geofence_item);
            this.typeView = (TextView) row.findViewById(R.id.textType);
            this.messageIndicator = (ImageView) row.findViewById(R.id.messageIndicator);
        }

        TextView cityView;
        TextView dateTimeView;
        TextView addressView;
        LinearLayout itemLayout;
        TextView typeView;
        ImageView messageIndicator;
    }

    public GeofenceListAdapter(Context context, Activity activity, ArrayList<Geofence2> geofences) {
        this.context = context;
        this.activity = activity;
        this.geofences = geofences;
        this.inflater = LayoutInflater.from(context);

    }

    /**
     * Posts a getmessage request in the background and, on a success reply, opens
     * EditMessageDialog with the returned trigger id and message; a progress dialog covers the
     * wait.
     */
    private class MessageFetchTask extends AsyncTask<Object, Void, String>
    {
        /**
         * This context is used for the progress dialog and for the edit dialog, so it must be able
         * to host dialogs.
         */
        private Context context = null;
        private int geofenceId = 0;

        public MessageFetchTask(Context context, int id)
        {
            this.context = context;
            this.geofenceId = id;
        }

        @Override
        protected String doInBackground(Object... params) {
            // params[0] must be the ArrayList built by loadMessages. Three install-source pairs
            // are appended to that same list, so the caller's list grows too.
            ArrayList<NameValuePair> dataToSend = (ArrayList<NameValuePair>) params[0];

            NameValuePair isStoreVersion = new BasicNameValuePair("isStoreVersion", ""+GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()));
            NameValuePair verifyInstallerId = new BasicNameValuePair("verifyInstallerId", "" + GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext()));
            NameValuePair installerSource = new BasicNameValuePair("installerSource", "" + GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext()));

            dataToSend.add(isStoreVersion);
            dataToSend.add(verifyInstallerId);
            dataToSend.add(installerSource);

            Log.d("GetEditMessage", ""+dataToSend.toString());

            // Blocks this worker thread for 500 ms before posting, so the progress dialog stays up
            // for at least that long.
            SystemClock.sleep(500);
            return fetchMessages(dataToSend);
        }

        /**
         * Expects JSON with success, status and msg. Only success equal to "1" opens the dialog;
         * any other value, or a missing key, just dismisses the progress dialog. Example: the "{}"
         * fallback from fetchMessages has no success key, so getString throws JSONException and
         * the catch dismisses.
         */
        protected void handleResponse(String response)
        {
            // A null response is skipped only for logging; it still reaches the JSON parse below.
            if(response != null) {
                Log.d("GetEditMessage", ""+response);
            }

                JSONObject jObj;
                try {
                    jObj = new JSONObject(response);
                    if(jObj.getString("success").equals("1")){

                        // The progress dialog is dismissed first, so only the edit dialog stays on
                        // screen.
                        progressDialog.dismiss();

                        // The reply's status field carries the trigger id that is passed to the
                        // dialog.
                        String triggerId = jObj.getString("status");
                        String message = jObj.getString("msg");

                        new EditMessageDialog(context,activity,geofenceId, triggerId, message).show();
                    } else {
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    Log.d("GetEditMessage", ""+e.getMessage());
                    progressDialog.dismiss();
                }
        }

        @Override
        protected void onPostExecute(String response)
        {
            handleResponse(response);
        }

        /**
         * Assigned in onPreExecute, which runs on the UI thread before doInBackground, so it is
         * set whenever handleResponse runs.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(context, null, "Load message..", true);
        }

        /**
         * Returns the server's reply text unchanged. Any exception from the post is logged and
         * replaced by "{}", so a failed post still gives handleResponse parseable text.
         */
        public String fetchMessages(ArrayList<NameValuePair> dataToSend)
        {
            String response = null;

            String URL = "https://api.geofence-app.example/api/apps/app/apt_getgeofance.api";
            try {
                response = CustomHttpClient.executeHttpPost(URL, dataToSend);
            } catch (Exception e) {
                Log.d("GetAppSettingOf", "" + e.getMessage());
                response = "{}";
            }

            return response;
        }
    }

    /**
     * Builds the getmessage request for one geofence id and starts a MessageFetchTask. Device ids
     * come from this.context, while the context argument goes to the task for its dialogs. A fresh
     * list is made per call because the task appends to it.
     */
    private void loadMessages(int geofenceNumber, Context context)
    {

        String androidId = new DeviceId(this.context).getAndroidId();
        String installationId = InstallationId.getInstallationId(this.context);
        String action = "getmessage";

        ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();

        dataToSend.add(new BasicNameValuePair("androidId", "" + androidId));
        dataToSend.add(new BasicNameValuePair("installationId", installationId));
        dataToSend.add(new BasicNameValuePair("geofenceid", "" + geofenceNumber));
        dataToSend.add(new BasicNameValuePair("action", action));

        new MessageFetchTask(context, geofenceNumber).execute(dataToSend);
    }


    /**
     * Sends a remove request for one item: this device's androidId, the target device's id and the
     * item id as text, handed to a RemoveGeofence task. The context argument is used only to read
     * this device's id.
     */
    private void removeGeofence(Context context, String targetAndroidId, int itemId)
    {
        String id = String.valueOf(itemId);

        String androidId = new DeviceId(context).getAndroidId();

        ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();

        dataToSend.add(new BasicNameValuePair("androidId", "" + androidId));
        dataToSend.add(new BasicNameValuePair("targetAndroidId", "" + targetAndroidId));
        dataToSend.add(new BasicNameValuePair("itemid", "" + id));
        dataToSend.add(new BasicNameValuePair("action", "remove"));

        new RemoveGeofence(targetAndroidId, id).execute(dataToSend);
    }


    /**
     * Same request shape as removeGeofence, but with action reset and handed to a ResetGeofence
     * task.
     */
    private void resetGeofence(Context context, String targetAndroidId, int itemId)
    {
        String id = String.valueOf(itemId);

        String androidId = new DeviceId(context).getAndroidId();

        ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();

        dataToSend.add(new BasicNameValuePair("androidId", "" + androidId));
        dataToSend.add(new BasicNameValuePair("targetAndroidId", "" + targetAndroidId));
        dataToSend.add(new BasicNameValuePair("itemid", "" + id));
        dataToSend.add(new BasicNameValuePair("action", "reset"));

        new ResetGeofence(targetAndroidId, id).execute(dataToSend);
    }


    /**
     * Direct index into the list; a position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public Geofence2 getGeofence(int position)
    {
        return geofences.get(position);
    }

    // Makes the popup menu show the item icons via its internal helper
    public static void forceShowIcons(PopupMenu popupMenu) {
        try {
            // getDeclaredFields looks only at PopupMenu's own class, not its superclasses, and the
            // loop stops at the first field named mPopup.
            for (Field field : popupMenu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // Resolves the helper's runtime class, so setForceShowIcon is looked up on it
                    // and then called with true.
                    Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = cls.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a missing field or method, is printed and swallowed, and the
            // menu then shows without icons.
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the row's action menu anchored at view. latitude, longitude and name are
     * passed on as extras. The last argument becomes targetAndroidId for the details screen, while
     * targetAndroidId becomes androidId for the map screen. Each handled item returns true to
     * consume the click; unknown ids return false.
     */
    public void showPopupMenu(Context context, View view, String targetAndroidId, Geofence2 geofence, String latitude, String longitude, String name, String androidId) {
        PopupMenu popup = new PopupMenu(context, view);

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            //Override onMenuItemClick method of OnMenuItemClickListener
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.btn_addmessage:
                        // Same path as tapping the message icon: fetch the message, then edit it.
                        int geofenceNumber = geofence.getId();
                        loadMessages(geofenceNumber, context);
                        return true;
                    case R.id.btn_details:
                        Intent intent = new Intent(context, GeofenceItemActivity.class);
                        intent.setAction("ch.soil2.followappforandroid.CustomListAdapter3");
                        intent.putExtra("targetAndroidId", androidId);
                        intent.putExtra("triggerid", String.valueOf(geofence.getId()));
                        // String.valueOf turns a null address or radius into the text "null" in
                        // the extras.
                        intent.putExtra("adress", String.valueOf(geofence.getAddress()));
                        intent.putExtra("radius", String.valueOf(geofence.getRadius()));
                        intent.putExtra("lat", String.valueOf(latitude));
                        intent.putExtra("lng", String.valueOf(longitude));
                        intent.putExtra("city", "" + name);
                        // The cast on the next line needs context to be an Activity; for a row
                        // click it is the view's context.
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return true;
                    case R.id.btn_removegeofence:

                        // Nothing is removed until the user taps Yes; No or cancel only closes the
                        // dialog.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle("Remove geofence circle?");
                        dialog.setCancelable(true);
                        dialog.setMessage("Geofence on " + geofence.getAddress() + " delete?");
                        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                // Uses the geofence's own target id and id, not the menu's
                                // arguments.
                                removeGeofence(context, geofence.getTargetAndroidId(), geofence.getId());
                            }
                        });

                        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss(); // The do nothing, but close dialog
                            }
                        });

                        AlertDialog alert = dialog.create();
                        alert.show();


                        return true;
                    case R.id.btn_resetgeofence:
                        // Reset follows the same confirm-then-send pattern as remove.
                        AlertDialog.Builder dialog2 = new AlertDialog.Builder(context);
                        dialog2.setTitle("Reset geofence circle?");
                        dialog2.setCancelable(true);
                        dialog2.setMessage("Geofence on " + geofence.getAddress() + " reseting?");
                        dialog2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                resetGeofence(context, geofence.getTargetAndroidId(), geofence.getId());
                            }
                        });

                        dialog2.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss(); // The do nothing, but close dialog
                            }
                        });

                        AlertDialog alert2 = dialog2.create();
                        alert2.show();

                        return true;
                    case R.id.btn_gogeofence:
                        Intent intentgo = new Intent(context, ItemActivity.class);
                        intentgo.setAction("ch.soil2.followappforandroid.CustomListAdapter3");
                        intentgo.putExtra("androidId", targetAndroidId);
                        intentgo.putExtra("lat", String.valueOf(latitude));
                        intentgo.putExtra("lng", String.valueOf(longitude));
                        intentgo.putExtra("city", "" + name);
                        // The selected geofence is stored through GlobalClass before ItemActivity
                        // starts.
                        GlobalClass.setCustomListViewItem3(geofence);
                        context.startActivity(intentgo);
                        ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return true;
                    default:
                        return false;
                }
            }
        });

        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.geofence_item_menu, popup.getMenu());

        // Icons are forced after inflation, once the menu items exist, and before show.
        forceShowIcons(popup);


        popup.show();
    }

    @Override
    public int getCount() {
        return geofences.size();
    }

    @Override
    public Object getItem(int position) {
        return getGeofence(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids do not tell rows apart.
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GeofenceViewHolder holder;

        // When convertView is given, it is a recycled row whose holder is read back from its tag
        // instead of searching its views again.
        View row = convertView;

        // Reuse existing row view
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.geofence_item, parent, false);
            holder = new GeofenceViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (GeofenceViewHolder) row.getTag();
        }

        final Geofence2 geofence = getGeofence(position);

        // getMessage must not be null. An empty message hides the icon with INVISIBLE, which keeps
        // its space; otherwise the icon shows the on or off image depending on whether
        // getMessageState is "on".
        if(geofence.getMessage().isEmpty())
        {
            holder.messageIndicator.setVisibility(View.INVISIBLE);
        } else
        {
            holder.messageIndicator.setVisibility(View.VISIBLE);

            if(geofence.getMessageState().equals("on"))
            {
                // The theme-taking getDrawable overload exists from Lollipop (API 21); older
                // versions use the one-argument form.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    holder.messageIndicator.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.ic_message_white_24dp));
                } else {
                    holder.messageIndicator.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.ic_message_white_24dp, this.context.getTheme()));
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    holder.messageIndicator.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.ic_message_white_off_24dp));
                } else {
                    holder.messageIndicator.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.ic_message_white_off_24dp, this.context.getTheme()));
                }
            }
        }

        final StringBuilder geofenceInfo = new StringBuilder();
        // Chooses the arrow character, background and text from the two enable flags: in only, out
        // only, or both, with one line per direction. Example: in 1, out 1, in count 3, lastIn
        // "null", out count 2, lastOut t gives "Count in: 3\nCount out: 2 | Last: t". Any other
        // flag pair leaves the arrow text "none", the info empty and the background unchanged.
        String typeArrow = "none";
        if(geofence.getInEnabled() == 1 && geofence.getOutEnabled() == 0) {
            typeArrow = "\u2190";

            holder.typeView.setBackgroundResource(R.drawable.edittext_rounded_in);

            geofenceInfo.append("Count in: " + geofence.getInCount());

            // The last time is compared with the text "null", which marks no recorded time; an
            // actual null here would throw.
            if(!geofence.getLastIn().equals("null")) {
                geofenceInfo.append(" | ");
                geofenceInfo.append("Last: " + geofence.getLastIn() + "");
            }
        } else if(geofence.getInEnabled() == 0 && geofence.getOutEnabled() == 1)
        {
            typeArrow = "\u2192";

            holder.typeView.setBackgroundResource(R.drawable.edittext_rounded_out);

            geofenceInfo.append("Count out: " + geofence.getOutCount());

            if(!geofence.getLastOut().equals("null")){
                geofenceInfo.append(" | ");
                geofenceInfo.append("Last: " + geofence.getLastOut() + "");}
        } else if(geofence.getInEnabled() == 1 && geofence.getOutEnabled() == 1)
        {
            typeArrow = "\u21C4";

            holder.typeView.setBackgroundResource(R.drawable.edittext_rounded_inout);

            geofenceInfo.append("Count in: " + geofence.getInCount());

            if(!geofence.getLastIn().equals("null")) {
                geofenceInfo.append(" | ");
                geofenceInfo.append("Last: " + geofence.getLastIn());
            }

            geofenceInfo.append("\n");

            geofenceInfo.append("Count out: " + geofence.getOutCount());

            if(!geofence.getLastOut().equals("null")) {
                geofenceInfo.append(" | ");
                geofenceInfo.append("Last: " + geofence.getLastOut() + "");}
        }

        int id = geofence.getId();
        String androidId = geofence.getAndroidId();
        // Copied into finals for the listeners below. Each bind replaces the row's listeners, so a
        // recycled row acts on its current geofence.
        final String targetAndroidId = geofence.getTargetAndroidId();
        final double lat = geofence.getLatitude();
        final double lng = geofence.getLongitude();
        final String address = geofence.getAddress();
        final Context ctx = this.context;
        final TextView typeView = holder.typeView;

        holder.addressView.setText(geofenceInfo.toString());

        String name = geofence.getAddress();
        // Each ", " starts a new line; for example, "Street 1, Town" shows on two lines.
        name = name.replaceAll(", ", "\n");

        holder.dateTimeView.setText(geofence.getRadius() + " meters");
        holder.cityView.setText("" + name);
        holder.typeView.setText(typeArrow);
        holder.typeView.setTextColor(Color.WHITE);


        // Uses the tapped view's context, which MessageFetchTask needs for its dialogs.
        holder.messageIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int geofenceNumber = geofence.getId();
                loadMessages(geofenceNumber, v.getContext());
            }
        });

        // Tap and long press both open the menu anchored at the type view; the address serves as
        // the name, and targetAndroidId fills both id arguments.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopupMenu(v.getContext(), typeView, targetAndroidId, geofence, String.valueOf(lat), String.valueOf(lng), address, targetAndroidId);
            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopupMenu(v.getContext(), typeView, targetAndroidId, geofence, String.valueOf(lat), String.valueOf(lng), address, targetAndroidId);
                // Returning true consumes the long press, so no click follows.
                return true;
            }
        });

        return row;
    }

}
