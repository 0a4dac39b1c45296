/*
 * Feeds a list view with GeofenceHistoryEntry rows, each showing whether the event was an entry or
 * an exit, its date and its distance. Tapping a row opens ItemActivity at that entry's position.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryListAdapter extends BaseAdapter {

    /**
     * The caller's list, kept by reference.
     */
    ArrayList<GeofenceHistoryEntry> historyItems;
    LayoutInflater inflater;
    Context context;

    /**
     * Caches the row's child views, stored in the row's tag at inflation.
     */
    static class HistoryViewHolder {
        public HistoryViewHolder(View row)
        {
            this.distanceView = (TextView) row.findViewById(R.id.txtdistance);
            this.dateView = (TextView) row.findViewById(R.id.txtdate);
            this.typeImage = (ImageView) row.findViewById(R.id.imgType);
            this.itemLayout = (LinearLayout) row.findViewById(R.id.geofence_historyitem);
        }

        TextView distanceView;
        TextView dateView;
        LinearLayout itemLayout;
        ImageView typeImage;

    }

    public HistoryListAdapter(Context context, ArrayList<GeofenceHistoryEntry> historyItems) {
        this.context = context;
        this.historyItems = historyItems;
        this.inflater = LayoutInflater.from(context);
    }

    public GeofenceHistoryEntry getHistoryItem(int position)
    {
        return historyItems.get(position);
    }

    @Override
    public int getCount() {
        return historyItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getHistoryItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not identify entries.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;

        View row = convertView;

        // Reuse existing row view
        if (convertView == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.geofence_historyitem, parent, false);
            holder = new HistoryViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (HistoryViewHolder) row.getTag();
        }

        GeofenceHistoryEntry item = getHistoryItem(position);
        // Stays "none" unless exactly one of the in and out flags is 1; in that case the image
        // view also keeps whatever image the reused row had.
        String type = "none";

        if(item.getInFlag() == 1 && item.getOutFlag() == 0) {

            // The theme-taking getDrawable overload needs Lollipop; here the theme comes from the
            // application context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.typeImage.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.timeline_geofence_in, this.context.getApplicationContext().getTheme()));
            } else {
                holder.typeImage.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.timeline_geofence_in));
            }

            type = "In";
        } else if(item.getInFlag() == 0 && item.getOutFlag() == 1) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.typeImage.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.timeline_geofence_out, this.context.getApplicationContext().getTheme()));
            } else {
                holder.typeImage.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.timeline_geofence_out));
            }

            type = "Out";
        }

        // Captured as finals for the click listener, which is replaced on each bind, so recycled
        // rows open their current entry.
        final String androidId = item.getAndroidId();
        final String lat  = item.getLatitude();
        final String lng  = item.getLongitude();
        final String city = item.getCity();

        // Reads, for example, "In at <date>", or "none at <date>" when no single flag is set.
        holder.dateView.setText("" + type + " at " + item.getDate());
        holder.distanceView.setText(item.getDistance() + " meters distance");



        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Latitude and longitude travel as text, and String.valueOf turns a null into
                // "null". The cast after startActivity requires the view's context to be an
                // Activity.
                Intent intent = new Intent(v.getContext(), ItemActivity.class);
                intent.setAction("ch.soil2.followappforandroid.CustomListAdapter4");
                intent.putExtra("androidId", androidId);
                intent.putExtra("lat", String.valueOf(lat));
                intent.putExtra("lng", String.valueOf(lng));
                intent.putExtra("city", "" + city);
                v.getContext().startActivity(intent);
                ((Activity) v.getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        return row;
    }

}
