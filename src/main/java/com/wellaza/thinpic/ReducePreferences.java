package com.wellaza.thinpic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * What the user bought, in the default shared preferences.
 */
public class ReducePreferences {

    public static boolean isPurchaseLogged(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("purchase_logged", false);
    }

    public static void setPurchaseLogged(boolean logged, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("purchase_logged", logged).commit();
    }

    public static boolean hasUnlimitedResizes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unlimited_resizes", false);
    }

    public static void setUnlimitedResizes(boolean unlimited, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("unlimited_resizes", unlimited).commit();
    }
}
