/*
 * Posts a permission request in the background and gives feedback on an optional button and
 * dialog, then announces completion by local broadcast. onPreExecute disables the button and shows
 * "Wait..". onPostExecute restores the button, dismisses the dialog 400 ms later on the main
 * thread, and broadcasts BROADCAST_ACTION with Type "online" and uniqueId "afterchangepermission".
 * The broadcast is sent whatever the server answered, including the "{}" used after a failed post.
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
import org.apache.http.message.BasicNameValuePair;

public class SendPermission extends AsyncTask<Object, String, String> {
    public static final String BROADCAST_ACTION = "ch.soil2.followappforandroid.SendPermission";

    Button mBtnSend = null;
    Dialog mDialog = null;

    /**
     * Either argument may be null; the matching UI step is then skipped in onPreExecute and
     * onPostExecute.
     */
    public SendPermission(Button buttonRequestPErmission, Dialog dialog) {
        if(buttonRequestPErmission != null) {
            mBtnSend = buttonRequestPErmission;
        }

        if(dialog != null) {
            mDialog = dialog;
        }
    }

    @Override
    protected void onPreExecute() {
        if(mBtnSend != null) {
            mBtnSend.setEnabled(false);
            mBtnSend.setText("Wait..");
        }

    }

    @Override
    protected String doInBackground(Object... arg0) {
        // The caller's list is the first execute argument and gets the three installer fields
        // appended in place.
        ArrayList<NameValuePair> postParameters = (ArrayList<NameValuePair>) arg0[0];
        postParameters.add(new BasicNameValuePair("isStoreVersion", ""+ GlobalClass.hasInstallerPackage(GlobalClass.getAppContext())));
        postParameters.add(new BasicNameValuePair("verifyInstallerId",""+GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
        postParameters.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));

        String jsonreturn = sending_data(postParameters);
        return jsonreturn;
    }

    @Override
    protected void onPostExecute(String result) {

        if(mBtnSend != null) {
            mBtnSend.setText("Request permission");
            mBtnSend.setEnabled(true);
        }

        if(mDialog != null) {
            // The Handler is created in onPostExecute, which runs on the main thread, so the
            // delayed Runnable also runs on the main thread, 400 ms after the result arrives.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mBtnSend != null) {
                        mBtnSend.setText("Request permission");
                        mBtnSend.setEnabled(true);
                    }
                    mDialog.dismiss();
                }
            }, 400);
        }

        Intent localIntent = new Intent(BROADCAST_ACTION);

        localIntent.putExtra("Type", "online");
        localIntent.putExtra("uniqueId", "afterchangepermission");

        // Broadcasts the Intent
        LocalBroadcastManager.getInstance(GlobalClass.getAppContext()).sendBroadcast(localIntent);
    }

    public String sending_data(ArrayList<NameValuePair> postParameters){
        String returnValue = null;
        try {
            returnValue = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/followapp/apt_permission.api", postParameters);
        }catch(Exception e) {
            Log.d("SendRequestPermission", "" + e.getMessage());
            returnValue = "{}";
        }
        return returnValue;
    }
}
