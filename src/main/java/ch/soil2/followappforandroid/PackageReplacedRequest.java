/*
 * Sends the caller's parameter list to the package-action endpoint off the main thread and logs
 * the reply. Three installer fields from GlobalClass are appended first. The list arrives as the
 * first execute argument and is modified in place. Any exception during the post is logged by its
 * message and replaced by "{}", which onPostExecute then logs like any other reply.
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PackageReplacedRequest extends AsyncTask<Object, String, String> {

    public PackageReplacedRequest() {
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Object... arg0) {
        // The cast is unchecked, so a first argument of another type fails here with a
        // ClassCastException on the background thread.
        ArrayList<NameValuePair> postParameters = (ArrayList<NameValuePair>) arg0[0];
        postParameters.add(new BasicNameValuePair("isStoreVersion", ""+ GlobalClass.hasInstallerPackage(GlobalClass.getAppContext())));
        postParameters.add(new BasicNameValuePair("verifyInstallerId",""+GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext())));
        postParameters.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext())));

        String jsonreturn = sending_data(postParameters);
        return jsonreturn;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("PackageReplacedRequest", "" + result);
    }

    public String sending_data(ArrayList<NameValuePair> postParameters){
        String returnValue = null;
        try {
            returnValue = CustomHttpClient.executeHttpPost("https://api.followapp.example/api/apps/followapp/apt_packageaction.api", postParameters);
        }catch(Exception e) {
            Log.d("PackageReplacedRequest", "" + e.getMessage());
            returnValue = "{}";
        }
        return returnValue;
    }


}
