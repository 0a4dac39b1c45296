package ch.soil2.followappforandroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.icu.util.Calendar;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * Abstraction for repeating alarms that will trigger the widget to be
 * rendered. Will render the clock widget every second due to its ticking seconds.
 */
public class AppWidgetAlarm {
    private final int ALARM_ID = 0;
    private final int INTERVAL_MILLIS = 1000;
    private Context mContext;

    /**
     * @param context context used to create the PendingIntent and obtain the AlarmManager
     */
    public AppWidgetAlarm(Context context) {
        mContext = context;
    }

    /**
     * Start repeating alarm which will render the clock widget(s) every second.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void startAlarm() {
        // android.icu.util.Calendar needs API 24, hence the @RequiresApi on this method.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, 1000);

        // trigger onUpdate which will render widget
        Intent alarmIntent = new Intent(AppWidgetDispatcher.CLOCK_WIDGET_UPDATE);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so calling startAlarm
        // again replaces the alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // every second trigger onUpdate so widget can render
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), INTERVAL_MILLIS, pendingIntent);
    }

    /**
     * Turn off repeating alarm and stops rendering the clock widget.
     */
    public void stopAlarm() {
        Intent alarmIntent = new Intent(AppWidgetDispatcher.CLOCK_WIDGET_UPDATE);
        // The request code and the action must match startAlarm's PendingIntent for cancel to
        // find the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
