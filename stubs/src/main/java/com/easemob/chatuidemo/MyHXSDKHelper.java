// Stand-in for the chat service's app helper: the app's helper, which also tracks the app's screens
// that are in front (pushActivity in onResume, popActivity in onPause).
package com.easemob.chatuidemo;

import android.app.Activity;

import com.easemob.applib.controller.HXSDKHelper;

import java.util.ArrayList;
import java.util.List;

public class MyHXSDKHelper extends HXSDKHelper {

    private final List<Activity> activityList = new ArrayList<Activity>();

    public synchronized void pushActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(0, activity);
        }
    }

    public synchronized void popActivity(Activity activity) {
        activityList.remove(activity);
    }

    @Override
    protected synchronized boolean hasForegroundActivities() {
        return !activityList.isEmpty();
    }
}
