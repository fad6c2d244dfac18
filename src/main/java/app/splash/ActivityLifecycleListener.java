package app.splash;

import android.app.Application;

/**
 * Common type that lets LifecycleDispatcher accept any activity lifecycle callbacks implementer.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
}
