/*
 * Posts the parameter list passed as the first execute argument to the geofence endpoint on a
 * background thread. It then broadcasts BROADCAST_ACTION locally with the constructor's Android id
 * and item id as extras. The server's reply is ignored, so the broadcast is sent after both
 * success and failure. Listeners must register with LocalBroadcastManager for this exact action
 * string to receive it.
 */
package ch.soil2.followappforandroid;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class ResetGeofence extends AsyncTask<Object, String, String> {
    public static final String BROADCAST_ACTION = "ch.soil2.followappforandroid.ResetGeofence";

    String mAndroidId = "";
    String mItemId = "";

    public ResetGeofence(String sAndroidId, String sItemId) {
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
        // Any exception from the post leaves the result as "{}"; doInBackground returns it, but
        // onPostExecute does not read it.
        String returnValue = "{}";
        try {
            returnValue = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/followapp/apt_addgeofence.api", postParameters);
        } catch (Exception e) {
            returnValue = "{}";
        }

        return returnValue;
    }
}
