/*
 * Asks the user whether to share a permission and, on yes, runs a chain of asynchronous steps.
 * sharePerm posts a "getperm" request through DialogDeepGenerateReqeust, whose onPostExecute reads
 * a perm id and share texts from the JSON reply and calls genDeepLink. genDeepLink builds a
 * Firebase short dynamic link for that id; on success it reports the link through
 * setPermOfferReqeust and opens a system share chooser. mActivity hosts both progress dialogs, the
 * completion listener and the chooser, so it has to stay alive for the whole chain.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePermissionDialog {

    /**
     * Replaced on each showDialog call; the button listeners read this field when clicked, so they
     * act on the most recently created dialog.
     */
    Dialog dialog = null;
    Context mContext;
    Activity mActivity;
    Button buttonYes;
    Button buttonNo;
    /**
     * Must be non-null before the yes button is pressed, because its click handler calls send on
     * it.
     */
    Tracker mTracker = null;

    /**
     * contextGet supplies resources and the installation id, while activityGet is the window host
     * for every dialog and the chooser.
     */
    public SharePermissionDialog(Context contextGet, Activity activityGet, Tracker mTrackerGet)
    {
        mContext = contextGet;
        mActivity = activityGet;
        mTracker = mTrackerGet;
    }


    public void showDialog( )
    {

        dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_sharperm);
        // The back button can still cancel the dialog, but a tap outside it cannot.
        dialog.setCanceledOnTouchOutside(false);

        // Width is 90 percent of the screen, e.g. a 1080 px wide display gives (int)(1080 * 0.90)
        // = 972 px, while the height below wraps its content.
        int width = (int)(mContext.getResources().getDisplayMetrics().widthPixels*0.90);
        int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*0.90);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
        buttonNo = (Button) dialog.findViewById(R.id.buttonNo);


        buttonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                dialog.dismiss();


                AndroidClient androidClientNO = new AndroidClient(mContext);
                String strAndroidIdGetNO = androidClientNO.getAndroidId();

                // The analytics event is sent before the request starts, so it counts presses, not
                // successful shares.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SharePermission")
                        .setAction("main_button")
                        .build());


                // Returns at once; the server call and link generation continue asynchronously
                // after the dialog closes.
                sharePerm();

                dialog.dismiss();


            }
        });

        // Declining only closes the dialog; no event is tracked and no request is made.
        buttonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                AndroidClient androidClientNO = new AndroidClient(mContext);
                String strAndroidIdGetNO = androidClientNO.getAndroidId();

                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Starts the chain by sending the installation id, the device id and the action "getperm"; the
     * list becomes params[0] of the task.
     */
    public void sharePerm()
    {


        AndroidClient androidClient = new AndroidClient(GlobalClass.getAppContext());
        String strAndroidIdGet = androidClient.getAndroidId();
        String strInstallationIdAnalyticsisAlive = Installation.id(mContext);

        ArrayList<NameValuePair> postParametersisAlive = new ArrayList<NameValuePair>();
        postParametersisAlive.add(new BasicNameValuePair("installationId", strInstallationIdAnalyticsisAlive));
        postParametersisAlive.add(new BasicNameValuePair("androidId", strAndroidIdGet));
        postParametersisAlive.add(new BasicNameValuePair("action", "getperm"));
        new DialogDeepGenerateReqeust(mContext).execute(postParametersisAlive);

    }

    /**
     * Inner, non-static task so that its callbacks can use the outer mActivity and call
     * genDeepLink.
     */
    class DialogDeepGenerateReqeust extends AsyncTask<Object, String, String> {
        private ProgressDialog dialog = null;
        private Context mContextInner = null;

        public DialogDeepGenerateReqeust(Context context){
            mContextInner = context;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate progress dialog shown on mActivity while the request runs;
            // onPostExecute dismisses it.
            dialog = ProgressDialog.show(mActivity, "Prepare content", "Please wait...", true);
        }


        @Override
        protected String doInBackground(Object... params) {

            ArrayList<NameValuePair> objpostParameters = (ArrayList<NameValuePair>)params[0];

            objpostParameters.add(new BasicNameValuePair("isStoreVersion", "" + GlobalClass.isStoreVersion(GlobalClass.getAppContext()) ));
            objpostParameters.add(new BasicNameValuePair("verifyInstallerId", ""+  GlobalClass.verifyInstallerId(GlobalClass.getAppContext()) ));
            objpostParameters.add(new BasicNameValuePair("installerSource", ""+GlobalClass.getInstallerId(GlobalClass.getAppContext())  ));

            return sending_data(objpostParameters);
        }

        @Override
        protected void onPostExecute (String jsonData) {

                // Dismissed before parsing, so it closes whatever the reply contains.
                dialog.dismiss();

                // A failed post arrives as "{}", which has no "success" key; getString then
                // throws, the catch below swallows it, and no link is generated.
                if(jsonData != null)
                {
                    JSONObject parentObject = null;
                    try {
                        parentObject = new JSONObject(jsonData);

                        // Only the exact string "1" continues; a missing permid, share_action,
                        // share_subject or share_text key throws and silently stops the chain.
                        if(parentObject.getString("success").equals("1"))
                        {
                            String str_permid = "" + parentObject.getString("permid");
                            String str_share_action = "" + parentObject.getString("share_action");
                            String str_share_subject = "" + parentObject.getString("share_subject");
                            String str_share_text = "" + parentObject.getString("share_text");

                            genDeepLink(""+str_permid,str_share_action,str_share_subject,str_share_text);

                        }

                    } catch (JSONException e) {
                    }

                }
        }

        public String sending_data(ArrayList<NameValuePair> postParameters) {
            String returnValue = "{}";
            try {

                // Exceptions are logged under a tag of their own and turned into "{}" so
                // onPostExecute still runs and closes the progress dialog.
                returnValue = CustomHttpClient.executeHttpPost("https://sec.vendor.example/api/apps/followapp/apt_deepperm.api",postParameters);

            } catch (Exception e) {
                Log.d("DeepPermReqeust", "" + e.getMessage());
                returnValue = "{}";
            }

            return returnValue;
        }

    }


    /**
     * Does nothing at all for a null or empty perm id, so no progress dialog appears and nothing
     * is shared.
     */
    public void genDeepLink(String strpermid, String strshare_action, String strshare_subject, String strshare_text)
    {


        if(strpermid != null && strpermid.length() > 0) {

            // This dialog is dismissed in the completion listener whether or not link creation
            // succeeds.
            final ProgressDialog dialogGen = ProgressDialog.show(mActivity, "Generate deeplink", "Please wait...", true);

            // Final copies so the anonymous completion listener can read the parameters after this
            // method has returned.
            final String fstrpermid = strpermid;
            final String fstrshare_action = strshare_action;
            final String fstrshare_subject = strshare_subject;
            final String fstrshare_text = strshare_text;


            // The long link puts the perm id in its path, the Android parameters name this package
            // with minimum version 72, and the Analytics campaign is set to the perm id.
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                                .setLink(Uri.parse("http://follow.vendor.example/perm/"+strpermid+"/"))
                                .setDynamicLinkDomain("YOUR_LINK_CODE.app.goo.gl")
                                .setAndroidParameters(
                                        new DynamicLink.AndroidParameters.Builder("ch.soil2.followappforandroid")
                                                .setMinimumVersion(72)
                                                .build())
                                .setGoogleAnalyticsParameters(
                                        new DynamicLink.GoogleAnalyticsParameters.Builder()
                                                .setSource("perm")
                                                .setMedium("app")
                                                .setCampaign("" + strpermid)
                                                .build())
                                .buildShortDynamicLink()
                                .addOnCompleteListener(mActivity, new OnCompleteListener<ShortDynamicLink>() {
                                    // Registered with mActivity, so the Tasks API drops this
                                    // listener when that activity stops.
                                    @Override
                                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {

                                        if (dialogGen != null) {
                                            dialogGen.dismiss();
                                        }

                                        // On failure only the progress dialog is closed; the
                                        // server is not updated and nothing is shared.
                                        if (task.isSuccessful()) {
                                            Uri shortLink = task.getResult().getShortLink();
                                            Uri flowchartLink = task.getResult().getPreviewLink();

                                            String s = ""+flowchartLink.toString();

                                            String strUrl = ""+shortLink.toString();


                                            AndroidClient androidClientDeepLink = new AndroidClient(GlobalClass.getAppContext());
                                            String strAndroidIdGetDeepLink = androidClientDeepLink.getAndroidId();

                                            // The server is told the short link before the share
                                            // sheet opens, and the two steps do not wait on each
                                            // other.
                                            setPermOfferReqeust(fstrpermid,strUrl);

                                            // The server text uses placeholders, e.g. "Open
                                            // XdeepUrlXXLBXBye" becomes "Open " followed by the
                                            // short link, a newline and "Bye".
                                            String shareText = fstrshare_text.replace("XdeepUrlX",strUrl).replace("XLBX","\n");
                                            shareTextUrl(fstrshare_action, fstrshare_subject, shareText);

                                        }
                                    }
                                });
        }
    }

    /**
     * Reports the generated short link for a perm id together with the device ids, the user
     * language, the fixed app version "83" and the build version from Constants.
     */
    public void setPermOfferReqeust(String permId,String strshorturl)
    {

        AndroidClient androidClient = new AndroidClient(GlobalClass.getAppContext());
        String strAndroidIdGet = androidClient.getAndroidId();
        String strInstallationIdAnalyticsisAlive = Installation.id(mContext);

        ArrayList<NameValuePair> postParametersisAlive = new ArrayList<NameValuePair>();
        postParametersisAlive.add(new BasicNameValuePair("installationId",strInstallationIdAnalyticsisAlive));
        postParametersisAlive.add(new BasicNameValuePair("androidId", strAndroidIdGet));
        postParametersisAlive.add(new BasicNameValuePair("action", "updateperm"));
        postParametersisAlive.add(new BasicNameValuePair("permid", "" + permId));
        postParametersisAlive.add(new BasicNameValuePair("shorturl", "" + strshorturl));
        postParametersisAlive.add(new BasicNameValuePair("language", Constants.USER_LANGUAGE));
        postParametersisAlive.add(new BasicNameValuePair("appversion", "83"));
        postParametersisAlive.add(new BasicNameValuePair("apistufe", "" +  Constants.BUILD_VERSION));
        new DeepPermUpdateReqeust().execute(postParametersisAlive);

    }

    /**
     * The chooser title is the share_action text sent by the server, and the subject and body are
     * sent as plain text.
     */
    private void shareTextUrl(String chooserTitle, String subject, String text) {
        Intent shareDeepPermIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareDeepPermIntent.setType("text/plain");

        shareDeepPermIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,""+subject);
        shareDeepPermIntent.putExtra(android.content.Intent.EXTRA_TEXT, ""+text);

        mActivity.startActivity(android.content.Intent.createChooser(shareDeepPermIntent, ""+chooserTitle));
    }


}
