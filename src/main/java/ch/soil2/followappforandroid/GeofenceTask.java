/*
 * Submits a geofence to a remote API on a background thread and shows the outcome in an optional
 * button and dialog. As an AsyncTask, onPreExecute disables the button. doInBackground passes its
 * first argument, a list of POST parameters, through doRequest to sendRequest, and onPostExecute
 * hands the response body to showResult. showResult restores the button and closes the dialog only
 * when the JSON has "success" equal to "1". It then sends a local broadcast carrying androidId
 * whatever the outcome.
 */
package ch.soil2.followappforandroid;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Button;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTask extends AsyncTask<Object, Integer, Object> {

    Button button = null;
    Dialog dialog = null;
    String androidId = "";

    /**
     * Either button or dialog may be null. Every later UI step checks for null, so the task can
     * also run with no UI at all.
     */
    public GeofenceTask(Button button, Dialog dialog, String androidId) {
        if (button != null) this.button = button;
        if (dialog != null) this.dialog = dialog;
        this.androidId = androidId;
    }

    /**
     * On any failure this returns "{}", which showResult reads as a geofence not added.
     */
    public String sendRequest(ArrayList<NameValuePair> params) {
        String result = "{}";
        String url = "https://sec.example/api/apps/followapp/apt_addgeofence.api";

        try {
            result = CustomHttpClient.executeHttpPost(url, params);
        } catch (Exception e) {
            Log.d("AddGeofence", "" + e.getMessage());
        }
        return result;
    }

    protected String doRequest(Object... params) {
        // Only params[0] is read, and it must be an ArrayList<NameValuePair>. Any other type fails
        // with a ClassCastException on the background thread.
        ArrayList<NameValuePair> postParameters = (ArrayList<NameValuePair>) params[0];
        Log.d("AddGeofence", "" + postParameters.toString());
        String result = sendRequest(postParameters);
        return result;
    }

    protected void showResult(String result) {
        Log.d("AddGeofence", "" + result);
        if (button != null) {
            button.setText("Submit geofence");
            button.setEnabled(true);
        }
        boolean added = false;
        try {
            // A body that is not JSON, or has no "success" key, throws JSONException and leaves
            // added false. A body of {"success":"0"} also gives false.
            added = new JSONObject(result).getString("success").equals("1");
        } catch (JSONException e) {
            Log.d("AddGeofence", "" + e.getMessage());
        }
        if (dialog != null && added) {
            // Re-enables the button, then closes the dialog 400 ms later, so the restored button
            // can be seen briefly. A failed add leaves the dialog open for another try.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (button != null) {
                        button.setText("Submit geofence");
                        button.setEnabled(true);
                    }
                    dialog.dismiss();
                }
            }, 400);
        }

        // Listeners must not read this as success. They only get the device id in the "androidId"
        // extra.
        Intent intent = new Intent("ch.soil2.followappforandroid.AddGeofence");
        intent.putExtra("androidId", androidId);
        LocalBroadcastManager.getInstance(GlobalClass.getAppContext()).sendBroadcast(intent);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doRequest(params);
    }
    @Override
    protected void onPostExecute(Object result) {
        showResult((String)result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the request starts, so repeat taps are blocked until
        // showResult re-enables the button.
        if (button != null) {
            button.setEnabled(false);
            button.setText("Wait..");
        }
    }
}
