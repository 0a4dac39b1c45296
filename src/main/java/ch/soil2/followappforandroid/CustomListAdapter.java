/*
 * Binds a list of Geofence entries to rows showing postcode and city, date, and address with
 * country, and opens TopLocationActivityItem for the tapped row. getView reuses recycled row views
 * through a ViewHolder kept in the view tag, then rebinds the text and both listeners each time.
 * Click and long click do the same thing: the row's Geofence is put into GlobalClass and its
 * device id into the Intent before the activity starts.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The adapter for the Listview of the GPS Locations.
 *
 */
public class CustomListAdapter extends BaseAdapter {

    public static final String BROADCAST_ACTION =
            "ch.soil2.followappforandroid.CustomListAdapter";

    Activity activityF;
    Context context;
    ArrayList<Geofence> internalList;
    LayoutInflater inflter;
    Animation anim;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show once the adapter is
     * told to refresh.
     */
    public CustomListAdapter(Context applicationContext, ArrayList<Geofence> liste) {
        this.context = applicationContext;
        this.internalList=liste;
        anim = AnimationUtils.loadAnimation(context, R.anim.fly_in_from_top_corner);
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return internalList.size();
    }

    @Override
    public Geofence getItem(int position) {
        return internalList.get(position);
    }

    /**
     * Every row reports id 0, so row ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view;
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // ViewHolder attached as the tag. Otherwise the tag set here is read back.
        if (convertView == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.locationlist_item, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();

        }

        // String concatenation turns a null postcode, city, address or date into the text "null"
        // rather than failing.
        viewHolder.txtcity.setText(internalList.get(i).getPostcode() + " " + internalList.get(i).getCity());
        viewHolder.txtdatetime.setText("" + internalList.get(i).getDate());
        viewHolder.txtadress.setText(internalList.get(i).getAddress() + " (" + internalList.get(i).getCountry() + ")");
        final String fDevice = internalList.get(i).getDevice();
        Geofence item = getItem(i);

        // Captured on each bind, so when a recycled row is reused the new listeners refer to the
        // current position's Geofence.
        final Geofence topLocation = internalList.get(i);
        final Context context = this.context;
        viewHolder.containeritem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //Starte das Intent um aktuelle Werte seitenspezifisch anzuzeigen

                Intent intentlocations = new Intent(arg0.getContext(), TopLocationActivityItem.class);
                intentlocations.putExtra("androidId", fDevice);

                // The row object travels through GlobalClass rather than the Intent, and it is set
                // before startActivity.
                GlobalClass.setCustomListViewItem(topLocation);
                arg0.getContext().startActivity(intentlocations);

                ((Activity) arg0.getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }
        });

        viewHolder.containeritem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                Intent intentlocations = new Intent(arg0.getContext(), TopLocationActivityItem.class);
                intentlocations.putExtra("androidId", fDevice);
                GlobalClass.setCustomListViewItem(topLocation);
                arg0.getContext().startActivity(intentlocations);

                ((Activity) arg0.getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        return view;
    }

    static class ViewHolder {

        TextView txtcity;
        TextView txtdatetime;
        TextView txtadress;
        LinearLayout containeritem;

        ViewHolder(View view) {
            txtcity = view.findViewById(R.id.txtcity);
            txtdatetime = view.findViewById(R.id.txtdatetime);
            txtadress = view.findViewById(R.id.txtadress);
            containeritem = view.findViewById(R.id.locationlist_item);

        }
    }

}
