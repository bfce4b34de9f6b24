/*
 * A static holder for the Application of the most recently registered activity, plus a list of
 * live activities. register adds the activity, and when the Application is new it adds lifecycle
 * callbacks that add created activities and remove destroyed ones. Every access to the list is
 * locked on the class object, and readers get a copy.
 */
package com.ixtalor.core.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 持有Application并记录其存活的Activity
 */
public class ApplicationWrapper {
    /**
     * Null until the first register call, so context() returns null before then, and ToastHelper
     * and PreferencesHelper depend on it.
     */
    private static Application application;
    private static final List<Activity> activities = new ArrayList<>();

    public static Context context() {
        return application;
    }

    public static synchronized void register(Activity activity) {
        // Guards against duplicates, since the lifecycle callback may add the same activity again.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
        // When the same Application comes back, registration is skipped, so one Application object
        // gets its callbacks only once.
        if (application == activity.getApplication()) {
            return;
        }
        application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Callbacks arrive outside the static synchronized methods, so they lock the same
                // class monitor explicitly.
                synchronized (ApplicationWrapper.class) {
                    if (!activities.contains(activity)) {
                        activities.add(activity);
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (ApplicationWrapper.class) {
                    activities.remove(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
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
        });
    }

    public static synchronized List<Activity> getActivitiesByApplication() {
        // Returns a copy, so callers can iterate without the lock while activities are created or
        // destroyed.
        return new ArrayList<>(activities);
    }
}
