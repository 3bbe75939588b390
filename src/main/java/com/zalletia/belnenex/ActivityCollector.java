/*
 * Keeps a process-wide list of activities. register adds an activity and unregister removes it.
 * finishAll calls finish on each listed activity that is not already finishing, logging its class
 * name first.
 */
package com.zalletia.belnenex;

import android.app.Activity;

import com.zalletia.escreen.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollector {
    public static List<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        activities.add(activity);
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                DebugLog.logError("finish activity-----" + activity.getClass().getName());
                activity.finish();
            }
        }
    }
}
