/*
 * Keeps a reference to the BgnBaseActivity most recently created, started or resumed, as reported
 * by lifecycle callbacks. Activities of other types never become current. The reference is dropped
 * when that same instance is destroyed, or is paused or stopped while finishing or destroyed. Each
 * clearing check compares by identity, so events from any other activity leave it unchanged.
 * Save-state events are passed on to LifecycleDispatcher.
 */
package com.syvano.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.splash.ActivityLifecycleListener;
import app.splash.LifecycleDispatcher;
import app.support2.BuildFlags;

class ActivityTracker implements ActivityLifecycleListener {
    private BgnBaseActivity currentActivity;

    /**
     * For a BgnBaseActivity the answer comes from its own isDestroyed. Other activities use
     * isDestroyed only when BuildFlags.supportsIsDestroyed is set, and otherwise fall back to
     * isFinishing.
     */
    private boolean isActivityDestroyed(@NonNull Activity activity) {
        if (activity instanceof BgnBaseActivity)
            return ((BgnBaseActivity) activity).isDestroyed();

        if (BuildFlags.supportsIsDestroyed) return activity.isDestroyed();
        else return activity.isFinishing();
    }

    private boolean isBaseActivity(@NonNull Activity activity) {
        return activity instanceof BgnBaseActivity;
    }

    private boolean isActivityClosing(@NonNull Activity activity) {
        return activity.isFinishing() || isActivityDestroyed(activity);
    }

    BgnBaseActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isBaseActivity(activity)) {
            currentActivity = (BgnBaseActivity) activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check keeps a newer activity that has already taken over from being cleared
        // when an older one is destroyed later.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause that is not part of closing keeps the reference, so an activity that comes back
        // still counts as current.
        if (currentActivity == activity && isActivityClosing(activity)) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isBaseActivity(activity)) {
            currentActivity = (BgnBaseActivity) activity;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LifecycleDispatcher.onActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isBaseActivity(activity)) {
            currentActivity = (BgnBaseActivity) activity;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (currentActivity == activity && isActivityClosing(activity)) {
            currentActivity = null;
        }
    }
}
