/*
 * Shows a dialog asking the user to allow or deny the permission request identified by permId, and
 * records the choice as an analytics event through the given Tracker. Only the Yes button also
 * sends the answer to the server, by building a parameter list in setPermReqeust and handing it to
 * DeepPermReqeust. The constructor just stores its four arguments. showDialog must be called to
 * build and display the dialog, and it assigns a new Dialog to the field each time it runs.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PermissionAnswerDialog {
    Context mContext;
    Activity mActivity;

    Button buttonNo, buttonYes;
    /**
     * Null until showDialog runs; both click listeners read this field to dismiss the dialog.
     */
    Dialog dialog = null;
    String struid;
    /**
     * Must be non-null by the time a button is clicked, as both listeners call send on it
     * directly.
     */
    Tracker mTracker = null;

    /**
     *  Constructor
     * @param contextGet
     * @param activityGet
     * @param mTrackerGet
     * @param permId
     */
    public PermissionAnswerDialog(Context contextGet, Activity activityGet, Tracker mTrackerGet, String permId) {
        mContext    = contextGet;
        mActivity   = activityGet;
        mTracker    = mTrackerGet;
        struid      = permId;
    }

    public void showDialog() {
        // The dialog is built on the activity rather than mContext, since a dialog window needs an
        // activity window token.
        dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with setCanceledOnTouchOutside(false) below, this lets a back press close the
        // dialog while a tap outside it does not.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_sharperm_answer);
        dialog.setCanceledOnTouchOutside(false);

        // The width is 90 % of the screen; for example, 1080 px gives (int) 972.0 = 972 px. The
        // height is left to wrap the content.
        int widthScreen = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.90);
        int heightScreen = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.90);
        dialog.getWindow().setLayout(widthScreen, ViewGroup.LayoutParams.WRAP_CONTENT);

        buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
        buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                AndroidClient androidClientNO = new AndroidClient(mContext);
                String strAndroidId = androidClientNO.getAndroidId();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AllowPermission")
                        .setAction("main_dialog")
                        .build());
                // Only the Yes path reaches the server; the No path just records its analytics
                // event and closes.
                setPermReqeust(struid);
                dialog.dismiss();
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidClient androidClientNO = new AndroidClient(mContext);
                String strAndroidId = androidClientNO.getAndroidId();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("DeniedPermission")
                        .setAction("main_dialog")
                        .build());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Packs the installation id, Android id, permission id, language, a fixed app version of 83
     * and the build constant into the request. The id is sent as "" + struid, so a null id is
     * posted as the text "null".
     */
    public void setPermReqeust(String struid) {
        AndroidClient androidClient = new AndroidClient(GlobalClass.getAppContext());
        String strAndroidIdGet = androidClient.getAndroidId();
        String strInstallationIdAnalyticsisAlive = Installation.id(mContext);

        ArrayList<NameValuePair> postParametersisAlive = new ArrayList<NameValuePair>();
        postParametersisAlive.add(new BasicNameValuePair("installationId", strInstallationIdAnalyticsisAlive));
        postParametersisAlive.add(new BasicNameValuePair("androidId", strAndroidIdGet));
        postParametersisAlive.add(new BasicNameValuePair("action", "setperm"));
        postParametersisAlive.add(new BasicNameValuePair("permid", "" + struid));
        postParametersisAlive.add(new BasicNameValuePair("language", Constants.USER_LANGUAGE));
        postParametersisAlive.add(new BasicNameValuePair("appversion", "83"));
        postParametersisAlive.add(new BasicNameValuePair("apistufe", "" + Constants.BUILD_VERSION));
        new DeepPermReqeust(mActivity).execute(postParametersisAlive);
    }
}
