/*
 * Shows a confirmation dialog asking whether to connect to the person behind a grid item, and
 * sends a permission request if the user confirms. showDialog inflates the layout, fills the title
 * and a description containing the item's id, and wires the two buttons. Confirm calls
 * requestPErmission, which builds POST parameters and runs a SendPermission task with the button
 * and the dialog. showDialog must run first, since requestPErmission and reOpen use the fields it
 * sets.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ConnectNewUserDialog {
    Context mContext;
    CustomGridViewItem mCustomGridViewItem;
    Button buttonRequestPErmission;
    Activity mActivity;
    Dialog dialog = null;

    public ConnectNewUserDialog(Context contextGet, Activity activityGet, CustomGridViewItem gridItemGet) {
        mContext = contextGet;
        mCustomGridViewItem = gridItemGet;
        mActivity = activityGet;
    }

    public void showDialog() {

        // Each call creates a new Dialog and replaces the field, so reOpen shows the most recent
        // one.
        dialog=new Dialog(mActivity);
        // FEATURE_NO_TITLE must precede setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_newuser);

        int width = (int)(mContext.getResources().getDisplayMetrics().widthPixels*0.9);
        int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*0.9);
        /* set height to wrap_content */
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView editTextTitel = dialog.findViewById(R.id.editTextTitel);
        TextView editTextDescription = dialog.findViewById(R.id.editTextDescription);
        buttonRequestPErmission = dialog.findViewById(R.id.buttonRequestPErmission);
        Button buttonClose = dialog.findViewById(R.id.buttonClose);

        editTextTitel.setText("Connect to people?");
        // The text is the str_add_text resource, a space, the item's id and " ?".
        editTextDescription.setText(mContext.getString(R.string.str_add_text) + " " + mCustomGridViewItem.getStrAndroidId() + " ?");

        buttonRequestPErmission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    requestPErmission(mCustomGridViewItem, dialog);
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The parameter hides the field of the same name, and dialog is whatever the caller passes,
     * which is the field when called from the button. androidId is this device's id, and ""+ turns
     * a null target id into the text "null".
     */
    public void requestPErmission(final CustomGridViewItem mCustomGridViewItem, Dialog dialog) {
        AndroidClient androidClient = new AndroidClient(mContext);
        String strAndroidIdGet = androidClient.getAndroidId();
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("androidId", ""+strAndroidIdGet));
        postParameters.add(new BasicNameValuePair("targetAndroidId", ""+ mCustomGridViewItem.getStrAndroidId()));
        postParameters.add(new BasicNameValuePair("action", "request"));
        new SendPermission(buttonRequestPErmission, dialog).execute(postParameters);
    }

    /* Shows the existing dialog again, with the views and listeners set up in showDialog */
    public void reOpen() {
        // Does nothing until showDialog has created the dialog.
        if(dialog != null) {
            dialog.show();
        }
    }

}
