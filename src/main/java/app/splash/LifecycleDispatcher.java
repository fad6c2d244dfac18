/*
 * Holds one empty static handler per ActivityLifecycleListener callback, each taking the listener
 * followed by that callback's own arguments. StartOnceRunner routes the activity callbacks it does
 * not use through these handlers, so those callbacks have no effect.
 */
package app.splash;

import android.app.Activity;
import android.os.Bundle;

// Default no-op handlers for ActivityLifecycleListener callbacks.
public final class LifecycleDispatcher {
    /**
     * Every handler ignores its arguments.
     */
    public static void onActivityCreated(ActivityLifecycleListener listener, Activity activity, Bundle savedInstanceState) {
    }

    public static void onActivityStarted(ActivityLifecycleListener listener, Activity activity) {
    }

    public static void onActivityResumed(ActivityLifecycleListener listener, Activity activity) {
    }

    public static void onActivityPaused(ActivityLifecycleListener listener, Activity activity) {
    }

    public static void onActivityStopped(ActivityLifecycleListener listener, Activity activity) {
    }

    public static void onActivitySaveInstanceState(ActivityLifecycleListener listener, Activity activity, Bundle outState) {
    }

    public static void onActivityDestroyed(ActivityLifecycleListener listener, Activity activity) {
    }
}
