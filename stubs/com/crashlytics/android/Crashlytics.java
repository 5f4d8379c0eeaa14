package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the crash-report service: a reported exception is written to the log. */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Reported exception", throwable);
    }
}
