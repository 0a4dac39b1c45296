/*
 * Runs in the background to fetch a GCM registration token for the app's default sender id and
 * hand it to SetGcmTask for upload along with the installation id, Android id, language and API
 * level. Afterwards it sends one local broadcast: "RegistrationSuccess" carrying the token, or
 * "RegistrationError" if any step threw.
 */
package ch.soil2.followappforandroid;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GCMRegistrationIntentService extends IntentService {


    public GCMRegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super("");
    }

    private void registerWithGcm(){
        // Both lookups only resolve the sender id resource; the results are not used
        getString(R.string.gcm_defaultSenderId);
        getString( getResources().getIdentifier("gcm_defaultSenderId", "string", getPackageName()) );
        Intent intent;
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // This call blocks, so it runs on the worker thread reached through onHandleIntent.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

            sendTokenToServer(token);

            intent = new Intent("RegistrationSuccess");
            intent.putExtra("token", token);
        }
        catch (Exception e) {
            intent = new Intent("RegistrationError");
        }
        LocalBroadcastManager.getInstance(GCMRegistrationIntentService.this).sendBroadcast(intent);
    }

    public void sendTokenToServer(String token){
        // A non-numeric BUILD_VERSION throws NumberFormatException here, which reaches the
        // caller's catch.
        int apistufe = Integer.parseInt(Constants.BUILD_VERSION);
        ArrayList<NameValuePair> postData=new ArrayList<NameValuePair>();
        String installationId = InstallationId.getInstallationId(getApplicationContext());
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        postData.add(new BasicNameValuePair("action", "setgcmtoken"));
        postData.add(new BasicNameValuePair("installationId", installationId));
        postData.add(new BasicNameValuePair("androidId", androidId));
        postData.add(new BasicNameValuePair("gcmtoken", token));
        postData.add(new BasicNameValuePair("language", Constants.USER_LANGUAGE));
        postData.add(new BasicNameValuePair("appversion", "102"));
        postData.add(new BasicNameValuePair("apistufe", "" + apistufe));

        SetGcmTask tokenUploadTask = new SetGcmTask();
        // The whole parameter list is passed as one argument.
        tokenUploadTask.execute(postData);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        registerWithGcm();
    }



}
