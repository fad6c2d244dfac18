/*
 * Runnable base for billing work that wraps the subclass's execute in run and allows at most three
 * executions per task. It tracks started, cancelled and timing state in atomics and wakes waiting
 * threads with notifyAll when a run ends. The id given to the constructors doubles as the task
 * type: it picks the name in getName and alone decides equals and hashCode. run, finish,
 * signalFinished and releaseId cooperate so that waiters are woken and the id is released whether
 * execute succeeds, throws or is skipped. In debuggable builds the creation stack and the running
 * thread's stack are kept for toString.
 */
package app.support2;

import android.os.SystemClock;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BillingTask implements Runnable {
    /**
     * Starts at -1 and counts down, so tasks built with the no-arg constructor get -1, -2 and so
     * on; these negative ids map to normal_task in getName and are skipped by releaseId.
     */
    private static final AtomicInteger nextId = new AtomicInteger(-1);
    private static final Set<Integer> usedIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Incremented by each run call that does not find the task already started; once it reaches 4,
     * isRunLimitExceeded is true.
     */
    private int runCount = 0;
    private final Throwable creationStack;
    private final int taskType;
    /**
     * When true, finish releases the id; when false, run releases it itself after execute.
     */
    private final boolean autoRelease;
    /**
     * Set for the duration of run and read by getThreadStack to snapshot what the task is doing.
     */
    private final AtomicReference<Thread> executingThread =
            new AtomicReference<>(null);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicLong startTimeMillis = new AtomicLong(0);
    private final AtomicLong finishTimeMillis = new AtomicLong(0);
    private int pendingCount = 0;

    public BillingTask() {
        this(nextId.getAndDecrement(), false,
                AppUtils.isDebuggable() ? new Throwable() : null);
    }

    public BillingTask(int id) {
        this(id, false, AppUtils.isDebuggable() ? new Throwable() : null);

        // The check runs after the delegating constructor, so a negative id still throws, but only
        // once the fields are set.
        if (id < 0) {
            throw new IllegalStateException("Id must be equal or greater than 0.");
        }
    }

    public BillingTask(int id, boolean releasable) {
        this(id, releasable, AppUtils.isDebuggable() ? new Throwable() : null);

        if (id < 0) {
            throw new IllegalStateException("Id must be equal or greater than 0.");
        }
    }

    public BillingTask(int id, boolean releasable, Throwable creationStack) {
        // The caller's Throwable becomes the cause of a new one, so the trace shows both this
        // constructor and the place where the task was created.
        if (AppUtils.isDebuggable()) {
            this.creationStack = new Throwable(creationStack);
        } else {
            this.creationStack = null;
        }

        this.taskType = id;
        this.autoRelease = releasable;
    }

    public abstract void execute();

    protected void onCancel() {
        //
    }

    private int getRunCount() {
        return runCount;
    }

    private String getThreadStack() {
        if (!AppUtils.isDebuggable()) {
            return null;
        }
        Thread thread = executingThread.get();
        if (thread != null) {
            Throwable throwable =
                    new Throwable();
            throwable.setStackTrace(thread.getStackTrace());
            return Log.getStackTraceString(throwable);
        }
        return null;
    }

    private void cancel() {
        // compareAndSet lets onCancel fire at most once until run resets the flag for the next
        // attempt.
        if (this.cancelled.compareAndSet(false, true)) {
            onCancel();
        }
    }

    public final String getName() {
        switch (taskType) {
            case 0:
                return "sku_details";
            case 1:
                return "query_purchases";
            case 2:
                return "fetch_skus";
            case 3:
                return "buy";
            case 4:
                return "query_purchase_history";
            case 5:
                return "track_subscriptions";
            case 6:
                return "initialize";
            case 7:
                return "reinitialize";
            case 8:
                return "ensure_subscription_state";
            case 9:
                return "ensure_free_premium_ended";
            case 10:
                return "ensure_billing_client";
            default:
                return "normal_task";
        }
    }

    public final boolean isRunLimitExceeded() {
        // Example: runs one to three call execute; the fourth run raises the count to 4, so that
        // run finishes without executing.
        return getRunCount() > 3;
    }

    public void onError(Exception ex) {
        //
    }

    private void signalFinished() {
        // Without auto release, finish happens here and clears started, so a later run executes
        // again. With auto release, started stays true and the next run call ends the task through
        // finish instead.
        if (!autoRelease) {
            finish();
        }

        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Fires onCancel at most once per run and clears the started state. For auto release tasks it
     * also frees the id before waking any thread waiting on this object.
     */
    public final void finish() {
        cancel();
        started.set(false);
        startTimeMillis.set(0);

        if (autoRelease) {
            releaseId();
        }

        synchronized (this) {
            notifyAll();
        }
    }

    public final void releaseId() {
        if (taskType >= 0) {
            usedIds.remove(taskType);
        }
        finishTimeMillis.set(0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BillingTask)) {
            return false;
        }

        BillingTask other = (BillingTask)obj;
        // Equality rests only on the id, matching hashCode, so two tasks of the same type compare
        // equal.
        if (taskType != other.taskType) {
            return false;
        }
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the id when the object is collected.
        releaseId();
        super.finalize();
    }

    @Override
    public int hashCode()  {
        return taskType;
    }

    @Override
    public void run() {
        executingThread.set(Thread.currentThread());

        try {
            // A call made while the task is still marked started does not execute again; it ends
            // the task, and for auto release tasks this is where the id is freed.
            if (started.get()) {
                finish();

                return;
            }

            runCount += 1;
            // Cleared so that finish can fire onCancel again for this attempt.
            cancelled.set(false);

            if (!isRunLimitExceeded()) {
                started.set(true);
                startTimeMillis.set(SystemClock.elapsedRealtime());

                try {
                    execute();
                } catch (Exception ex) {
                    // Exceptions (not Errors) from execute are logged only in debug builds and
                    // then passed to onError; they do not leave run.
                    if (AppUtils.isDebuggable()) {
                        Logger.logErrorWithThrowable("BGNPurchasesManager", "Error while executing code.",
                                AppUtils.asException(ex));
                    }

                    onError(ex);
                } finally {
                    // Runs after both success and failure, so waiters are woken either way.
                    signalFinished();
                    if (!autoRelease) {
                        releaseId();
                    }
                }
            } else {
                // Over the limit: wake waiters, free the id and finish without calling execute.
                signalFinished();
                releaseId();
                finish();
            }
        } finally {
            // Cleared only if no other thread has claimed the task since this run began.
            if (executingThread.get() == Thread.currentThread()) {
                executingThread.set(null);
            }
        }
    }

    @Override
    public String toString() {
        return "Executable{" +
                "name=" + getName() + "," +
                "threadStack=" + getThreadStack() + "," +
                "creationStack=" + Log.getStackTraceString(creationStack) + "}";
    }
}
