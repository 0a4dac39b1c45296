/*
 * Feeds a list view with Geofence2 rows showing the address, the radius with the owner's display
 * name, an optional message and a static map image loaded by Picasso. The map image URLs live in a
 * separate list, filled through addMapImageUrl and indexed by the same positions as the geofences,
 * so each shown position needs its URL added first.
 */
package ch.soil2.followappforandroid;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyGeofenceListAdapter extends BaseAdapter {

    ArrayList<Geofence2> geofences;
    LayoutInflater inflater;
    Context context;
    Animation flyInAnimation;

    /**
     * Parallel to geofences: getView reads mapImageUrls.get(position), which throws
     * IndexOutOfBoundsException for a position that has no URL yet.
     */
    private ArrayList<String> mapImageUrls = null;

    public MyGeofenceListAdapter(Context context, ArrayList<Geofence2> geofences) {
        this.context = context;
        this.geofences = geofences;

        this.flyInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fly_in_from_top_corner);

        this.inflater = LayoutInflater.from(context);

        mapImageUrls = new ArrayList<String>();
    }

    public Geofence2 getGeofence(int position)
    {
        return geofences.get(position);
    }

    /**
     * ArrayList.add(index, value) inserts and shifts later URLs up one: adding at 0 to [a, b]
     * gives [url, a, b]. position must be between 0 and the current size.
     */
    public void addMapImageUrl(int position, String url)
    {
        mapImageUrls.add(position, url);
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyGeofenceViewHolder holder;

        View row = convertView;

        // Reuse existing row view
        if (convertView == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.mygeofence_item, parent, false);
            holder = new MyGeofenceViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (MyGeofenceViewHolder) row.getTag();
        }

        // The name is the short name from GlobalClass when that is non-empty, else "Demo User" for
        // the one fixed demo id, else the raw androidId.
        String name = GlobalClass.getShortName("" + geofences.get(position).getAndroidId()).length() > 0 ? GlobalClass.getShortName("" + geofences.get(position).getAndroidId()):geofences.get(position).getAndroidId().equals("1946a237539bhu11")?"Demo User":""+geofences.get(position).getAndroidId();

        holder.distanceView.setText("" + geofences.get(position).getAddress());
        holder.dateTimeView.setText(geofences.get(position).getRadius() + " meter radius from " + name);
        // The count text is filled, but the view is hidden right after.
        holder.countView.setText("" + geofences.get(position).getInCount() + geofences.get(position).getOutCount());

        holder.countView.setVisibility(View.GONE);

        // The message shows only when it is non-empty and its state is "on". The other branches
        // hide the view and clear its text, so a recycled row drops an old message.
        if(!geofences.get(position).getMessage().isEmpty()) {
            holder.messageView.setVisibility(View.VISIBLE);

            if(geofences.get(position).getMessageState().equals("on")) {
                holder.messageView.setVisibility(View.VISIBLE);
                holder.messageView.setText("Message: " + geofences.get(position).getMessage());
            } else {
                holder.messageView.setVisibility(View.GONE);
                holder.messageView.setText("");
            }
        } else {
            holder.messageView.setVisibility(View.GONE);
            holder.messageView.setText("");
        }

        String androidId = geofences.get(position).getAndroidId();

        // Above KitKat the request adds a placeholder while loading. Both paths show an error
        // image on failure and load into the map view asynchronously.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

            com.squareup.picasso.Picasso.with(context)
                    .load(mapImageUrls.get(position))
                    .placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_failed)
                    .a(new ImageFadeListener())
                    .into(holder.mapImageView);

        } else {
            com.squareup.picasso.Picasso.with(context).load(mapImageUrls.get(position))
                    .error(R.drawable.ic_failed)
                    .a(new ImageFadeListener())
                    .into(holder.mapImageView);


        }


        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        return row;
    }

    /**
     * Child views found once per inflated row and kept in its tag.
     */
    static class MyGeofenceViewHolder {

        TextView distanceView;
        TextView dateTimeView;
        TextView countView;
        TextView messageView;
        RelativeLayout itemLayout;
        ImageView mapImageView;

        public MyGeofenceViewHolder(View row)
        {
            this.countView = (TextView) row.findViewById(R.id.txtAnzahl);
            this.dateTimeView = (TextView) row.findViewById(R.id.txtdatetime);
            this.distanceView = (TextView) row.findViewById(R.id.txtDistance);
            this.messageView = (TextView) row.findViewById(R.id.messageText);
            this.itemLayout = (RelativeLayout) row.findViewById(R.id.mygeofence_item);
            this.mapImageView = (ImageView) row.findViewById(R.id.staticmapimage);
        }

    }

}
