package com.wellaza.thinpic;

import android.app.Application;

import com.google.android.gms.analytics.h;

public class ThinPicApplication extends Application {

    private h tracker;

    // The analytics tracker, made on first use
    public synchronized h getTracker() {
        if (tracker == null) {
            tracker = new h();
        }
        return tracker;
    }
}
