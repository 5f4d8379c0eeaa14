package com.wellaza.thinpic;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

/**
 * Started once a week by an alarm: tells the user how many new photos the camera took that can be
 * reduced (counted by CameraJobService and CameraReceiver while auto-reduce is off).
 */
public class WeeklyNotificationService extends IntentService {

    public WeeklyNotificationService() { super("WeeklyNotificationService"); }

    public static void scheduleWeeklyNotification(Context context, boolean enable) {
        scheduleAlarm(context, WeeklyNotificationService.class, 7 * AlarmManager.INTERVAL_DAY, enable);
    }

    // Set an inexact repeating alarm that starts the service, or cancel it. An alarm that is
    // already set keeps its time, so starting the app again doesn't put the reminder off.
    static void scheduleAlarm(Context context, Class<?> service, long interval, boolean enable) {
        Intent intent = new Intent(context, service);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (enable) {
            if (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) == null) {
                alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval,
                        interval, PendingIntent.getService(context, 0, intent, 0));
            }
        } else {
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    // Post a notification that opens ReduceActivity when tapped
    static void showNotification(Context context, int notificationId, String title, String message) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, ReduceActivity.class), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.getNotification());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE);
        int numNewImages = prefs.getInt("numNewImagesForWeek", 0);
        if (numNewImages > 0) {
            showNotification(this, 4, numNewImages + ((numNewImages == 1) ? " new photo" : " new photos")
                    + " to reduce", "Reduce them with Cram to save space.");
            prefs.edit().putInt("numNewImagesForWeek", 0).commit();
        }
    }
}
