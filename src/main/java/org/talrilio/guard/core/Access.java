package org.talrilio.guard.core;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Special accesses the user grants in Settings rather than through a permission prompt.
 */
public final class Access {

    private Access() {
    }

    /** True when the user has granted this app usage access (Settings > Special app access). */
    public static boolean hasUsageAccess(Context c) {
        AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        if (ops == null) return false;
        int mode;
        // unsafeCheckOpNoThrow takes over from checkOpNoThrow from API 29 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.getPackageName());
        else
            mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
