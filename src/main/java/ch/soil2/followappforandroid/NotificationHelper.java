/*
 * Posts a high-priority notification with two action buttons and a tappable body. Each call takes
 * a new id from NotificationIdGenerator and builds three PendingIntents carrying the same extras.
 * Tapping the body opens YesNoDialogActivity, and the two actions start NotificationService with
 * action_yes or action_no. The id passed to notify() is also put in every intent as
 * notification_id.
 */
package ch.soil2.followappforandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

public class NotificationHelper {

    public static void showNotification(Context ctx, String bigText, String method, String titleText, String descText, String fromUsername, String from, String to) {

        Log.d("YesNoDialogActivity","message: "+descText);
        // This id also sets the request codes below. For example, id 3 gives 311, 312 and 313.
        int notifsication_id = NotificationIdGenerator.next();

        // Request codes 11, 12 and 13 are offset by the notification id, so each notification
        // keeps its own intents and extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx,notifsication_id*100+11,
                new Intent(ctx, YesNoDialogActivity.class)
                        .putExtra("action", "action_dialog")
                        .putExtra("fromusername", fromUsername)
                        .putExtra("from", from)
                        .putExtra("to", to)
                        .putExtra("action_dialog_title", method)
                        .putExtra("action_dialog_subtitle", titleText)
                        .putExtra("action_dialog_text", descText)
                        .putExtra("notification_id", notifsication_id),
                0
        );

        // The body intent uses flag 0, which keeps the extras of a matching PendingIntent that
        // already exists. The action intents use FLAG_UPDATE_CURRENT, which replaces those extras
        // with the new ones.
        PendingIntent acceptIntent = PendingIntent.getService(ctx,notifsication_id*100+12,
                new Intent(ctx, NotificationService.class)
                        .putExtra("action", "action_yes")
                        .putExtra("fromusername", fromUsername)
                        .putExtra("from", from)
                        .putExtra("to", to)
                        .putExtra("action_dialog_title", method)
                        .putExtra("action_dialog_subtitle", titleText)
                        .putExtra("action_dialog_text", descText)
                        .putExtra("notification_id", notifsication_id),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // This Notification.Action constructor takes an icon, a label and an intent, and needs API
        // 20 or later.
        Notification.Action act_accept = new Notification.Action(R.mipmap.ic_add_circle_outline_black_18dp,ctx.getString(R.string.str_ja),acceptIntent);

        PendingIntent cancelintent = PendingIntent.getService(ctx,notifsication_id*100+13,
                new Intent(ctx, NotificationService.class)
                        .putExtra("action", "action_no")
                        .putExtra("fromusername", fromUsername)
                        .putExtra("from", from)
                        .putExtra("to", to)
                        .putExtra("action_dialog_title", method)
                        .putExtra("action_dialog_subtitle", titleText)
                        .putExtra("action_dialog_text", descText)
                        .putExtra("notification_id", notifsication_id),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The second action uses the same extras as the first and differs only in its action value
        // and request code.
        Notification.Action act_cancelintent = new Notification.Action(R.mipmap.ic_remove_circle_outline_black_18dp,ctx.getString(R.string.str_nein),cancelintent);
        // Collapsed, the notification shows method and titleText; expanded, it shows descText
        // through BigTextStyle. setAutoCancel(false) keeps it visible after the body is tapped.
        // VISIBILITY_PUBLIC shows the full content on the lock screen.
        Notification notification  = new Notification.Builder(ctx)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                .setSubText("FollowApp")
                .setContentTitle(method)
                .setContentText(titleText)
                .setTicker("Inquiry")
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(act_accept)
                .addAction(act_cancelintent)
                .setAutoCancel(false)
                .setStyle(new Notification.BigTextStyle().bigText(descText))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .build();

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new id on every call makes notifications pile up instead of replacing each other.
        notificationManager.notify(notifsication_id, notification);
    }
}
