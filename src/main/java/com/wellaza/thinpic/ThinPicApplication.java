package com.wellaza.thinpic;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class ThinPicApplication extends Application {

    private Tracker tracker;

    // The analytics tracker, made on first use
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
