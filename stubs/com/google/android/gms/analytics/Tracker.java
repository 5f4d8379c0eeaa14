package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Stand-in for the analytics service's tracker: each hit is written to the log, not sent. */
public class Tracker {

    private String screenName;

    /** Sets the screen name that the next hits are sent for. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit. */
    public void send(Map<String, String> hit) {
        Log.i("Tracker", "Hit on screen " + screenName + ": " + hit);
    }
}
