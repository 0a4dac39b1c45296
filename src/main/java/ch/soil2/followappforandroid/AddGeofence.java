/*
 * Sends an add-geofence request in the background and reports the outcome on the UI thread. The
 * caller builds a list of name/value pairs and passes it as the first execute argument.
 * doInBackground hands that list to sending_data, which posts it and returns the raw reply, or
 * "{}" if the post threw. onPostExecute re-enables the optional button and dismisses the optional
 * dialog after a short delay, but only when the reply's success field is "1". It then sends a
 * local broadcast carrying the target id.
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

public class AddGeofence extends AsyncTask<Object, String, String> {
    public static final String BROADCAST_ACTION =
            "ch.soil2.followappforandroid.AddGeofence";


    Button mBtnSend = null;
    Dialog mDialog = null;
    String mAndroidId = "";

    /**
     * A null button or dialog leaves its field null, and every later use checks for that, so the
     * task can also run without any UI attached.
     */
    public AddGeofence(Button buttonRequestPErmission, Dialog dialog, String androidId) {
        if(buttonRequestPErmission!=null) {
            mBtnSend = buttonRequestPErmission;
        }
        if(dialog!=null) {
            mDialog = dialog;
        }
        mAndroidId = androidId;
    }

        @Override
        protected void onPreExecute() {
            if(mBtnSend!=null) {
                mBtnSend.setEnabled(false);
                mBtnSend.setText("Wait..");
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            // Only params[0] is read, and it must be an ArrayList or the cast fails.
            ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>) params[0];
            Log.d("AddGeofence", "" + objpostParameters.toString());

            String return_first = sending_data(objpostParameters);
            return return_first;

        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("AddGeofence", "" + result);
            /* change button state */
            if(mBtnSend!=null) {
                mBtnSend.setText("Submit geofence");
                mBtnSend.setEnabled(true);
            }
            boolean added = false;
            try {
                // A reply of {"success":"1"} sets added to true; "{}" or any reply without a
                // success key makes getString throw JSONException, so added stays false.
                added = new JSONObject(result).getString("success").equals("1");
            } catch (JSONException e) {
                Log.d("AddGeofence", "" + e.getMessage());
            }
            if(mDialog!=null && added) {
                // The Handler is created in onPostExecute, so it binds to the UI thread and the
                // delayed dismiss runs there 400 ms later. A failed add leaves the dialog open.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mBtnSend!=null) {
                            mBtnSend.setText("Submit geofence");
                            mBtnSend.setEnabled(true);
                        }
                        mDialog.dismiss();

                    }
                }, 400);
            }
            /* Notify local listeners that the geofence request was sent */
            Intent localIntent = new Intent(BROADCAST_ACTION);
            // The broadcast is sent whether or not added is true, so a listener cannot take it as
            // confirmation of a successful add.
            localIntent.putExtra("androidId", mAndroidId);
            LocalBroadcastManager.getInstance(GlobalClass.getAppContext()).sendBroadcast(localIntent);

        }

        public String sending_data(ArrayList<NameValuePair> postParameters) {
            String response = "{}";
            try{
                String URL = "https://sec.followapp.example/api/apps/ch.soil2.followappforandroid/apt_addgeofence.api";
                response = CustomHttpClient.executeHttpPost(URL, postParameters);

            }
            catch(Exception e){
                Log.d("AddGeofence", ""+e.getMessage());
            }
            return response;
        }


}
