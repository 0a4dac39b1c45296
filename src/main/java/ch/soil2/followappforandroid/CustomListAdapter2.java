/*
 * Binds a list of GeofenceGroup routes to rows showing distance in meters, elapsed time and count.
 * Each row also shows a map image that Picasso loads from a URL kept per position in imageUrls.
 * Callers must fill imageUrls through setImages before rows are drawn, since getView reads the URL
 * by row index. Tapping or long-pressing a row stores its GeofenceGroup in GlobalClass and opens
 * LastRoutesActivityItem with the device id. Two static helpers make rounded bitmaps, and a
 * private AsyncTask downloads and rounds an image off the main thread and sets it on an ImageView.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * The adapter for the Listview of the recorded routes.
 *
 */

public class CustomListAdapter2 extends BaseAdapter {

    public static final String BROADCAST_ACTION =
            "ch.soil2.followappforandroid.CustomListAdapter2";

    Activity activityF;
    Context context;
    ArrayList<GeofenceGroup> internalList;
    LayoutInflater inflter;
    Animation anim;
    /**
     * Indexed in step with internalList. getView calls get(i), which throws
     * IndexOutOfBoundsException when no URL was stored for that position.
     */
    private ArrayList<String> imageUrls = null;

    public CustomListAdapter2(Context applicationContext, ArrayList<GeofenceGroup> liste) {
        this.context = applicationContext;
        this.internalList=liste;
        anim = AnimationUtils.loadAnimation(context, R.anim.fly_in_from_top_corner);
        inflter = (LayoutInflater.from(applicationContext));
        imageUrls = new ArrayList<String>();

    }

    @Override
    public int getCount() {
        return internalList.size();
    }

    @Override
    public GeofenceGroup getItem(int position) {
        return internalList.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view;
        ViewHolder viewHolder;
        // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.routeslist_item, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.txtDistance.setText(internalList.get(i).getDistancemeters() +" meters");
        viewHolder.txtdatetime.setText("" + internalList.get(i).getTimelaps());
        viewHolder.txtAnzahl.setText(""+ internalList.get(i).getCount());

        final String fDevice = internalList.get(i).getDevice();

       GeofenceGroup item = getItem(i);
        // the placeholder is only used on newer API levels
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Picasso loads in the background and replaces any earlier request on the same
            // ImageView, so a recycled row does not keep showing a previous route's image.
            Picasso.with(this.context).load(imageUrls.get(i))
                    .placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_failed)
                    .transform(new CircleTransform())
                    .into(viewHolder.staticmapimage);
        } else {
            Picasso.with(this.context).load(imageUrls.get(i))
                    .error(R.drawable.ic_failed)
                    .transform(new CircleTransform())
                    .into(viewHolder.staticmapimage);
        }

        // Captured on each bind, so the listeners of a reused row refer to the current route.
        final GeofenceGroup route = internalList.get(i);
        final Context context = this.context;
        viewHolder.containeritem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //Starte das Intent um aktuelle Werte seitenspezifisch anzuzeigen

                Intent intentlocations = new Intent(arg0.getContext(), LastRoutesActivityItem.class);
                intentlocations.putExtra("androidId", fDevice);

                // The route travels through GlobalClass rather than the Intent, and it is set
                // before the activity starts.
                GlobalClass.setCustomListViewItem2(route);
                arg0.getContext().startActivity(intentlocations);

                ((Activity) arg0.getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }
        });

        viewHolder.containeritem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                Intent intentlocations = new Intent(arg0.getContext(), LastRoutesActivityItem.class);
                intentlocations.putExtra("androidId", fDevice);
                GlobalClass.setCustomListViewItem2(route);
                arg0.getContext().startActivity(intentlocations);

                ((Activity) arg0.getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        return view;
    }
    /**
     * Draws an opaque rounded rectangle on a transparent ARGB_8888 bitmap of the same size. It
     * then paints the source with SRC_IN, so only pixels inside that shape keep the source's
     * colour. For a square bitmap, the corner radius of half the width makes a circle.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Integer division happens before the float conversion, so a width of 101 gives a radius
        // of 50.0, not 50.5.
        final float roundPx = bitmap.getWidth()/2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this colour matters, since SRC_IN below takes its colour from the
        // source and keeps it only where this shape is opaque.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Stores the image url for the given list position.
     *
     * @param i			the list position
     * @param imageUrl	the url of the image to show
     */
    public void setImages(int i,String imageUrl) {

        // ArrayList.add inserts at i and shifts later entries up instead of replacing them, so i
        // must lie between 0 and the current size. Calls in order 0, 1, 2 line URLs up with rows,
        // while calling twice with the same i adds a second entry.
        imageUrls.add(i,imageUrl);
    }



    /**
     * Wraps the bitmap in a support-library drawable drawn as a circle, scaled for the screen
     * density of the given context.
     */
    public static RoundedBitmapDrawable getRoundBitmap(Context context,Bitmap bitmap){
        Resources res = context.getResources();
        RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(res, bitmap);
        round.setCircular(true);
        round.setTargetDensity(context.getResources().getDisplayMetrics());
        return round;
    }

    static class ViewHolder {

        TextView txtAnzahl;
        TextView txtdatetime;
        TextView txtDistance;
        RelativeLayout containeritem;
        ImageView staticmapimage;

        ViewHolder(View view) {
            txtAnzahl = view.findViewById(R.id.txtAnzahl);
            txtdatetime = view.findViewById(R.id.txtdatetime);
            txtDistance = view.findViewById(R.id.txtDistance);
            containeritem = view.findViewById(R.id.routeslist_item);
            staticmapimage = view.findViewById(R.id.staticmapimage);
        }
    }


    /**
     * Expects params[0] as the URL string and params[1] as the target ImageView. The download and
     * rounding run on a background thread, and the result is set on the ImageView on the main
     * thread.
     */
    private class  AsyncGettingBitmapFromUrl extends AsyncTask<Object, Void, Bitmap> {

        private ImageView imagev=null;
        private Bitmap bitmap = null;
        @Override
        protected Bitmap doInBackground(Object... params) {
            imagev=(ImageView)params[1];
            Bitmap  parsed = getBitmapFromURL((String)params[0]);
            bitmap = CustomListAdapter2.getRoundedCornerBitmap(parsed);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap imaget) {
            imagev.setImageBitmap(imaget);
        }

        private Bitmap getBitmapFromURL(String src) {
            Bitmap myBitmap;
            try {
                URL url = new URL(src);
                // The cast means the URL must use https, and the response stream is decoded
                // directly into a bitmap.
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);
                return myBitmap;
            } catch (IOException e) {
                Log.d("getBitmapFromURL",e.getMessage());
                return null;
            }
        }
    }
}
