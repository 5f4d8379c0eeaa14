package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for support-v4's ActivityCompat, whose r7 version lacks requestPermissions: hands the
 * request on to the framework (API 23 on; the callers ask only there).
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls API 23's method on every level; support-v4 answers older levels itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
