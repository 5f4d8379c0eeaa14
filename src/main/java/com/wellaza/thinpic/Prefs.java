/*
 * Reads and writes the app's settings in the default shared preferences and hosts the settings
 * screen built from the settings XML resource. The static getters and setters let other code read
 * or change the flags without an instance, each getter falling back to a fixed default when its
 * key is absent. While the screen is in front it listens for preference changes, logs each handled
 * one through AnalyticsLogger and turns the weekly and monthly notifications on or off to match.
 * The listener is registered in onResume and removed in onPause, and an analytics session runs
 * from onStart to onStop.
 */
package com.wellaza.thinpic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Uses commit, which writes synchronously, so a read right after sees the new value; if the
	 * settings screen is resumed, its change listener also reacts to this key.
	 */
	public static void setAutoDeleteEnabled(Context context, boolean enabled) {
		SharedPreferences.Editor prefs =  PreferenceManager.getDefaultSharedPreferences(context).edit();
    	prefs.putBoolean("autodelete_enabled", enabled);
    	prefs.commit();
	}

	public static void setShareImagesEnabled(Context context, boolean enabled) {
		SharedPreferences.Editor prefs =  PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.putBoolean("shareimages_enabled", enabled);
		prefs.commit();
	}

    public static boolean isAutoDeleteEnabled(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getBoolean("autodelete_enabled", false);
    }

	public static boolean isAutoReduceEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("autoreduce_enabled", false);
	}

	/**
	 * Defaults differ by key: sharing and both notification flags default to true, auto-delete and
	 * auto-reduce to false, and onSharedPreferenceChanged reads each key with the same default.
	 */
	public static boolean isShareImagesEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("shareimages_enabled", true);
	}

	public static boolean isMonthlyNotifyEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("monthlynotify_enabled", true);
	}

	public static boolean isWeeklyNotifyEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("weeklynotify_enabled", true);
	}

    /**
     * The quality is stored as a string and parsed here, so with nothing stored the default "1"
     * gives 1, and a stored string that is not a whole number makes parseInt throw
     * NumberFormatException.
     */
    public static int getQuality(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).
				getString("setting_quality", "1"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getActionBar only exists from Honeycomb on, so the Up arrow is enabled only there; its
		// tap is handled in onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.getActionBar().setDisplayHomeAsUpEnabled(true);

		addPreferencesFromResource(R.xml.settings);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The Up arrow arrives as android.R.id.home, and finishing returns to the screen that
            // started this one.
            case android.R.id.home: {
                finish();

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Pairs with the registration in onResume, so changes made while this screen is not in
	    // front, such as through the static setters, are not logged or acted on here.
	    getPreferenceScreen().getSharedPreferences()
	            .unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();

		AnalyticsLogger.logEvent("ScreenViewed_Settings");
	    getPreferenceScreen().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	            String key) {
    	// Only the keys tested below are handled; any other key falls through with no effect.
    	if(key.equals("autodelete_enabled")) {
    		boolean enabled = sharedPreferences.getBoolean("autodelete_enabled", false);
    		AnalyticsLogger.logAutoDeleteSet(enabled);
    	}
		else if(key.equals("shareimages_enabled")) {
			boolean enabled = sharedPreferences.getBoolean("shareimages_enabled", true);
			AnalyticsLogger.logSharingSet(enabled);
		}
    	else if(key.equals("setting_quality")) {
    		// Same parse as getQuality, so a stored "1" is logged as 1.
    		int quality = Integer.parseInt(sharedPreferences.getString("setting_quality", "1"));
    		AnalyticsLogger.logQualitySet(quality);
    	}
		else if(key.equals("autoreduce_enabled")) {
			boolean enabled = sharedPreferences.getBoolean("autoreduce_enabled", false);
			AnalyticsLogger.logAutoReduceSet(enabled);

			// Enabling auto-reduce turns the weekly notification off and warns that originals are
			// discarded; disabling it turns the weekly notification back on only if its own
			// setting is on, so the two settings stay consistent.
			if(enabled) {
				WeeklyNotificationService.scheduleWeeklyNotification(getApplicationContext(), false);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );

				alertDialogBuilder.setTitle("Auto-Reduce Enabled");

				String message = "Images taken with the camera will be automatically reduced.\n\n"
						+ "Only the reduced images will be saved.\n\n"
						+ "The original images will be discarded.\n\n"
						+ "The Auto-Delete setting will be ignored for auto-reduced images.";
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK", null);

				alertDialogBuilder.show();
			}
			else {
				if(sharedPreferences.getBoolean("weeklynotify_enabled", true)) {
					WeeklyNotificationService.scheduleWeeklyNotification(getApplicationContext(), true);
				}
			}
		}
		else if(key.equals("monthlynotify_enabled")) {
			boolean enabled = sharedPreferences.getBoolean("monthlynotify_enabled", true);
			AnalyticsLogger.logPeriodicNotificationSet(enabled);

			// Both branches pass the same value as enabled through to scheduleMonthlyAlarm.
			if(enabled) {
				PeriodicNotificationService.scheduleMonthlyAlarm(getApplicationContext(), true);
			}
			else {
				PeriodicNotificationService.scheduleMonthlyAlarm(getApplicationContext(), false);
			}
		}
		else if(key.equals("weeklynotify_enabled")) {
			boolean enabled = sharedPreferences.getBoolean("weeklynotify_enabled", true);
			// Auto-reduce is read as well because it keeps the weekly notification off even when
			// this flag is turned on.
			boolean autoReduce = sharedPreferences.getBoolean("autoreduce_enabled", false);
			AnalyticsLogger.logWeeklyNotificationSet(enabled);

			if(enabled) {
				// Weekly notifications stay off while auto-reduce is enabled
				if(!autoReduce) {
					WeeklyNotificationService.scheduleWeeklyNotification(getApplicationContext(), true);
				}
			}
			else {
				WeeklyNotificationService.scheduleWeeklyNotification(getApplicationContext(), false);
			}
		}
    }

	@Override
	protected void onStart() {
		super.onStart();

		// The session opened here is closed in onStop, so it spans the time the screen is visible.
		AnalyticsLogger.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop the analytics tracking
		AnalyticsLogger.endSession(this);
	}
}
