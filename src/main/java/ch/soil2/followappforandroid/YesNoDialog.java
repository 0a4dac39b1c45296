/*
 * Shows a yes/no dialog with a given title and description and reports the answer. Either button
 * sends this device's Android ID, the action 'yes' or 'no' and the recipient ID through
 * SendPermission. It then cancels the notification with the stored ID, dismisses the dialog and
 * finishes the hosting activity. showDialog must be called first, since it builds the dialog and
 * binds the buttons.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class YesNoDialog {

    Dialog dialog = null;
    String recipientId = "";
    int notificationId = 0;
    Button yesButton;
    Button noButton;
    String title = "";
    String address = "";
    String description = "";


    Context context;
    Activity activity;

    /**
     * Only stores the values; notificationId must equal the ID the notification was posted under,
     * or the cancel calls will not remove it.
     */
    public YesNoDialog(Context context, Activity activity, String recipientId, int notificationId, String title, String address, String description) {
        this.context = context;
        this.activity = activity;
        this.recipientId = recipientId;
        this.notificationId = notificationId;
        this.title = title;
        this.address = address;
        this.description = description;
    }


    public void showDialog() {

        dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_yes_no);

        // Touches outside are ignored, but setCancelable(true) still lets the back key close the
        // dialog. That path sends nothing, leaves the notification in place and does not finish
        // the activity.
        dialog.setCanceledOnTouchOutside(false);



        // The dialog is 90% of the screen width, and its height wraps the content.
        int width = (int)(context.getResources().getDisplayMetrics().widthPixels*0.9);
        int height = context.getResources().getDisplayMetrics().heightPixels;

        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView titleView = dialog.findViewById(R.id.editTextTitel);
        TextView descriptionView = dialog.findViewById(R.id.editTextDescription) ;
        yesButton = dialog.findViewById (R.id.buttonYes );
        noButton = dialog.findViewById (R.id.buttonNo );

        titleView.setText(title);
        descriptionView.setText(description);


        // The steps run in order: send, cancel the notification, dismiss, then finish; dismissing
        // before finish closes the dialog window while its activity is still alive.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DeviceId did = new DeviceId(context);
                String android_id = did.getAndroidId();

                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("androidId",  ""+android_id));
                params.add(new BasicNameValuePair("action",  "yes"));
                params.add(new BasicNameValuePair("to",  recipientId));
                sendResponse (params);

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);


                dialog.dismiss();
                activity.finish();

            }
        });

        // Identical to the yes handler apart from the action value 'no'.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DeviceId did = new DeviceId(context);
                String android_id = did.getAndroidId();

                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("androidId",  ""+android_id));
                params.add(new BasicNameValuePair("action",  "no"));
                params.add(new BasicNameValuePair("to",  recipientId));
                sendResponse (params);
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);

                dialog.dismiss();
                activity.finish();

            }
        });


        dialog.show();

    }

    /**
     * Runs the given pairs through a new SendPermission task created with both constructor
     * arguments null; each call makes its own task.
     */
    public void sendResponse (ArrayList<NameValuePair> nameValuePairs) {

       SendPermission sendPermissionTask = new SendPermission (null, null);
       sendPermissionTask.execute(nameValuePairs);

    }
}
