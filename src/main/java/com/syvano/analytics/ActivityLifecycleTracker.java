package com.syvano.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.splash.ActivityLifecycleListener;

class ActivityLifecycleTracker implements ActivityLifecycleListener {

    /**
     * A single shared instance, so the registered flag covers every register call.
     */
    private static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();

    /**
     * One shared callbacks object serves all activities. Unregistering by this same reference
     * removes it from any fragment manager.
     */
    private static final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void d(@NonNull FragmentManager fm, @NonNull Fragment f) {
            super.d(fm, f);
        }

        @Override
        public void i(@NonNull FragmentManager fm, @NonNull Fragment f) {
            super.i(fm, f);

            // Every fragment passing through this callback is reported to
            // BgnAnalytics.onFragmentAttached.
            BgnAnalytics.onFragmentAttached(f);
        }
    };

    private boolean registered = false;

    /**
     * Only the first call registers; later calls are ignored.
     */
    public static void register(Application application) {
        if(!instance.registered) {
            application.registerActivityLifecycleCallbacks(instance);
            instance.registered = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityLifecycleListener.super.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only AppCompat activities ever had fragment callbacks registered, so other activities
        // are skipped.
        if(activity instanceof AppCompatActivity)
            ((AppCompatActivity) activity).getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifecycleListener.super.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = ((AppCompatActivity) activity);
            // Unregistering first keeps repeated resumes from registering the same callbacks
            // twice. The false argument leaves child fragment managers unobserved.
            compatActivity.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
            compatActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
        }

        // This is reported on every resume, not once per activity creation.
        BgnAnalytics.onActivityCreated(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ActivityLifecycleListener.super.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleListener.super.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityLifecycleListener.super.onActivityStopped(activity);
    }
}
