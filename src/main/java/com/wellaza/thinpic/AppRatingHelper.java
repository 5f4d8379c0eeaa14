package com.wellaza.thinpic;

import android.content.Context;

/**
 * Whether the app may ask for a rating. This version shows no rating prompt; the flag is kept.
 */
public class AppRatingHelper {

    public static void setRatingEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("ratingEnabled", enabled)
                .commit();
    }
}
