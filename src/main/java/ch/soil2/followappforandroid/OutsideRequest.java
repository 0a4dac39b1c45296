/*
 * Posts a caller-built parameter list to the outside-request endpoint on a background thread,
 * after adding installer details from GlobalClass. The caller passes an ArrayList<NameValuePair>
 * as the first execute argument, and the list is changed in place. A failed post becomes the
 * string "{}", which onPostExecute then parses as JSON before reading its success field.
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OutsideRequest extends AsyncTask<Object, String, String> {

    public OutsideRequest() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... arg0) {
        // Only arg0[0] is used and must be an ArrayList of NameValuePair. The three installer
        // fields are appended, so reusing the same list for another request adds them a second
        // time.
        ArrayList<NameValuePair> postParameters = (ArrayList<NameValuePair>) arg0[0];
        postParameters.add(new BasicNameValuePair("isStoreVersion", ""+ GlobalClass.hasInstallerPackage(GlobalClass.getAppContext())));
        postParameters.add(new BasicNameValuePair("verifyInstallerId",""+GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
        postParameters.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));

        String jsonreturn = sending_data(postParameters);
        return jsonreturn;
    }

    @Override
    protected void onPostExecute(String result) {
        // For "{}", getString("success") throws JSONException, which the empty catch absorbs, so a
        // failed request ends without any visible effect.
        try {
            JSONObject jObjData 		= new JSONObject(result);
            jObjData.getString("success").equals("1");

        } catch (JSONException e) {
            // There is an error

        }

    }

    public String sending_data(ArrayList<NameValuePair> postParameters){
        String returnValue = null;
        try {
            returnValue = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/followapp/apt_outside.api", postParameters);
        }catch(Exception e) {
            Log.d("returnValuereturnValue", "" + e.getMessage());
            returnValue = "{}";
        }
        return returnValue;
    }


}
