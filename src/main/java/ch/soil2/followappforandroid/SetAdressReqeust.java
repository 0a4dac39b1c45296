/*
 * Posts an address update in the background. The caller supplies a mutable list of name-value
 * pairs, and three installer values from GlobalClass are appended before sending_data posts it
 * through CustomHttpClient. The reply string is only logged on the main thread in onPostExecute.
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetAdressReqeust extends AsyncTask<Object, String, String> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Object... params) {

        // The list passed to execute is extended in place, so the same list should not be reused
        // for another request.
        ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>)params[0];

        objpostParameters.add(new BasicNameValuePair("isStoreVersion", "" + GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()) ));
        objpostParameters.add(new BasicNameValuePair("verifyInstallerId", ""+  GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext()) ));
        objpostParameters.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext()) ));

        return sending_data(objpostParameters);
    }

    @Override
    protected void onPostExecute (String jsonData) {

        // The reply is only logged; a failed post shows up here as "{}".
        Log.d("SetAdressReqeust",""+jsonData);

    }

    public String sending_data(ArrayList<NameValuePair> postParameters) {
        String returnValue = "{}";
        try {

            // Exceptions are caught below, so this method always returns either the server reply
            // or "{}".
            returnValue = CustomHttpClient.executeHttpPost("https://sec.vendor.example/api/apps/followapp/apt_setadress.api",postParameters);

        } catch (Exception e) {
            Log.d("SetAdressReqeust", "" + e.getMessage());
            returnValue = "{}";
        }

        return returnValue;
    }


}
