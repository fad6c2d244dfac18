/*
 * Runs a given action on the first result after it is created and again on the first result after
 * each pause reported to it. The constructor registers the instance with the activity's callbacks.
 * onResult runs the action and sets ran, and onActivityPaused clears ran; the other callbacks
 * forward to LifecycleDispatcher and do nothing.
 */
package app.splash;

import android.app.Activity;
import android.os.Bundle;

import com.syvano.core.BgnBaseActivity;

public class StartOnceRunner implements ResultListener, ActivityLifecycleListener {
    private final Runnable action;
    private boolean ran = false;

    public StartOnceRunner(BgnBaseActivity activity, Runnable toRun) {
        action = toRun;
        activity.addActivityCallbacks(this);
    }

    @Override
    public void onResult(boolean firstAttempt) {
        // ran is set only after the action returns, so if the action throws, the next result runs
        // it again.
        if (ran) return;

        action.run();
        ran = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LifecycleDispatcher.onActivityCreated(this, activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LifecycleDispatcher.onActivityDestroyed(this, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ran = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LifecycleDispatcher.onActivityResumed(this, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LifecycleDispatcher.onActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LifecycleDispatcher.onActivityStarted(this, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LifecycleDispatcher.onActivityStopped(this, activity);
    }
}
