package unnamed;

import android.app.Activity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The set of live activities: each adds itself when created and removes itself when destroyed.
 */
public final class LifecycleTracker {
    public static final LifecycleTracker INSTANCE = new LifecycleTracker();
    public static final Set<Activity> activities = Collections.synchronizedSet(new LinkedHashSet<>());

    private LifecycleTracker() {}

    /**
     * Drops activities that are finishing or already destroyed.
     */
    public void refresh() {
        synchronized (activities) {
            activities.removeIf(activity -> activity.isFinishing() || activity.isDestroyed());
        }
    }
}
