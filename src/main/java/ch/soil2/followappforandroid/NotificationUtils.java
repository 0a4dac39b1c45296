/*
 * Builds and posts a high-priority notification for an inquiry. Tapping its body opens
 * YesNoDialogActivity, and its two action buttons start NotificationService. All three intents
 * carry the same payload: sender name, from, to, title, subtitle, text and the notification id.
 * They differ only in the ACTION extra, which is ACTION_DIALOG, ACTION_YES or ACTION_NO. The
 * public string constants are the extra keys under which that payload travels. Each call takes a
 * fresh id from NotificationID, which is used both for the notification and to derive the
 * PendingIntent request codes.
 */
package ch.soil2.followappforandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationUtils {
    /**
     * Extra key holding ACTION_DIALOG, ACTION_YES or ACTION_NO, the only value that differs
     * between the three intents built in notify.
     */
    public final static String ACTION = "action";

    public final static String ACTION_DIALOG = "action_dialog";
    public final static String ACTION_DIALOG_TITLE = "action_dialog_title";
    public final static String ACTION_DIALOG_SUBTITLE = "action_dialog_subtitle";
    public final static String ACTION_DIALOG_TEXT = "action_dialog_text";

    public final static String ACTION_FROMUSERNAME = "fromusername";

    public final static String ACTION_FROM = "from";
    public final static String ACTION_TO = "to";

    /**
     * Extra key for the id passed to NotificationManager.notify, so a handler of any of the three
     * intents holds the key that names this posted notification.
     */
    public final static String N_ID = "notification_id";

    public final static String ACTION_YES = "action_yes";
    public final static String ACTION_NO = "action_no";

    public final static int ID_NOTIFICATION = 0;
    //PendingIntent
    private final static int ID_PENDING_INTENT_DEFAULT = 11;
    /**
     * These offsets are added to notificationId * 100, and because they stay below 100 each
     * notification's three request codes fall inside its own block; for example, id 3 gives 311,
     * 312 and 313.
     */
    private final static int ID_PENDING_INTENT_YES = 12;
    private final static int ID_PENDING_INTENT_NO = 13;


    public static void notify(Context context,  final String uniqueId,
                              final String title, final String subtitle, final String message,
                              final String str_fromusername,
                              final String str_from,
                              final String str_to) {

        Log.d("YesNoDialogActivity", "message: " + message + "");
        // Taken before any intent is built because it goes into every intent's extras and into
        // each request code.
        int notificationId = NotificationID.getID();

        Intent intent = new Intent(context, YesNoDialogActivity.class)
                .putExtra(ACTION, ACTION_DIALOG)
                .putExtra(ACTION_FROMUSERNAME, str_fromusername)
                .putExtra(ACTION_FROM, str_from)
                .putExtra(ACTION_TO, str_to)

                .putExtra(ACTION_DIALOG_TITLE, title)
                .putExtra(ACTION_DIALOG_SUBTITLE, subtitle)
                .putExtra(ACTION_DIALOG_TEXT, message)
                .putExtra(N_ID, notificationId);
        // Each request code is offset by the notification id, so each notification keeps its own
        // PendingIntents and extras.
        PendingIntent piDetailIntent = PendingIntent.getActivity(context, notificationId * 100 + ID_PENDING_INTENT_DEFAULT, intent, 0);

        Intent yesIntent = new Intent(context, NotificationService.class)
                .putExtra(ACTION, ACTION_YES)
                .putExtra(ACTION_FROMUSERNAME, str_fromusername)
                .putExtra(ACTION_FROM, str_from)
                .putExtra(ACTION_TO, str_to)

                .putExtra(ACTION_DIALOG_TITLE, title)
                .putExtra(ACTION_DIALOG_SUBTITLE, subtitle)
                .putExtra(ACTION_DIALOG_TEXT, message)
                .putExtra(N_ID, notificationId);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. The
        // body-tap PendingIntent above passes 0 instead, which hands back an existing match with
        // its old extras unchanged.
        PendingIntent piYesIntent = PendingIntent.getService(context, notificationId * 100 + ID_PENDING_INTENT_YES, yesIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); // one action, update if already exist
        android.support.v4.app.NotificationCompat.Action actionYes =
                new android.support.v4.app.NotificationCompat.Action(R.mipmap.ic_add_circle_outline_black_18dp,context.getString(R.string.str_ja), piYesIntent);

        Intent noIntent = new Intent(context, NotificationService.class)
                .putExtra(ACTION, ACTION_NO)
                .putExtra(ACTION_FROMUSERNAME, str_fromusername)
                .putExtra(ACTION_FROM, str_from)
                .putExtra(ACTION_TO, str_to)

                .putExtra(ACTION_DIALOG_TITLE, title)
                .putExtra(ACTION_DIALOG_SUBTITLE, subtitle)
                .putExtra(ACTION_DIALOG_TEXT, message)
                .putExtra(N_ID, notificationId);
        PendingIntent piNoIntent = PendingIntent.getService(context, notificationId * 100 + ID_PENDING_INTENT_NO, noIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); // one action, update if already exist
        android.support.v4.app.NotificationCompat.Action actionNo =
                new android.support.v4.app.NotificationCompat.Action(R.mipmap.ic_remove_circle_outline_black_18dp,context.getString(R.string.str_nein), piNoIntent);

        // setAutoCancel(false) keeps the notification after its body is tapped. BigTextStyle shows
        // the full message when the notification is expanded, while the collapsed view shows only
        // the subtitle.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setTicker("FollowApp")
                .setContentTitle(title)
                .setContentText(subtitle)
                .setContentInfo("Inquiry")
                .setContentIntent(piDetailIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // shown on the lockscreen
                .addAction(actionYes) // yes
                .addAction(actionNo) // no
                .setAutoCancel(false)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Posting under notificationId means a later call that got the same id replaces this
        // notification rather than adding a second one.
        notificationManager.notify(notificationId, notification);
    }
}
