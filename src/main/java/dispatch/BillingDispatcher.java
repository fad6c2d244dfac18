package dispatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.support2.BillingTask;

/**
 * Runs billing work in order on one background thread, or on the main thread when a call asks
 * for it. Queued and scheduled tasks are tracked until they run or are cancelled; tasks of the
 * same type are equal, so one pending task per type is recognised.
 */
public class BillingDispatcher {
    static final long RETRY_DELAY_MS = 1000L;
    static final long SCHEDULE_DELAY_MS = 1000L;

    private final Handler background;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<BillingTask> queued = Collections.synchronizedSet(new HashSet<>());
    private final Set<BillingTask> scheduled = Collections.synchronizedSet(new HashSet<>());
    /**
     * The wrapper posted for each pending task, so cancelTask can remove it from its handler.
     */
    private final Map<BillingTask, Runnable> posted = new ConcurrentHashMap<>();

    public BillingDispatcher(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.setDaemon(true);
        thread.start();
        background = new Handler(thread.getLooper());
    }

    private Handler handler(boolean mainThread) {
        return mainThread ? main : background;
    }

    private void postTask(boolean mainThread, BillingTask task, long delayMs, Set<BillingTask> tracking, boolean repeat) {
        tracking.add(task);
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                tracking.remove(task);
                task.run();
                boolean current = posted.remove(task, this);
                if (repeat && current && !task.isRunLimitExceeded()) {
                    postTask(mainThread, task, delayMs, tracking, true);
                }
            }
        };
        Runnable previous = posted.put(task, wrapper);
        if (previous != null) {
            main.removeCallbacks(previous);
            background.removeCallbacks(previous);
            (tracking == queued ? scheduled : queued).remove(task);
        }
        handler(mainThread).postDelayed(wrapper, delayMs);
    }

    public void post(Runnable runnable) {
        background.post(runnable);
    }

    public void postFront(Runnable runnable) {
        background.postAtFrontOfQueue(runnable);
    }

    public void submit(boolean mainThread, Runnable runnable) {
        handler(mainThread).post(runnable);
    }

    /**
     * A task already waiting in the queue is not added twice.
     */
    public void enqueue(boolean mainThread, BillingTask task) {
        if (!isQueued(task)) {
            postTask(mainThread, task, 0L, queued, false);
        }
    }

    /**
     * Runs the task again after a pause, until its run limit is exceeded.
     */
    public void retry(boolean mainThread, BillingTask task) {
        if (!task.isRunLimitExceeded()) {
            postTask(mainThread, task, RETRY_DELAY_MS, scheduled, false);
        }
    }

    public void scheduleTask(boolean mainThread, boolean immediate, BillingTask task) {
        postTask(mainThread, task, immediate ? 0L : SCHEDULE_DELAY_MS, scheduled, false);
    }

    /**
     * Like scheduleTask, but the task is posted again after each run until its run limit is
     * exceeded or it is cancelled.
     */
    public void scheduleRepeat(boolean mainThread, boolean immediate, BillingTask task) {
        postTask(mainThread, task, immediate ? 0L : SCHEDULE_DELAY_MS, scheduled, true);
    }

    public void postDelayed(boolean mainThread, BillingTask task) {
        postTask(mainThread, task, SCHEDULE_DELAY_MS, scheduled, false);
    }

    public void cancelTask(BillingTask task) {
        Runnable wrapper = posted.remove(task);
        if (wrapper != null) {
            main.removeCallbacks(wrapper);
            background.removeCallbacks(wrapper);
        }
        queued.remove(task);
        scheduled.remove(task);
    }

    public boolean isScheduled(BillingTask task) {
        return task != null && scheduled.contains(task);
    }

    public boolean isQueued(BillingTask task) {
        return task != null && queued.contains(task);
    }
}
