/*
 * Keeps a process-wide count of activities currently resumed, updated by a lifecycle listener that
 * register attaches to the application.
 */
package app.support;

import android.app.Activity;
import android.app.Application;

import app.splash.ActivityLifecycleListener;

public class ResumedActivityCounter
{
    private static int count = 0;

    public static int getCount()
    {
        return count;
    }

    public static void register(Application application)
    {
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    private static final ActivityLifecycleListener callbacks = new ActivityLifecycleListener()
    {
        @Override
        public void onActivityResumed(Activity activity)
        {
            count++;
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            // Clamped at zero, so a pause without a matching counted resume cannot make the count
            // negative.
            count = Math.max(0, count - 1);
        }
    };
}
