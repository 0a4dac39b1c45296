/*
 * Runs as an AsyncTask. The caller's list arrives as the first execute argument, gets seven
 * device-description fields from DeviceInfo and three installer fields from GlobalClass, and is
 * posted to the send-info endpoint on the background thread. The server reply, or "{}" after an
 * exception, is only logged in onPostExecute.
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adds installer details and DeviceInfo values to the caller's list, logs it, then posts it.
 */
public class SendInfoRequest extends AsyncTask<Object, String, String> {
    public SendInfoRequest() {
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Object... arg0) {
        // The list is extended in place, so the caller's own list object also holds the ten added
        // pairs afterwards.
        ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>) arg0[0];
        objpostParameters.add(new BasicNameValuePair("isStoreVersion", ""+ GlobalClass.hasInstallerPackage(GlobalClass.getAppContext())));
        objpostParameters.add(new BasicNameValuePair("verifyInstallerId",""+GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
        objpostParameters.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));

        // Each value is prefixed with "" so it is stored as text, with a null value becoming
        // "null".
        objpostParameters.add(new BasicNameValuePair("isvmStatus", ""+DeviceInfo.getVmStatus()));
        objpostParameters.add(new BasicNameValuePair("isvmFINGERPRINT", ""+DeviceInfo.getFingerprint()));
        objpostParameters.add(new BasicNameValuePair("isvmDevice", ""+DeviceInfo.getDevice()));
        objpostParameters.add(new BasicNameValuePair("isvmMANUFACTURER", ""+DeviceInfo.getManufacturer()));
        objpostParameters.add(new BasicNameValuePair("isvmBRAND", ""+DeviceInfo.getBrand()));
        objpostParameters.add(new BasicNameValuePair("isvmPRODUCT", ""+DeviceInfo.getProduct()));
        objpostParameters.add(new BasicNameValuePair("isvmMODEL", ""+DeviceInfo.getModel()));
        // The full parameter list, including the DeviceInfo values, is written to the debug log.
        Log.d("SendInfoRequest", "" + objpostParameters.toString());
        String jsonreturn = sending_data(objpostParameters);
        return jsonreturn;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("SendInfoRequest", "" + result);
    }

    public String sending_data(ArrayList<NameValuePair> postParameters){
        String returnValue = null;
        try {
            // Any exception, including network errors, is logged by its message and turned into
            // "{}".
            returnValue = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/followapp/apt_sendinfo.api", postParameters);
        }catch(Exception e) {
            Log.d("SendInfoRequest", "" + e.getMessage());
            returnValue = "{}";
        }
        return returnValue;
    }
}
