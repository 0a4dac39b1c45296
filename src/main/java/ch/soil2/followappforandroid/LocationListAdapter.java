/*
 * Binds a list of AppSettings entries to rows of the toplocations layout. Each row's icon, tint
 * and opacity are chosen from the entry's getZipCode status ("yes", "no", "pending" or anything
 * else). The same status decides what row clicks and long clicks do: they open popup menus or a
 * ConnectDialog. Menu choices start activities, show dialogs, or post name/value lists to the
 * server through AsyncTasks. Each task shows a ProgressDialog before the post and, after it,
 * parses the JSON reply, acting only when "success" equals "1". The context, activity and items
 * given to the constructor are shared by every row, menu and task.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows come from getView; getItem and getEntry both read the same items list by position.
 */
public class LocationListAdapter extends BaseAdapter {

    /**
     * Used for resources, tint colours, Picasso requests and the device id in the row and menu
     * code.
     */
    Context context;
    Animation flyInAnimation;
    /**
     * Handed to ConnectDialog and DetailListDialog, which take it separately from the Context.
     */
    Activity activity;
    LayoutInflater inflater;
    /**
     * The caller's list reference is stored, not copied, so getCount and getView read whatever
     * that list holds at the time they run.
     */
    ArrayList<AppSettings> items;

    public LocationListAdapter(Context context, ArrayList<AppSettings> items, Activity activity) {
        this.context = context;
        this.activity = activity;
        // A null list is swapped for an empty one, so getCount returns 0 instead of throwing.
        if (items == null) {
            items = new ArrayList<AppSettings>();
        }
        this.items = items;
        this.flyInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fly_in_from_top_corner);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public AppSettings getEntry(int position) {
        // Positions must be in 0..size-1; ArrayList.get throws IndexOutOfBoundsException
        // otherwise.
        return items.get(position);
    }

    /**
     * Builds the parameters androidId (this device), targetAndroidId and action "remove", then
     * hands them to a SendPermissionTask together with the given button. showMoreMenu passes null
     * for the button.
     */
    private void sendRemoveRequest(Context context, String targetAndroidId,Button btnremove ){
        // Get app DeviceId
        String deviceId = new DeviceId(context).getAndroidId();
        // Send remove request to server
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Concatenating with "" turns any value, null included, into text, so a null id is sent as
        // "null".
        params.add(new BasicNameValuePair("androidId", "" + deviceId));
        params.add(new BasicNameValuePair("targetAndroidId", "" + targetAndroidId));
        params.add(new BasicNameValuePair("action", "remove"));
        SendPermissionTask sendTask = new SendPermissionTask(btnremove,null);
        sendTask.execute(params);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when there is no recycled view, and its ViewHolder is kept in
        // the tag so later binds skip findViewById. A recycled row keeps whatever the previous
        // entry set, so every visibility, alpha and tint below has to be set on every path that
        // depends on it.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.toplocations, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getPhone fills distanceText and getFirstName fills dateTimeText; the "" prefix makes
        // both plain strings.
        holder.distanceText.setText("" + items.get(position).getPhone());
        holder.dateTimeText.setText("" + items.get(position).getFirstName());
        // hide informations
        GlobalClass.getShowExtendInformations();
        // Only the exact value "off" hides both texts; any other value shows them. Both branches
        // are needed so a recycled row does not keep the other state.
        if (GlobalClass.getShowExtendInformations().equals("off")) {
            holder.distanceText.setVisibility(View.GONE);
            holder.dateTimeText.setVisibility(View.GONE);
        } else {
            holder.distanceText.setVisibility(View.VISIBLE);
            holder.dateTimeText.setVisibility(View.VISIBLE);
        }
        // "on" shows the dot and "off" hides it. Any other value leaves the dot as the recycled
        // row had it.
        switch (items.get(position).getWebsite()) {
            case "on":
                holder.greenDot.setVisibility(View.VISIBLE);
                break;
            case "off":
                holder.greenDot.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        final AppSettings entry = getEntry(position);

        // The count must parse as an int, because Integer.parseInt throws NumberFormatException
        // for other text. For example, "3" shows a badge reading 3, while "0" sets the text but
        // hides the badge.
        String countgeofences = entry.getGeofenceCount();
        if (Integer.parseInt(countgeofences) > 0) {
            holder.geofenceCount.setText(countgeofences);
            holder.geofenceCount.setVisibility(View.VISIBLE);
        } else {
            holder.geofenceCount.setText(countgeofences);
            holder.geofenceCount.setVisibility(View.GONE);
        }
        // Status chooses the icon and opacity. For "yes" the icon is the person's image or a check
        // mark, for "no" and other values an add-location icon faded by getUserId, and for
        // "pending" a history icon.
        switch (entry.getZipCode()) {
            case "yes":
                // setIcon follow okay, at full opacity whatever the recycled row held
                holder.icon.setAlpha(1.0f);
                /* Image link  */
                String url = entry.getLanguage();
                // Notes are put directly before the last name with no separator. For example,
                // notes "A" and last name "B" give "AB". getNotes must not be null here.
                if (entry.getNotes().length() > 0) {
                    holder.cityText.setText("" + entry.getNotes() + "" + items.get(position).getLastName());
                } else {
                    holder.cityText.setText("" + items.get(position).getLastName());
                }

                // Any link shorter than 4 characters, such as "" or "n/a", counts as no image, so
                // the row shows the check icon with the yes tint.
                if (url.length() < 4) { // no valid image url

                    // setBackgroundTintList exists only from API 21; older devices keep the
                    // layout's own background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holder.icon.setBackgroundTintList(
                                ColorStateList.valueOf(this.context.getResources().getColor(R.color.iconStatusYes)));
                    }
                    holder.icon.setImageResource(R.mipmap.ic_check_circle_white_48dp);


                } else { // try show image
                    // get image information
                    RequestCreator requestCreater = null;

                    // Above KITKAT, Picasso uses fit(), which sizes the image to the ImageView's
                    // measured bounds, and shows the check icon as a placeholder. On older
                    // versions it resizes to the check drawable's intrinsic size instead. Both
                    // paths crop to a circle with CircleTransform.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        requestCreater = Picasso.with(this.context)
                                .load(url)
                                .placeholder(R.mipmap.ic_check_circle_white_48dp)
                                .error(R.mipmap.ic_check_circle_white_48dp)
                                .transform(new CircleTransform())
                                .fit();
                            /* load image and callback */
                        requestCreater.into(holder.icon, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // A failed load falls back to exactly what a row without a link
                                // shows: the yes tint and the check icon.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    holder.icon.setBackgroundTintList(
                                            ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusYes)));
                                }
                                holder.icon.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                            }
                        });
                    } else {
                        // The check drawable's intrinsic size becomes the target size, so the
                        // downloaded image matches the fallback icon's dimensions.
                        Drawable myDrawable = this.context.getResources().getDrawable(R.mipmap.ic_check_circle_white_48dp);
                        int height = myDrawable.getIntrinsicHeight();
                        int width = myDrawable.getIntrinsicWidth();
                        requestCreater = Picasso.with(this.context)
                                .load(url)
                                .error(R.mipmap.ic_check_circle_white_48dp)
                                .resize(width, height)
                                .transform(new CircleTransform());

                        requestCreater.into(holder.icon, new Callback() {

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // Same fallback as the other version branch: the yes tint and the
                                // check icon.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    holder.icon.setBackgroundTintList(
                                            ColorStateList.valueOf(context.getResources().getColor(R.color.iconStatusYes)));
                                }
                                holder.icon.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                            }
                        });
                    }
                }
                break;
            // Status "no" shows the add icon with the no tint and fades it by getUserId.
            case "no":
                // setIcon add
                holder.cityText.setText("" + items.get(position).getLastName());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.icon.setBackgroundTintList(
                            ColorStateList.valueOf(this.context.getResources().getColor(R.color.iconStatusNo)));
                }

                holder.icon.setImageResource(R.mipmap.ic_add_location_white_48dp);

                // Alpha is reset first because a recycled row may still hold a lower value. For
                // getUserId of 50 or less, no branch below changes it, so the icon stays fully
                // opaque.
                holder.icon.setAlpha(1.0f);

                // Thresholds run from largest to smallest and the first match wins. For example,
                // 15000 passes "> 10000" and gives 0.2, 750 passes "> 500" and gives 0.6, and 60
                // gives 0.9.
                if (entry.getUserId() > 100000) {
                    holder.icon.setAlpha(0.1f);
                } else if (entry.getUserId() > 10000) {
                    holder.icon.setAlpha(0.2f);
                } else if (entry.getUserId() > 5000) {
                    holder.icon.setAlpha(0.3f);
                } else if (entry.getUserId() > 2000) {
                    holder.icon.setAlpha(0.4f);
                } else if (entry.getUserId() > 1000) {
                    holder.icon.setAlpha(0.5f);
                } else if (entry.getUserId() > 500) {
                    holder.icon.setAlpha(0.6f);
                } else if (entry.getUserId() > 200) {
                    holder.icon.setAlpha(0.7f);
                } else if (entry.getUserId() > 100) {
                    holder.icon.setAlpha(0.8f);
                } else if (entry.getUserId() > 50) {
                    holder.icon.setAlpha(0.9f);
                }
                break;
            // Pending rows get the history icon at full opacity; their click and long click do
            // nothing.
            case "pending":
                // setIcon pending
                holder.cityText.setText("" + items.get(position).getLastName());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.icon.setBackgroundTintList(
                            ColorStateList.valueOf(this.context.getResources().getColor(R.color.iconStatusPending)));
                }

                holder.icon.setImageResource(R.mipmap.ic_history_white_48dp);
                holder.icon.setAlpha(1.0f);
                break;
            // Any other status is drawn like "no". Here the final else sets 1.0 instead of a reset
            // beforehand, so a getUserId of 30 also ends fully opaque.
            default:
                // setIcon add
                holder.cityText.setText("" + items.get(position).getLastName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.icon.setBackgroundTintList(
                            ColorStateList.valueOf(this.context.getResources().getColor(R.color.iconStatusNo)));
                }
                holder.icon.setImageResource(R.mipmap.ic_add_location_white_48dp);
                if (entry.getUserId() > 100000) {
                    holder.icon.setAlpha(0.1f);
                } else if (entry.getUserId() > 10000) {
                    holder.icon.setAlpha(0.2f);
                } else if (entry.getUserId() > 5000) {
                    holder.icon.setAlpha(0.3f);
                } else if (entry.getUserId() > 2000) {
                    holder.icon.setAlpha(0.4f);
                } else if (entry.getUserId() > 1000) {
                    holder.icon.setAlpha(0.5f);
                } else if (entry.getUserId() > 500) {
                    holder.icon.setAlpha(0.6f);
                } else if (entry.getUserId() > 200) {
                    holder.icon.setAlpha(0.7f);
                } else if (entry.getUserId() > 100) {
                    holder.icon.setAlpha(0.8f);
                } else if (entry.getUserId() > 50) {
                    holder.icon.setAlpha(0.9f);
                } else {
                    holder.icon.setAlpha(1.0f);
                }

                break;

        }

        final Context context = this.context;

        // onClick
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener uses the entry captured when the row was bound. "yes" opens the
                // track menu, passing getStreet as the androidId and getLanguage as the name.
                switch (entry.getZipCode()) {
                    case "yes":
                        showTrackMenu(v.getContext(), v, entry.getStreet(), entry, entry.getLanguage());
                        break;
                    case "no":
                        new ConnectDialog(v.getContext(), activity, entry).show();
                        break;
                    case "pending":
                        // do nothing
                        break;
                    default:
                        break;
                }
            }
        });
        // onLongClick
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click on "yes" goes straight to the settings menu. Returning true
                // consumes the event, so no normal click follows it.
                switch (entry.getZipCode()) {
                    case "yes":
                        showMoreMenu(v.getContext(), v, entry.getStreet(), entry, entry.getLanguage());
                        break;
                    case "no":
                        new ConnectDialog(v.getContext(), activity, entry).show();
                        break;
                    case "pending":
                        // do nothing
                        break;
                    default:
                        break;
                }
                return true;
            }
        });


        return convertView;
    }

    /**
     * Shows grid_item_menu anchored on the clicked view. Most actions read item.getStreet() again
     * rather than the androidId argument; callers in this adapter pass the same value for both.
     */
    public void showTrackMenu(final Context context, final View v, final String androidId, final AppSettings item, final String name) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(context, v);

        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                switch (id) {

                    // The alerts entry only shows a toast.
                    case R.id.btn_alerts:
                        Toast.makeText(context, "Action for alert manager..", Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.btn_geofence:
                        // context must be an Activity, because each activity start here is
                        // followed by a cast to Activity for the fade transition.
                        Intent intent = new Intent(context, GeofenceActivity.class);
                        intent.putExtra("androidId", item.getStreet());
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return true;
                    case R.id.btn_showlastroutes:
                        // Start LastRoutesActivity
                        Intent intent2 = new Intent(context, LastRoutesActivity.class);
                        intent2.putExtra("androidId", item.getStreet());
                        context.startActivity(intent2);
                        ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return true;
                    case R.id.btn_settings:
                        // The settings entry opens the second menu on the same anchor view.
                        showMoreMenu(context, v, androidId, item, name);
                        return true;
                        
                    case R.id.btn_showtoplocations:
                        // Start TopLocationActivity
                        Intent intent3 = new Intent(context, TopLocationActivity.class);
                        intent3.putExtra("androidId", item.getStreet());
                        context.startActivity(intent3);
                        ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return true;
                    // Builds the ItemActivity intent with the trackthis action and extras taken
                    // from the item's getters, but does not start it. GetStartTrackingTask starts
                    // it only after the server replies with success "1".
                    case R.id.btn_trackthis:
                        Intent intent4 = new Intent(context, ItemActivity.class);
                        intent4.setAction("ch.soil2.followappforandroid.trackthis");
                        intent4.putExtra("androidId", item.getStreet());
                        intent4.putExtra("city", item.getLastName());
                        intent4.putExtra("lat", item.getCountry());
                        intent4.putExtra("lng", item.getState());
                        intent4.putExtra("timelaps", item.getFirstName());
                        intent4.putExtra("elevation", item.getUserId());
                        intent4.putExtra("altitude", item.getImageUrl());
                        intent4.putExtra("speed", item.getCity());
                        // Appending "" makes the status and the language string extras.
                        intent4.putExtra("diferenz", item.getStatus() + "");
                        intent4.putExtra("imageurl", item.getLanguage() + "");

                        // Get app DeviceId
                        String deviceId = new DeviceId(context).getAndroidId();
                        // Send start tracking request to server
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("androidId", "" + deviceId));
                        params.add(new BasicNameValuePair("targetAndroidId", "" + item.getStreet()));
                        params.add(new BasicNameValuePair("action", "starttracking"));
                        // The task receives the prepared intent and the context it needs to start
                        // it.
                        GetStartTrackingTask startTrackingTask = new GetStartTrackingTask(intent4, context);
                        startTrackingTask.execute(params);

                        return true;
                    default:
                        // Returning false leaves ids that are not listed here unhandled.
                        return false;
                }
            }
        });

        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.grid_item_menu, popup.getMenu());

        // Icons have to be forced before show(), while the popup helper is not yet displayed.
        forceShowMenuIcons(popup);

        popup.show();
    }

    /**
     * Shows grid_item_menu_sub with three actions: fetch details, set a local alias, and remove
     * the permission. The dismiss listener does nothing.
     */
    public void showMoreMenu(final Context context, final View v, final String androidId, final AppSettings item, final String name) {
        //creating a popup menu
        final PopupMenu popup = new PopupMenu(context, v);
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();

                switch (id) {
                    // This request uses the key androidIdOther rather than targetAndroidId.
                    // GetDetailOfAndroidId adds installer fields to the same list before posting
                    // it.
                    case R.id.btn_details:
                        String deviceId = new DeviceId(context).getAndroidId();
                        // Request details from server
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("androidId", "" + deviceId));
                        params.add(new BasicNameValuePair("androidIdOther", "" + item.getStreet()));
                        params.add(new BasicNameValuePair("action", "basedetails"));
                        GetDetailOfAndroidId detailTask = new GetDetailOfAndroidId(context, item, name);
                        detailTask.execute(params);
                        return true;
                    // Shows an EditText prefilled with the current alias. When no alias is stored,
                    // the title reads "Changing anonymous".
                    case R.id.btn_setname:
                        final EditText input = new EditText(context);
                        input.setHint("Input alias..");
                        input.setText("" + GlobalClass.getShortName(androidId));
                        String nameInfo;
                        if (GlobalClass.getShortName(androidId).length() > 0) {
                            input.setText("" + GlobalClass.getShortName(androidId));
                            nameInfo = "Changing " + GlobalClass.getShortName(androidId);
                        } else {
                            nameInfo = "Changing anonymous";
                        }
                        // Focus is requested before the dialog is built so the input field is
                        // active when it appears.
                        input.requestFocus();
                        new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(nameInfo)
                                .setMessage("Changing the name of " + androidId + " to a unique alias:")
                                .setView(input)
                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                    // Saving stores the alias locally and broadcasts the change
                                    // before the server request. The local name changes whatever
                                    // the server replies.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String value = input.getText().toString();
                                        // Change name
                                        GlobalClass.setShortName(androidId, value);
                                        // LocalBroadcastManager delivers the intent only to
                                        // receivers registered in this app's process, with Type
                                        // "online" and uniqueId "afterchangename".
                                        Intent intent = new Intent("ch.soil2.followappforandroid.CustomGridViewAdapter");
                                        intent.putExtra("Type", "online");
                                        intent.putExtra("uniqueId", "afterchangename");
                                        android.support.v4.content.LocalBroadcastManager.getInstance(GlobalClass.getAppContext()).sendBroadcast(intent);

                                        String deviceId = new DeviceId(context).getAndroidId();
                                        // Send name information to server
                                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                                        // The server gets this device's id, the target id and the
                                        // new alias under the action setnameinfo.
                                        params.add(new BasicNameValuePair("androidId", "" + deviceId));
                                        params.add(new BasicNameValuePair("targetAndroidId", "" + androidId));
                                        params.add(new BasicNameValuePair("targetAndroidName", "" + value));
                                        params.add(new BasicNameValuePair("action", "setnameinfo"));
                                        GetNameInfo nameTask = new GetNameInfo();
                                        nameTask.execute(params);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Canceled.
                                    }
                                }).create().show();
                        return true;
                    // Removal needs a confirmation. Yes closes the dialog and sends the remove
                    // request with no button; No, or cancelling with back, closes it without
                    // sending.
                    case R.id.btn_removepermission:
                        AlertDialog.Builder alert_box = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                        alert_box.setTitle("Remove permission?");
                        alert_box.setCancelable(true);
                        alert_box.setMessage("Attention! If you are outside the appropriate circle, a new connection is only possible when you make a new connection request.");
                        alert_box.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendRemoveRequest(context, androidId, null);
                            }
                        });
                        alert_box.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                        alert_box.create().show();
                        return true;
                    default:
                        return false;
                }
            }
        });

        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.grid_item_menu_sub, popup.getMenu());
        forceShowMenuIcons(popup);

        popup.show();

    }

    /**
     * Raw AsyncTask whose params[0] must be the name/value list. The progress dialog opens on the
     * UI thread, the post runs in the background, and the result is handled back on the UI thread.
     */
    private class GetStartTrackingTask extends AsyncTask {

        private Intent intent = null;
        private Context context = null;
        ProgressDialog dialog;

        public GetStartTrackingTask(Intent intent, Context context) {
            this.intent = intent;
            this.context = context;

        }

        @Override
        protected void onPreExecute() {
            // Display progress dialog while processing
            dialog = ProgressDialog.show(context, null, "Starting live service..", true);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The unchecked cast assumes execute was given exactly one ArrayList of NameValuePair.
            ArrayList<NameValuePair> values = (ArrayList<NameValuePair>) params[0];

            String output;

            // Submit start request to server
            Log.d("SendStartTask", "" + values.toString());
            try {
                // The 500 ms sleep runs on the background thread, so it delays the request without
                // blocking the UI.
                SystemClock.sleep(500);
                output = ApiClient.httpPost("https://server.example/api/apps/followappforandroid/apt_starttask.api", values);
            } catch (Exception e) {
                Log.d("SendStartTask", "" + e.getMessage());
                // Any failure becomes "{}". That object has no "success" key, so getString throws
                // JSONException in onPostExecute; the dialog is dismissed and the activity is not
                // started.
                output = "{}";
            }
            return output;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                JSONObject json = new JSONObject((String) result);
                // Handle result of start request
                if (json.getString("success").equals("1")) {
                    this.context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                // The dialog is dismissed on both the success and the failure path, so it never
                // stays open after a reply is parsed.
                dialog.dismiss();
            } catch (JSONException er) { //maybe error parsing JSON
                dialog.dismiss();
            }
        }

    }

    /**
     * Same three-step flow as the start task, but a successful reply opens DetailListDialog
     * instead of an activity.
     */
    private class GetDetailOfAndroidId extends AsyncTask {

        private Context context = null;
        private AppSettings item = null;
        private String name = null;

        ProgressDialog dialog;

        public GetDetailOfAndroidId(Context context, AppSettings item, String name) {
            this.context = context;
            this.item = item;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            // Display progress dialog while processing
            dialog = ProgressDialog.show(context, null, "Fetching details..", true);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            ArrayList<NameValuePair> values = (ArrayList<NameValuePair>) params[0];

            // check valid app information with installerId
            String storeVersion = "" + GlobalClass.hasInstallerPackage(GlobalClass.getAppContext());
            // These three pairs are added to the caller's list itself, on the background thread,
            // before the post.
            values.add(new BasicNameValuePair("isStoreVersion", storeVersion));
            values.add(new BasicNameValuePair("verifyInstallerId", "" + GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
            values.add(new BasicNameValuePair("installerSource", "" + GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));


            String output;

            // Request details from server
            Log.d("GetDetailOfAndroidId", "" + values.toString());
            try {
                SystemClock.sleep(500);
                // A failed post gives "{}", which onPostExecute handles through its JSONException
                // catch.
                output = ApiClient.httpPost("https://server.example/api/apps/followappforandroid/apt_details.api", values);
            } catch (Exception e) {
                Log.d("GetDetailOfAndroidId", "" + e.getMessage());
                output = "{}";
            }
            return output;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                JSONObject json = new JSONObject((String) result);
                // Handle result of details request
                if (json.getString("success").equals("1")) {
                    // The dialog is closed before the list is read. A reply with success "1" but
                    // no "list" array throws JSONException and lands in the catch.
                    dialog.dismiss();
                    JSONArray jsonarray = json.getJSONArray("list");
                    // Uses the adapter's activity field together with this task's own context,
                    // item and name.
                    new DetailListDialog(this.context, activity, item, jsonarray,name).show();
                } else {
                    dialog.dismiss();
                }
            } catch (JSONException er) { //maybe error parsing JSON
                dialog.dismiss();
            }
        }

    }

    /**
     * Static holder that caches a row's child views so getView looks each one up only once per
     * inflated row. Its fields are package-visible and read directly by getView.
     */
    static class ViewHolder {
        TextView distanceText;
        RelativeLayout container;
        TextView cityText;
        TextView dateTimeText;
        ImageView icon;
        ImageView greenDot;
        /**
         * The geofence badge is held as an EditText, matching the cast in the constructor.
         */
        EditText geofenceCount;

        ViewHolder(View viewRoot) {
            distanceText = (TextView) viewRoot.findViewById(R.id.txtdistanz);
            cityText = (TextView) viewRoot.findViewById(R.id.city);
            dateTimeText = (TextView) viewRoot.findViewById(R.id.txtdatetime);
            container = (RelativeLayout) viewRoot.findViewById(R.id.topLocationContainer);
            icon = (ImageView) viewRoot.findViewById(R.id.imageViewIcon);
            greenDot = (ImageView) viewRoot.findViewById(R.id.dot_green);
            geofenceCount = (EditText) viewRoot.findViewById(R.id.text_countgeofence);
        }
    }

    // show menu icons
    public static void forceShowMenuIcons(final PopupMenu popupMenu) {
        // Uses reflection to reach the PopupMenu field named mPopup and call
        // setForceShowIcon(true) on the helper object it holds. Only fields declared on the
        // popup's runtime class are searched. Any Throwable is caught and printed, so the menu
        // still shows, without icons, when the field or method is absent.
        try {
            for (final Field field : popupMenu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    // getMethod finds public methods only, and the call is made with a boolean
                    // argument of true.
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    // Stops at the first field named mPopup.
                    break;
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }
}
