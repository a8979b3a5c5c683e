package com.sollavo.core.push;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class GcmRegisterUtils {

    /**
     * True when this app's task is on top, the same test PlaybackService makes before it sends
     * its broadcasts.
     */
    public static boolean checkAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // Only the topmost task decides. No task info or no top activity counts as background
        // instead of throwing.
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && context.getPackageName().equals(tasks.get(0).topActivity.getPackageName());
    }
}
