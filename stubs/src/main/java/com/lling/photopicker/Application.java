// Stand-in for the PhotoPicker library's Application: written for this app from its callers, not
// the library's own code. The app does not use it as its Application; its one caller
// (Area/CheckDailyRecord) needs a Context to show a dialog, so getContext() gives the activity in
// front, else the application. ContextProvider (a manifest <provider>, created when the app
// starts) hands the application over and this class follows the activities through public
// ActivityLifecycleCallbacks.
package com.lling.photopicker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Application {

    private static android.app.Application application;
    private static Activity front;

    public static Context getContext() {
        return front != null ? front : application;
    }

    static void init(android.app.Application app) {
        if (application != null) return;
        application = app;
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                front = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                front = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (front == activity) front = null;
            }
        });
    }
}
