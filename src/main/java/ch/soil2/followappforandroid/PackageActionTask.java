/*
 * Posts a caller-built field list to the server's package-action endpoint in the background, after
 * adding three installer fields. The reply is only logged on the UI thread and is never parsed. If
 * the post fails, the exception is logged and the logged reply is "{}".
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PackageActionTask extends AsyncTask {

    public String sendRequest(ArrayList<NameValuePair> nameValuePairs) {
        try {
            String url = "https://api.server.example/api/apps/ch.soil2.followappforandroid/apt_packageaction.api";
            String returnValue = CustomHttpClient.executeHttpPost(url, nameValuePairs);
            return returnValue;
        } catch (Exception e) {
            Log.d("PackageReplacedRequest", "" + e.getMessage());
        }
        return "{}";
    }

    protected String buildAndSend(Object... objects) {
        // The cast expects the first execute argument to be an ArrayList of NameValuePair, and
        // that list gets the installer fields in place.
        ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) objects[0];
        nameValuePairs.add(new BasicNameValuePair("isStoreVersion", GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()) + ""));
        nameValuePairs.add(new BasicNameValuePair("verifyInstallerId", GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext()) + ""));
        nameValuePairs.add(new BasicNameValuePair("installerSource", GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext()) + ""));
        String returnValue = sendRequest(nameValuePairs);
        return returnValue;
    }

    protected void logResponse(String response) {
        // Concatenating with "" makes a null reply print as "null".
        Log.d("PackageReplacedRequest", response + "");

    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on a worker thread, and its string result goes to onPostExecute on the UI thread.
        return buildAndSend(params);
    }

    @Override
    protected void onPostExecute(Object json) {
        logResponse((String) json);
    }

    @Override
    protected void onPreExecute() {

    }
}
