package ch.soil2.followappforandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the street view image of a place, or the static map of it when street view fails, shows
 * it in the image view and tells listeners with a "DownloadImageTask" broadcast, "result" ok/fail.
 * params[0] is the street view query, params[1] the static map query.
 */
public class StreetViewTask extends AsyncTask<String, String, Bitmap> {
    /**
     * Listeners must register for this exact action to get the result.
     */
    public static final String BROADCAST_ACTION = "ch.soil2.followappforandroid.DownloadImageTask";

    ImageView mImageView;
    View mHeader;
    ProgressBar mProgress;

    public StreetViewTask(ImageView imageView, View header, ProgressBar progress) {
        mImageView = imageView;
        mHeader = header;
        mProgress = progress;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // The static map is requested only when street view gives no bitmap.
        Bitmap bitmap = loadBitmap("https://maps.googleapis.com/maps/api/streetview?" + params[0]);
        if (bitmap == null) {
            bitmap = loadBitmap("https://maps.googleapis.com/maps/api/staticmap?" + params[1]);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The spinner is hidden on both outcomes.
        mProgress.setVisibility(View.GONE);
        Intent localIntent = new Intent(BROADCAST_ACTION);
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
            mImageView.setVisibility(View.VISIBLE);
            // The header turns opaque behind the image; closing the image sets it back.
            if (mHeader != null) {
                mHeader.setBackgroundColor(Color.BLACK);
            }
            localIntent.putExtra("result", "ok");
        } else {
            localIntent.putExtra("result", "fail");
        }
        // The broadcast goes out on both outcomes, so a listener always hears once per run.
        LocalBroadcastManager.getInstance(mImageView.getContext()).sendBroadcast(localIntent);
    }

    /**
     * Returns null on any failure, an answer other than 200 or a body that is no image.
     */
    private Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CustomHttpClient.resolveUrl(url)).openConnection();
            connection.setConnectTimeout(Constants.HTTP_TIMEOUT);
            connection.setReadTimeout(Constants.HTTP_TIMEOUT);
            // An error answer returns null here, so doInBackground falls back to the static map.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            // decodeStream gives null for a body that is no image, which also leads to the
            // fallback.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.d("StreetViewTask", "" + e.getMessage());
            return null;
        } finally {
            // This runs on every path, including the early return for an error answer.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
