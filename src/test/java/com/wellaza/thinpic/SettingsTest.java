/*
 * Checks that each Settings checkbox and the quality list change what they control, and that the
 * weekly and monthly reminder services post their counts and reset them. It also checks that Help
 * opens with its text. alarmSet counts a reminder as on when a scheduled alarm's PendingIntent
 * targets that service class. openFromMenu clicks a ReduceActivity menu item and returns the
 * intent it started, which then builds the target screen.
 */
package com.wellaza.thinpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/** Settings, Help and the weekly and monthly reminders. */
public class SettingsTest extends ThinPicTestBase {

    private boolean alarmSet(Class<?> service) {
        // True if any alarm on the AlarmManager shadow saved an intent whose component is the
        // given class.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    private Intent openFromMenu(int item) {
        ReduceActivity reduce = Robolectric.buildActivity(ReduceActivity.class).setup().get();
        shadowOf(reduce).clickMenuItem(item);
        return shadowOf(reduce).getNextStartedActivity();
    }

    @Test
    public void eachSettingChangesWhatItControls() throws Exception {
        // Opening Settings schedules both reminders. Turning auto-reduce on shows a confirming
        // dialog and removes the weekly alarm, and turning it off brings the alarm back.
        Prefs prefs = Robolectric.buildActivity(Prefs.class, openFromMenu(R.id.menu_settings)).setup().get();
        assertTrue(alarmSet(WeeklyNotificationService.class) && alarmSet(PeriodicNotificationService.class));

        ((CheckBoxPreference) prefs.findPreference("autoreduce_enabled")).setChecked(true);
        assertTrue(Prefs.isAutoReduceEnabled(app));
        assertEquals("Auto-Reduce Enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(alarmSet(WeeklyNotificationService.class));
        ((CheckBoxPreference) prefs.findPreference("autoreduce_enabled")).setChecked(false);
        assertTrue(alarmSet(WeeklyNotificationService.class));

        ((CheckBoxPreference) prefs.findPreference("monthlynotify_enabled")).setChecked(false);
        assertFalse(alarmSet(PeriodicNotificationService.class));
        ((CheckBoxPreference) prefs.findPreference("monthlynotify_enabled")).setChecked(true);
        assertTrue(alarmSet(PeriodicNotificationService.class));

        ((CheckBoxPreference) prefs.findPreference("autodelete_enabled")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("shareimages_enabled")).setChecked(false);
        assertTrue(Prefs.isAutoDeleteEnabled(app) && !Prefs.isShareImagesEnabled(app));

        // The chosen quality is what the next reduce uses
        ((ListPreference) prefs.findPreference("setting_quality")).setValue("2");
        // The list stores the string "2", and getQuality returns it as the int 2.
        assertEquals(2, Prefs.getQuality(app));
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add((int) android.content.ContentUris.parseId(addImage("DCIM/Camera", "a.jpg", null)));
        // Starts the service with one id, skipping the pickers. The AnalyticsLogger line for the
        // start of the run shows the quality it used.
        app.startService(new Intent(app, ReduceImageService.class).putIntegerArrayListExtra("intent_imageid", ids));
        runReduceService();
        boolean usedQuality2 = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsLogger")) {
            // |= keeps the flag true once any line matches, wherever it falls among the tag's
            // lines.
            usedQuality2 |= item.msg.startsWith("Action_CramStart: quality=2");
        }
        assertTrue(usedQuality2);
    }

    @Test
    public void remindersTellTheCountsAndResetThem() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildIntentService(WeeklyNotificationService.class, new Intent()).create().handleIntent();
        Robolectric.buildIntentService(PeriodicNotificationService.class, new Intent()).create().handleIntent();
        assertEquals(0, shadowOf(manager).size());

        app.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE).edit()
                .putInt("numNewImagesForWeek", 3).putFloat("totalSavingsForMonth", 2.5f).commit();
        Robolectric.buildIntentService(WeeklyNotificationService.class, new Intent()).create().handleIntent();
        Robolectric.buildIntentService(PeriodicNotificationService.class, new Intent()).create().handleIntent();
        assertEquals("3 new photos to reduce", shadowOf(shadowOf(manager).getNotification(4)).getContentTitle());
        assertEquals("Cram saved 2.5 MB this month", shadowOf(shadowOf(manager).getNotification(5)).getContentTitle());
        assertEquals(0, app.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE).getInt("numNewImagesForWeek", -1));
        // The last argument is the float delta, so the stored value must be exactly 0.
        assertEquals(0, app.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE).getFloat("totalSavingsForMonth", -1), 0);
    }

    @Test
    public void helpShowsItsTextInTheCabinFont() {
        About about = Robolectric.buildActivity(About.class, openFromMenu(R.id.menu_help)).setup().get();
        TextView content = (TextView) about.findViewById(R.id.about_content);
        assertTrue(content.getText().toString().startsWith("Cram makes your JPEG photos smaller."));
        // The Typeface's shadow reports the asset name as the font's family.
        assertEquals("Cabin-Regular.ttf", shadowOf(content.getTypeface()).getFontDescription().getFamilyName());
    }
}
