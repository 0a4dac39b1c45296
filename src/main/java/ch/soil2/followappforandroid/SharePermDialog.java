/*
 * Asks the user in a dialog whether to grant the sharing permission named by permissionId. Each
 * button click logs the answer to Firebase Analytics as a MainDialog event with the value allow or
 * denied. Only the yes button sends the answer. sendAnswer builds a setperm field list with the
 * installation and device ids, the permission id, language, a fixed app version and the SDK level,
 * then hands it to PermissionRequestTask. Touching outside the dialog does not close it, but the
 * back key does, and then nothing is logged or sent.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SharePermDialog {

    Dialog dialog = null;
    /**
     * Sent as the permid field when the user answers yes.
     */
    String permissionId = "";
    Button yesButton;
    Button noButton;
    Context context;
    Activity activity;
    /**
     * Receives one MainDialog event for each button click.
     */
    private FirebaseAnalytics analytics;

    public SharePermDialog(Context context, Activity activity, FirebaseAnalytics analytics, String permissionId) {
        this.context            = context;
        this.activity           = activity;
        this.analytics          = analytics;
        this.permissionId       = permissionId;
    }

    public void show() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_sharperm_answer);
        // Only the buttons or the back key can close the dialog; touching outside it does nothing.
        dialog.setCanceledOnTouchOutside(false);

        // The dialog takes 90% of the screen width and wraps its content in height. For example, a
        // 720-pixel-wide display gives 648 pixels.
        int width = (int)(context.getResources().getDisplayMetrics().widthPixels*0.9);
        int height = context.getResources().getDisplayMetrics().heightPixels;

        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        yesButton   = (Button) dialog.findViewById(R.id.buttonYes);
        noButton    = (Button) dialog.findViewById(R.id.buttonNo);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                DeviceId deviceId       = new DeviceId(context);
                String androidId        = deviceId.getAndroidId();
                Bundle params           = new Bundle();
                // The analytics event records the choice only. The server request is sent by
                // sendAnswer on the next line.
                params.putString("value", "allow");
                analytics.logEvent("MainDialog", params);

                sendAnswer(permissionId);
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceId deviceId       = new DeviceId(context);
                String androidId        = deviceId.getAndroidId();
                Bundle params           = new Bundle();
                // Denial is only logged to analytics; no request goes to the server.
                params.putString("value", "denied");
                analytics.logEvent("MainDialog", params);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void sendAnswer(String permissionId) {
        DeviceId deviceId                   = new DeviceId(GlobalClass.getAppContext());
        String androidId                    = deviceId.getAndroidId();
        // The first call in a process may create the installation file.
        String installationId               = InstallationId.getInstallationId(context);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add( new BasicNameValuePair("installationId", installationId));
        nameValuePairs.add( new BasicNameValuePair("androidId", androidId));
        nameValuePairs.add( new BasicNameValuePair("action", "setperm") );

        nameValuePairs.add( new BasicNameValuePair("permid", permissionId+"") );

        nameValuePairs.add( new BasicNameValuePair("language", BuildInfo.language) );
        // appversion is a fixed string and is not read from the installed package.
        nameValuePairs.add( new BasicNameValuePair("appversion", "108") );
        nameValuePairs.add( new BasicNameValuePair("apistufe", BuildInfo.sdkVersion+"") );

        // The activity goes to PermissionRequestTask, and the field list is passed as its single
        // execute argument.
        new PermissionRequestTask(activity).execute(nameValuePairs);

    }
}
