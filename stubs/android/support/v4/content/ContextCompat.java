package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for support-v4's ContextCompat, which r7 lacks: hands the permission check on to the
 * framework.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
