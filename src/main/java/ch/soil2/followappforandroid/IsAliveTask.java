/*
 * Sends a keep-alive report to the server in the background. The caller passes the field list as
 * the single execute argument. buildAndSend adds installer details and DeviceInfo values to that
 * list and posts it through CustomHttpClient, turning any failure into the reply "{}". On the UI
 * thread, the reply's success value is logged. A reply without that key is silently dropped by the
 * JSONException catch.
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IsAliveTask extends AsyncTask {
    /**
     * Runs on the worker thread. Exceptions from the post are logged and replaced by "{}", so the
     * task itself never fails.
     */
    public String sendRequest(ArrayList<NameValuePair> nameValuePairs) {
        try {
            String url = "https://api.server.example/api/apps/ch.soil2.followappforandroid/apt_isalive.api";
            String returnValue = CustomHttpClient.executeHttpPost(url, nameValuePairs);
            return returnValue;
        } catch (Exception e) {
            Log.d("returnValuereturnValue", "" + e.getMessage());
        }
        return "{}";
    }

    protected String buildAndSend(Object... objects) {
        // The cast expects the first execute argument to be an ArrayList of NameValuePair, and
        // that list is changed in place.
        ArrayList<NameValuePair> nameValuePairs    = (ArrayList<NameValuePair>) objects[0];
        nameValuePairs.add(new BasicNameValuePair("isStoreVersion", GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()) +""));
        nameValuePairs.add(new BasicNameValuePair("verifyInstallerId", GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext()) +""));
        nameValuePairs.add(new BasicNameValuePair("installerSource", GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext()) +""));
        // Each value is concatenated with "", so a null result is sent as the text "null".
        nameValuePairs.add(new BasicNameValuePair("isvmStatus", DeviceInfo.getVmStatus()+""));
        nameValuePairs.add(new BasicNameValuePair("isvmFINGERPRINT", DeviceInfo.getFingerprint()+""));
        nameValuePairs.add(new BasicNameValuePair("isvmDevice", DeviceInfo.getDevice()+""));
        nameValuePairs.add(new BasicNameValuePair("isvmMANUFACTURER", DeviceInfo.getManufacturer()+""));
        nameValuePairs.add(new BasicNameValuePair("isvmBRAND", DeviceInfo.getBrand()+""));
        nameValuePairs.add(new BasicNameValuePair("isvmPRODUCT", DeviceInfo.getProduct()+""));
        nameValuePairs.add(new BasicNameValuePair("isvmMODEL", DeviceInfo.getModel()+""));
        String returnValue = sendRequest(nameValuePairs);
        return returnValue;
    }

    protected void handleResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // getString throws when the key is missing, as with the "{}" fallback, so in that case
            // nothing is logged.
            String success = object.getString("success");
            Log.d("Lstr_success",success);
            if(success.equals("1")) {

            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected  Object doInBackground(Object[] params) {
        // Returns the reply string, which onPostExecute casts back to String.
        return buildAndSend(params);
    }

    @Override
    protected  void onPostExecute(Object json) {
        handleResponse((String)json);

    }

    @Override
    protected  void onPreExecute() {
        super.onPreExecute();
    }
}
