/*
 * Shows a dialog for editing the message text and on/off state of one geofence, then posts the
 * change to the server. show() builds the window, sets the switch from the status string, fills
 * the text field by Base64-decoding encodedMsg and wires the buttons. Save calls saveMessage,
 * which re-encodes the text, collects the device and installation ids and starts SaveMessageTask.
 * The task disables the save button while it runs and adds installer fields before posting off the
 * main thread. On a success reply of "1" it closes the dialog after half a second and broadcasts
 * the saved values locally. show() has to run before saveMessage, because the task uses the dialog
 * and button that show() creates.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMessageDialog {

    /**
     * Built anew by each show() call. The task's success handler closes the dialog through this
     * field on the outer instance, not through its own copy.
     */
    Dialog dialog = null;
    Button saveButton, cancelButton;
    /**
     * Only the exact string "on" starts the switch as checked; any other value, including an empty
     * one, starts it unchecked.
     */
    String status = "";
    /**
     * Base64 text of the stored message. A blank or whitespace-only value leaves the text field at
     * its layout default.
     */
    String encodedMsg = "";
    /**
     * Sent as the geofenceid field, and returned in the success broadcast so receivers know which
     * geofence changed.
     */
    int geofenceId = 0;
    EditText messageEdit;
    Switch notificationSwitch;
    Context context;
    Activity activity;

    public EditMessageDialog( Context context, Activity activity, int geofenceId, String status, String encodedMsg) {
        this.context    = context;
        this.activity   = activity;
        this.status     = status;
        this.encodedMsg = encodedMsg;
        this.geofenceId = geofenceId;
    }

    /**
     * Must run on the UI thread with a live activity, because the Dialog is attached to that
     * activity's window.
     */
    public void show() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_editmessage);
        dialog.setCanceledOnTouchOutside(true);

        // The dialog takes 90% of the screen width and wraps its content in height. For example, a
        // 1080-pixel-wide display gives (int)(1080*0.9) = 972 pixels.
        int width = (int)(context.getResources().getDisplayMetrics().widthPixels*0.9);
        int height = context.getResources().getDisplayMetrics().heightPixels;

        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        saveButton         = (Button) dialog.findViewById(R.id.buttonSave);
        cancelButton       = (Button) dialog.findViewById(R.id.buttonCancel);

        notificationSwitch = (Switch) dialog.findViewById(R.id.messageOnOff);

        notificationSwitch = (Switch) dialog.findViewById(R.id.messageOnOff);
        messageEdit        = (EditText) dialog.findViewById(R.id.editMsg);

        if(status.equals("on")) {
            notificationSwitch.setChecked(true);
            notificationSwitch.setText("Notification active ");
        } else {
            notificationSwitch.setChecked(false);
            notificationSwitch.setText("Notification inactive ");
        }

        // trim() makes a whitespace-only value count as no message, so no decode is attempted.
        if(!encodedMsg.trim().isEmpty()) {
            String decodedMessage = "";
            try {
                // If decode throws on malformed input, the catch logs it and the field is set to
                // the empty string. The bytes become text in the platform default charset, the
                // same charset msg.getBytes() uses in saveMessage.
                decodedMessage = new String(Base64.decode(encodedMsg, Base64.DEFAULT ));
            } catch(Exception e) {
                Log.d("Base64Exception",e.getMessage());
            }
            messageEdit.setText(decodedMessage);
        }

        // Only changes the switch label. The checked state is read when Save is pressed.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    notificationSwitch.setText("Notification active ");
                } else {
                    notificationSwitch.setText("Notification inactive ");
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf gives "true" or "false", so the server receives these words, not
                // the "on"/"off" form the dialog was opened with.
                String msgstatus  = String.valueOf(notificationSwitch.isChecked());
                String message    = messageEdit.getText().toString();
                saveMessage(geofenceId, msgstatus, message);

            }
        });

        // Cancel closes the dialog without sending anything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the form fields for an editmessage request and passes them to SaveMessageTask. The
     * encoded text and status also go to the task, so the success broadcast reports exactly what
     * was sent.
     */
    public void saveMessage(int geofenceid, String msgstatus, String msg) {
        String encodedMessage = "";
        try {
            // Base64.DEFAULT inserts line breaks in the output, ending it with a newline, so the
            // sent value includes them. For example, "hi" encodes to "aGk=" followed by a newline.
            encodedMessage = new String(Base64.encode(msg.getBytes(), Base64.DEFAULT ));
        } catch(Exception e) {
            Log.d("Base64Exception",e.getMessage());
        }
        DeviceId deviceId                   = new DeviceId(context);
        String androidId                    = deviceId.getAndroidId();
        // The first call in a process may create the installation file, so it can touch storage on
        // the UI thread.
        String installationId               = InstallationId.getInstallationId(context);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Concatenating with "" turns a null id into the text "null".
        nameValuePairs.add( new BasicNameValuePair("androidId", androidId+""));
        nameValuePairs.add( new BasicNameValuePair("installationId", installationId));

        nameValuePairs.add( new BasicNameValuePair("msgstatus", msgstatus+""));
        nameValuePairs.add( new BasicNameValuePair("msg", encodedMessage+""));
        nameValuePairs.add( new BasicNameValuePair("geofenceid", geofenceid+""));

        nameValuePairs.add( new BasicNameValuePair("action", "editmessage") );

        // An AsyncTask instance can execute only once, so every save creates a new task.
        new SaveMessageTask(context, saveButton, dialog, geofenceid, encodedMessage , msgstatus).execute(nameValuePairs);
    }

    /**
     * Raw AsyncTask whose single parameter is the field list and whose result is the reply string.
     * doInBackground runs on a worker thread, and onPreExecute and onPostExecute run on the UI
     * thread around it.
     */
    private class SaveMessageTask extends AsyncTask {
        private Context context                 = null;
        Dialog dialog                           = null;
        Button button                           = null;
        int geofenceId                          = 0;
        String encodedMsg                       = "";
        String msgStatus                        = "";

        public SaveMessageTask(Context context, Button button, Dialog dialog, int geofenceId, String encodedMsg, String msgStatus) {
            this.context    = context;
            this.dialog     = dialog;
            this.button     = button;
            this.geofenceId = geofenceId;
            this.encodedMsg = encodedMsg;
            this.msgStatus  = msgStatus;
        }

        /**
         * Any exception from the HTTP post is logged and replaced by "{}". That reply has no
         * success key, so handleResponse treats it as a failure.
         */
        public String sendRequest(ArrayList<NameValuePair> nameValuePairs) {
            try {
                String url = "https://api.server.example/api/apps/ch.soil2.followappforandroid/apt_addgeofence.api";
                String returnValue = CustomHttpClient.executeHttpPost(url, nameValuePairs);
                return returnValue;
            } catch (Exception e) {
                Log.d("SaveEditMEssage", "" + e.getMessage());
            }
            return "{}";
        }

        protected String buildAndSend(Object... params) {
            ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) params[0];
            // Installer fields are added to the caller's list in place, after the id and message
            // fields.
            nameValuePairs.add(new BasicNameValuePair("isStoreVersion", GlobalClass.hasInstallerPackage(GlobalClass.getAppContext()) +""));
            nameValuePairs.add(new BasicNameValuePair("verifyInstallerId", GlobalClass.isInstalledFromPlayStore(GlobalClass.getAppContext()) +""));
            nameValuePairs.add(new BasicNameValuePair("installerSource", GlobalClass.getInstallerPackageName2(GlobalClass.getAppContext()) +""));
            Log.d("SaveEditMEssage",""+nameValuePairs.toString());
            // Waits half a second on the worker thread before posting, while the button still
            // reads "Saving..".
            SystemClock.sleep(500);
            String returnValue = sendRequest(nameValuePairs);
            return returnValue;
        }

        protected void handleResponse(String response) {
            try {
                JSONObject object   = new JSONObject(response);
                // getString throws JSONException when "success" is missing, as with the "{}"
                // fallback. The catch below then restores the button.
                String success      = object.getString("success");
                // Any other answer gives the button back so the user can save again.
                if(success.equals("1") && button!=null) {
                    button.setEnabled(true);
                    button.setText("Save");
                    // The Handler is created in onPostExecute, which runs on the UI thread, so the
                    // delayed runnable also runs there.
                    Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            // Closes the dialog owned by the outer EditMessageDialog. The
                            // broadcast then carries the geofence id, encoded message and status
                            // as strings to local receivers.
                            EditMessageDialog.this.dialog.dismiss();
                            Intent intent       = new Intent("ch.soil2.followappforandroid.EditMessageDialog");
                            intent.putExtra("geofenceid", geofenceId+"");
                            intent.putExtra("encodeValueMsg", encodedMsg+"");
                            intent.putExtra("msgstatus", msgStatus+"");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    };
                    // The dialog closes and the broadcast goes out 500 ms after the button is
                    // restored.
                    handler.postDelayed(r, 500);
                } else if(button!=null) {
                    button.setEnabled(true);
                    button.setText("Save");
                }
            } catch (JSONException e) {
                if(button!=null) {
                    button.setEnabled(true);
                    button.setText("Save");
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buildAndSend(params);
        }

        @Override
        protected void onPostExecute(Object json) {
            handleResponse((String)json);
        }

        @Override
        protected void onPreExecute() {
            // A disabled button stops a second tap from starting another save while this one is
            // running.
            if(button!=null) {
                button.setEnabled(false);
                button.setText("Saving..");
            }
        }
    }
}
