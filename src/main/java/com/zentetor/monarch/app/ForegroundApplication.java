/*
 * Tracks two activity references through lifecycle callbacks: the one created most recently and
 * the one marked as started. Only creation and destruction are watched; the other callbacks are
 * empty. The static current instance, set in onCreate, gives static helpers such as Analytics a
 * Context.
 */
package com.zentetor.monarch.app;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

/**
 * The application: remembers which launcher activity is running, so that a second one started
 * over it can tell that the app is only being brought back.
 */
public class ForegroundApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static ForegroundApplication current;
    private Activity createdActivity;
    private Activity startedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        registerActivityLifecycleCallbacks(this);
    }

    /** The running application, for code that has no context of its own; null before it starts. */
    static ForegroundApplication getCurrent() {
        return current;
    }

    /**
     * True while an activity that called {@link #markActivityStarted()} is still alive and another
     * one has been created since.
     */
    public boolean isRestarting() {
        // Example: launcher A is created and marked, so started is A and created is A, giving
        // false; then B is created over it, so created is B and the result is true; once A is
        // destroyed, started is null and the result is false again.
        return startedActivity != null && startedActivity != createdActivity;
    }

    /** Marks the activity being created now as the running one. */
    public void markActivityStarted() {
        // Marks whichever activity onActivityCreated recorded last, so call it from the activity
        // only after its super.onCreate, which is when that callback fires.
        startedActivity = createdActivity;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the death of the marked activity clears the mark; destroying any other activity
        // leaves it set.
        if (activity == startedActivity) {
            startedActivity = null;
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
}
