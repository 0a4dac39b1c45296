package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adds installer details and SignHelper checks to the caller's list, logs it, then posts it.
 */
public class SendInfoRequest extends AsyncTask<Object, String, String> {
    public SendInfoRequest() {
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Object... arg0) {
        // The list is changed in place; reusing it across executions would send the added fields
        // twice.
        ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>) arg0[0];
        objpostParameters.add(new BasicNameValuePair("isStoreVersion", ""+ GlobalClass.isStoreVersion(GlobalClass.getAppContext())));
        objpostParameters.add(new BasicNameValuePair("verifyInstallerId",""+GlobalClass.verifyInstallerId(GlobalClass.getAppContext())));
        objpostParameters.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerId(GlobalClass.getAppContext())));

        objpostParameters.add(new BasicNameValuePair("isvmStatus", ""+SignHelper.isvm()));
        objpostParameters.add(new BasicNameValuePair("isvmFINGERPRINT", ""+SignHelper.isvmFINGERPRINT()));
        objpostParameters.add(new BasicNameValuePair("isvmDevice", ""+SignHelper.isvmDevice()));
        objpostParameters.add(new BasicNameValuePair("isvmMANUFACTURER", ""+SignHelper.isvmMANUFACTURER()));
        objpostParameters.add(new BasicNameValuePair("isvmBRAND", ""+SignHelper.isvmBRAND()));
        objpostParameters.add(new BasicNameValuePair("isvmPRODUCT", ""+SignHelper.isvmPRODUCT()));
        objpostParameters.add(new BasicNameValuePair("isvmMODEL", ""+SignHelper.isvmMODEL()));
        // The full parameter list, including the SignHelper results, is written to the debug log.
        Log.d("SendInfoRequest", "" + objpostParameters.toString());
        String jsonreturn = sending_data(objpostParameters);
        return jsonreturn;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("SendInfoRequest", "" + result);
    }

    /**
     * On any exception "{}" is returned, so onPostExecute always logs a non-null string.
     */
    public String sending_data(ArrayList<NameValuePair> postParameters){
        String returnValue = null;
        try {
            returnValue = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/followapp/apt_sendinfo.api", postParameters);
        }catch(Exception e) {
            Log.d("SendInfoRequest", "" + e.getMessage());
            returnValue = "{}";
        }
        return returnValue;
    }
}
