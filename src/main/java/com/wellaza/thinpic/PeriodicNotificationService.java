package com.wellaza.thinpic;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Started every 30 days by an alarm: tells the user how much space the reduces of the month saved
 * (added up by ReduceImageService).
 */
public class PeriodicNotificationService extends IntentService {

    public PeriodicNotificationService() { super("PeriodicNotificationService"); }

    public static void scheduleMonthlyAlarm(Context context, boolean enable) {
        WeeklyNotificationService.scheduleAlarm(context, PeriodicNotificationService.class,
                30 * AlarmManager.INTERVAL_DAY, enable);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE);
        float savings = prefs.getFloat("totalSavingsForMonth", 0);
        if (savings > 0) {
            WeeklyNotificationService.showNotification(this, 5,
                    String.format(Locale.US, "Cram saved %.1f MB this month", savings),
                    "Reduce more photos to save more space.");
            prefs.edit().putFloat("totalSavingsForMonth", 0).commit();
        }
    }
}
