/*
 * Sends a registration report to the server in the background. The caller passes the field list as
 * the single execute argument. buildAndSend adds the referrer details read through GlobalClass,
 * the current time-zone offset, installer fields and DeviceInfo values, then posts the list
 * through CustomHttpClient. Any exception during the post becomes the reply "{}". On the UI thread
 * the reply is parsed for its success value, and a parse failure or missing key ends in an empty
 * JSONException catch.
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SetGcmTask extends AsyncTask {


    /**
     * getOffset at the current instant includes daylight saving and is in milliseconds. The cast
     * to double adds a decimal part to the text. For example, a zone two hours ahead of UTC gives
     * "7200000.0".
     */
    private String getTimezoneOffset() {
        TimeZone timezone = TimeZone.getDefault();
        return String.valueOf((double)timezone.getOffset(System.currentTimeMillis()));
    }

    public String sendRequest(ArrayList<NameValuePair> nameValuePairs) {
        try {
            // Exceptions from the post are logged and replaced by "{}", so the task always returns
            // a string.
            String url          = "https://api.server.example/api/apps/ch.soil2.followappforandroid/apt_setgcm.api";
            String returnValue  = CustomHttpClient.executeHttpPost(url, nameValuePairs);
            return returnValue;
            
        } catch (Exception e) {
            Log.d("returnValuereturnValue", "" + e.getMessage());
        }

        return "{}";
    }

    protected String buildAndSend(Object... objects) {
        // All referrer values are read before the list is changed. Each is sent as text, and a
        // null appears as "null".
        boolean isreferrerdatea     = GlobalClass.hasReferrerDate(GlobalClass.getAppContext());
        String firstLaunch          = GlobalClass.getFirstLaunchReferrerDateText(GlobalClass.getAppContext());
        String referrerdate         = GlobalClass.getReferrerDateText(GlobalClass.getAppContext());
        String referrerdataraw      = GlobalClass.getReferrerData(GlobalClass.getAppContext());
        String referrerdatadecode   = GlobalClass.getDecodedReferrerData(GlobalClass.getAppContext());

        // The cast expects the first execute argument to be an ArrayList of NameValuePair.
        // Everything below is added to that list in place.
        ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) objects[0];
        nameValuePairs.add(new BasicNameValuePair("isReferrerDetected", isreferrerdatea+""));
        nameValuePairs.add(new BasicNameValuePair("firstLaunch", firstLaunch+""));
        nameValuePairs.add(new BasicNameValuePair("referrerDate", referrerdate+""));
        nameValuePairs.add(new BasicNameValuePair("referrerDataRaw", referrerdataraw+""));
        nameValuePairs.add(new BasicNameValuePair("referrerDataDecoded", referrerdatadecode+""));
        // Adding "" to the already-string offset changes nothing; the value is sent as produced by
        // getTimezoneOffset.
        nameValuePairs.add(new BasicNameValuePair("timeoffset", getTimezoneOffset()+""));
        nameValuePairs.add(new BasicNameValuePair("isStoreVersion", GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()) +""));
        nameValuePairs.add(new BasicNameValuePair("verifyInstallerId", GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext()) +""));
        nameValuePairs.add(new BasicNameValuePair("installerSource", GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext()) +""));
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
            // Throws JSONException when "success" is missing, as with the "{}" fallback.
            String success = object.getString("success");
            if(success.equals("1")) {

            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected  Object doInBackground(Object[] params) {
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
