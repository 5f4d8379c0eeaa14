package com.wellaza.thinpic;

import android.content.Context;
import android.util.Log;

/**
 * Usage events of the app. Each event is written with its values to the Android log.
 */
public class AnalyticsLogger {

    private static final String TAG = "AnalyticsLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void startSession(Context context) {
        logEvent("SessionStart_" + context.getClass().getSimpleName());
    }

    public static void endSession(Context context) {
        logEvent("SessionEnd_" + context.getClass().getSimpleName());
    }

    public static void logAutoDeleteSet(boolean enabled) {
        logEvent("Setting_AutoDelete: " + enabled);
    }

    public static void logSharingSet(boolean enabled) {
        logEvent("Setting_ShareImages: " + enabled);
    }

    public static void logQualitySet(int quality) {
        logEvent("Setting_Quality: " + quality);
    }

    public static void logAutoReduceSet(boolean enabled) {
        logEvent("Setting_AutoReduce: " + enabled);
    }

    public static void logPeriodicNotificationSet(boolean enabled) {
        logEvent("Setting_MonthlyNotify: " + enabled);
    }

    public static void logWeeklyNotificationSet(boolean enabled) {
        logEvent("Setting_WeeklyNotify: " + enabled);
    }

    public static void logCramStart(int quality, boolean inPlace, boolean unlimited, boolean background) {
        logEvent("Action_CramStart: quality=" + quality + " inPlace=" + inPlace
                + " unlimited=" + unlimited + " background=" + background);
    }

    public static void logCramEnd(int evaluated, int reduced, long originalKbytes, long reducedKbytes) {
        logEvent("Action_CramEnd: evaluated=" + evaluated + " reduced=" + reduced
                + " originalKbytes=" + originalKbytes + " reducedKbytes=" + reducedKbytes);
    }

    public static void logTweetAttempt(boolean withShareCredits) {
        logEvent("Action_TweetAttempt: withShareCredits=" + withShareCredits);
    }
}
