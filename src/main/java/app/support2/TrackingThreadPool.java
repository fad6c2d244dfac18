/*
 * Thread pool that records which worker thread runs each task, adding the pair in beforeExecute
 * and dropping it in afterExecute under one lock. getActiveThreadStacks turns that record into a
 * snapshot of each running thread's current stack, labelled with the thread name and the task. In
 * debuggable builds the constructor also starts a watchdog that repeatedly collects and dumps
 * these snapshots.
 */
package app.support2;

import android.os.Debug;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TrackingThreadPool extends ThreadPoolExecutor {
    private final Object lock = new Object();
    /**
     * Insertion ordered, so snapshots list tasks in the order they started; read and written only
     * while holding lock.
     */
    private final Map<Runnable, Thread> activeThreads = new LinkedHashMap<>();

    public TrackingThreadPool(int corePoolSize,
                              int maximumPoolSize,
                              long keepAliveTime,
                              TimeUnit unit,
                              BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);

        startWatchdog();
    }

    private void startWatchdog() {
        if (AppUtils.isDebuggable()) {
            final Executor executor =
                    Executors.newSingleThreadExecutor();
            // Each pass waits for a debugger, sleeps a second, snapshots the workers and then
            // resubmits itself to the same single-thread executor, so it keeps looping.
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    Debug.waitForDebugger();
                    AppUtils.sleepOffMain(1000L);
                    getActiveThreadStacks();
                    getQueue();

                    dumpActiveThreads();

                    executor.execute(this);
                }
            });
        }
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        synchronized (lock) {
            super.afterExecute(runnable, throwable);
            activeThreads.remove(runnable);
        }
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        synchronized (lock) {
            super.beforeExecute(thread, runnable);
            activeThreads.put(runnable, thread);
        }
    }

    public Map<Thread, Throwable> getActiveThreadStacks() {
        final Map<Thread, Throwable> threads = new LinkedHashMap<>();
        synchronized (lock) {
            // Each Throwable carries the worker's stack at this moment, not the place where the
            // Throwable was created; the returned map is a new map built on each call.
            AppUtils.forEachEntrySafe(activeThreads, (runnable, thread) -> {
                Throwable ex =
                        new Throwable("Active thread " + thread.getName() + " with " + runnable);
                ex.setStackTrace(thread.getStackTrace());
                threads.put(thread, ex);
            });
            return threads;
        }
    }

    public void dumpActiveThreads() {
        if (!AppUtils.isDebuggable()) {
            return;
        }

        Map<Thread, Throwable> traces =
                getActiveThreadStacks();
        if (traces != null && traces.size() > 0) {
            AppUtils.forEachEntrySafe(traces, (thread, throwable) -> {
                new StringBuilder().append(thread).append("\n").append(throwable).append("\n")
                        .append(Log.getStackTraceString(throwable));
            });
        }
    }
}
