package ch.soil2.followappforandroid;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Answers a request from the Yes and No buttons of its notification, as YesNoDialog does, and
 * removes that notification.
 */
public class NotificationService extends IntentService {

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String answer;
        // The buttons of the request notification send "action_yes" or "action_no".
        switch (intent.getStringExtra("action")) {
            case "action_yes":
                answer = "yes";
                break;
            case "action_no":
                answer = "no";
                break;
            // Any other action returns before an answer is sent, and the notification stays.
            default:
                return;
        }

        DeviceId did = new DeviceId(this);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("androidId", "" + did.getAndroidId()));
        params.add(new BasicNameValuePair("action", answer));
        // The sender of the request becomes the receiver of the answer.
        params.add(new BasicNameValuePair("to", intent.getStringExtra("from")));
        new SendPermission(null, null).execute(params);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This must be the id the notification was posted with; a missing extra cancels id 0.
        notificationManager.cancel(intent.getIntExtra("notification_id", 0));
    }
}
