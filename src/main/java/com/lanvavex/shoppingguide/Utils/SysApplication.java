package com.lanvavex.shoppingguide.Utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面栈: the open screens register in onCreate and leave in onDestroy.
 */
public class SysApplication {

    private static SysApplication instance;
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized SysApplication getInstance() {
        if (instance == null) {
            instance = new SysApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every registered screen; a screen started just before is not registered yet and
     * stays. The process keeps running.
     */
    public void exit() {
        List<Activity> open = new ArrayList<>(activities);
        activities.clear();
        for (Activity activity : open) {
            activity.finish();
        }
    }
}
