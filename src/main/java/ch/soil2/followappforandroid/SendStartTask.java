/*
 * Posts a start request in the background and discards the reply. The caller passes a list of
 * name-value pairs as the first execute argument. doInBackground appends three installer values
 * read from GlobalClass and hands the list to sending_data, which posts it through
 * CustomHttpClient.
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendStartTask extends AsyncTask<Object, String, String> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Object... params) {

        // The caller's list is modified in place, so it must be a mutable ArrayList of
        // NameValuePair or this cast fails.
        ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>)params[0];

        objpostParameters.add(new BasicNameValuePair("isStoreVersion", "" + GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()) ));
        objpostParameters.add(new BasicNameValuePair("verifyInstallerId", ""+  GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext()) ));
        objpostParameters.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext()) ));

        return sending_data(objpostParameters);
    }

    @Override
    protected void onPostExecute (String jsonData) {
    }

    public String sending_data(ArrayList<NameValuePair> postParameters) {
        // Any exception from the post is logged and replaced by the string "{}", so a failed
        // request never propagates to the caller.
        String returnValue = "{}";
        try {

            returnValue = CustomHttpClient.executeHttpPost("https://sec.vendor.example/api/apps/followapp/apt_starttask.api",postParameters);

        } catch (Exception e) {
            Log.d("SendStartTask", "" + e.getMessage());
            returnValue = "{}";
        }

        return returnValue;

    }


}
