/*
 * Requests top locations in the background and shows the exchange on screen. doInBackground
 * appends three installer values from GlobalClass to the caller's list, remembers its string form
 * and posts it through sending_data. onPostExecute shows a toast with both the sent parameters and
 * the reply, and also logs the reply.
 */
package ch.soil2.followappforandroid;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TopLocationReqeust extends AsyncTask<Object, String, String> {

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned, so the toast shows the parameters that were actually posted.
     */
    private String sentParameters = "";

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Object... params) {

        ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>)params[0];
        objpostParameters.add(new BasicNameValuePair("isStoreVersion", "" + GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()) ));
        objpostParameters.add(new BasicNameValuePair("verifyInstallerId", ""+  GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext()) ));
        objpostParameters.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext()) ));

        Log.d("SendInfoRequest",""+objpostParameters.toString());

        // Captured after the installer values are appended, so the toast includes them.
        sentParameters = ""+objpostParameters.toString();

        return sending_data(objpostParameters);
    }

    @Override
    protected void onPostExecute (String jsonData) {

        // A failed post shows here as the parameters followed by "{}".
        Toast.makeText(GlobalClass.getAppContext(), ""+sentParameters+"\n"+jsonData, Toast.LENGTH_SHORT).show();

        Log.d("SendInfoRequest",""+jsonData);

    }

    public String sending_data(ArrayList<NameValuePair> postParameters) {

        String returnValue = "{}";
        try {

            // Exceptions are caught below, and "{}" is returned in their place.
            returnValue = CustomHttpClient.executeHttpPost("https://sec.vendor.example/api/apps/followapp/apt_toplocations.api",postParameters);

        } catch (Exception e) {
            Log.d("SendInfoRequest", "" + e.getMessage());
            returnValue = "{}";
        }

        return returnValue;
    }


}
