/*
 * Posts a caller-supplied parameter list to the geofence endpoint in the background. It then sends
 * a local broadcast with BROADCAST_ACTION carrying the Android id and item id given to the
 * constructor. The broadcast goes out whether or not the post succeeded, and the server reply is
 * not passed on. Only receivers registered with LocalBroadcastManager for this action string get
 * it.
 */
package ch.soil2.followappforandroid;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class RemoveGeofence extends AsyncTask<Object, String, String> {
    public static final String BROADCAST_ACTION = "ch.soil2.followappforandroid.RemoveGeofence";

    String mAndroidId = "";
    String mItemId = "";

    public RemoveGeofence(String sAndroidId, String sItemId) {
        mAndroidId = sAndroidId;
        mItemId = sItemId;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Object... arg0) {
        ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>) arg0[0];

        String jsonreturn = sending_data(objpostParameters);
        return jsonreturn;
    }

    @Override
    protected void onPostExecute(String result) {
        Intent localIntent = new Intent(BROADCAST_ACTION);

        localIntent.putExtra("androidId", mAndroidId);
        localIntent.putExtra("itemId", mItemId);
        // Broadcasts the Intent
        LocalBroadcastManager.getInstance(GlobalClass.getAppContext()).sendBroadcast(localIntent);
    }

    public String sending_data(ArrayList<NameValuePair> postParameters) {
        // Starts as "{}" and is reset to it on any exception, so a failed post yields "{}" instead
        // of propagating the error.
        String returnValue = "{}";
        try {
            returnValue = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/followapp/apt_addgeofence.api", postParameters);
        } catch (Exception e) {
            returnValue = "{}";
        }

        return returnValue;
    }
}
