/*
 * Turns a notification tap into a yes/no dialog. onCreate reads the "action" extra. For
 * "action_dialog" with title, subtitle and text extras present, it cancels the notification whose
 * id comes in "notification_id" (0 if absent). It then passes those values, the "from" extra and
 * this activity to YesNoDialog. Any other action finishes the activity at once.
 */
package ch.soil2.followappforandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

public class YesNoDialogActivity extends Activity {
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before any content is added, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        String action = intent.getStringExtra("action");
        switch (action) {
            case "action_dialog":
                Log.d("NotificationService", "ACTION_DIALOG");
                // All three text extras must be present before a dialog is built. If any is
                // missing, nothing is shown.
                if (getIntent().getExtras().containsKey("action_dialog_title") &&
                        getIntent().getExtras().containsKey("action_dialog_subtitle") &&
                        getIntent().getExtras().containsKey("action_dialog_text")) {

                    String title = intent.getExtras().getString("action_dialog_title");
                    String subtitle = intent.getExtras().getString("action_dialog_subtitle");
                    String text = intent.getExtras().getString("action_dialog_text");
                    String username = intent.getStringExtra("fromusername");
                    String from = intent.getStringExtra("from");
                    String to = intent.getStringExtra("to");
                    int notificationId = intent.getIntExtra("notification_id", 0);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification is cancelled before the dialog opens, so it leaves the
                    // shade as soon as the question appears.
                    notificationManager.cancel(notificationId);

                    // Gets both the application context and this activity, so the dialog can be
                    // shown over this window.
                    YesNoDialog yesNoDialog = new YesNoDialog(getApplicationContext(), this, from, notificationId, title, subtitle, text);
                    yesNoDialog.showDialog();
                }
                break;
            default:
                // Any other action closes the activity without showing anything.
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("event", "onDestroy");
        finish();
    }
}
