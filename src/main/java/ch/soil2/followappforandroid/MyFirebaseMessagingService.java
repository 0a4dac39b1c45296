package ch.soil2.followappforandroid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the pushes: hands every message on to the open screens as a local broadcast, and posts
 * a share request as a notification that the user can answer.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // The open screens must register for this exact action string to get the pushes.
        Intent intent = new Intent("ch.soil2.followappforandroid.MyFirebaseMessagingServiceItemActivity");
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Every data entry is copied as a string extra under its own key.
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // A missing "Type" gives only the broadcast and no notification.
        if ("request".equals(data.get("Type"))) {
            NotificationHelper.showNotification(this, data.get("text"), data.get("title"), data.get("subtitle"), data.get("text"),
                    data.get("fromusername"), data.get("from"), data.get("to"));
        }
    }
}
