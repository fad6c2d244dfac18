/*
 * Holds a value with a ready flag and a subscribed flag. Work passed to whenReady is queued until
 * markReady is called and runs at once afterwards. setValue stores the value that subscribe and
 * unsubscribe hand to their consumers.
 */
package app.support2;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

class DeferredValue<T> {

    private boolean subscribed = false;
    private boolean ready = false;
    private final List<Runnable> pendingRunnables = new ArrayList<>();
    private final List<AppUtils.Mapper<View, Boolean>> viewVisibility = new ArrayList<>();
    private T value;

    public DeferredValue() {
    }

    /**
     * Before markReady the runnable is queued; removing it first keeps each runnable in the list
     * at most once and moves a re-queued one to the end.
     */
    public void whenReady(Runnable runnable) {
        if (ready) {
            runnable.run();
        } else {
            pendingRunnables.remove(runnable);
            // Add to the end
            pendingRunnables.add(runnable);
        }
    }

    /**
     * The consumer gets the current value, which is null if setValue was never called.
     */
    public void subscribe(AppUtils.Consumer<T> value) {
        value.run(this.value);
        subscribed = true;
    }

    public void unsubscribe(AppUtils.Consumer<T> value) {
        value.run(this.value);
        subscribed = false;
    }

    public List<Runnable> getPendingRunnables() {
        return pendingRunnables;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isReady() {
        return ready;
    }

    public void markReady() {
        ready = true;
    }

    public void setValue(T value) {
        this.value = value;
    }

}
