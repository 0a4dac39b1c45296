/*
 * Posts a caller-built field list, with installer fields added, to the server in the background,
 * then logs the reply on the UI thread. It adds no DeviceInfo values and parses nothing from the
 * reply. If the post fails, the exception is logged and the logged reply is "{}".
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NameInfoTask extends AsyncTask {
    public String sendRequest(ArrayList<NameValuePair> nameValuePairs) {
        try {
            String url = "https://api.server.example/api/apps/ch.soil2.followappforandroid/apt_setnameinfo.api";
            String returnValue = CustomHttpClient.executeHttpPost(url, nameValuePairs);
            return returnValue;
        } catch (Exception e) {
            Log.d("NameInfoReqeust", "" + e.getMessage());

        }
        return "{}";
    }

    protected String buildAndSend(Object... objects) {
        // The cast expects the first execute argument to be an ArrayList of NameValuePair. The
        // three installer fields are added to it in place.
        ArrayList<NameValuePair> nameValuePairs    = (ArrayList<NameValuePair>) objects[0];
        nameValuePairs.add(new BasicNameValuePair("isStoreVersion", GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()) +""));
        nameValuePairs.add(new BasicNameValuePair("verifyInstallerId", GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext()) +""));
        nameValuePairs.add(new BasicNameValuePair("installerSource", GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext()) +""));
        String returnValue = sendRequest(nameValuePairs);
        return returnValue;
    }

    protected void logResponse(String response) {
        // Concatenating with "" makes a null reply print as "null".
        Log.d("NameInfoReqeust", response + "");
    }

    @Override
    protected  Object doInBackground(Object[] params) {
        // Runs on a worker thread, and its string result is handed to onPostExecute on the UI
        // thread.
        return buildAndSend(params);
    }

    @Override
    protected  void onPostExecute(Object json) {
        logResponse((String)json);

    }

    @Override
    protected  void onPreExecute() {

    }
}
