/*
 * A scheduled thread pool that records which thread runs each task: beforeExecute adds the pair
 * and afterExecute removes it under one lock. getActiveThreadStacks turns that map into one
 * Throwable per thread carrying the thread's current stack. In debuggable builds the constructor
 * starts a single-thread watchdog that calls it and reportActiveThreads on each pass.
 */
package app.support2;

import android.os.Debug;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class ThreadTrackingExecutor extends ScheduledThreadPoolExecutor {
    
    private final Object lock = new Object();
    /**
     * Keyed by task and guarded by lock; an entry exists only between beforeExecute and
     * afterExecute of that task.
     */
    private final Map<Runnable, Thread> activeThreads = new LinkedHashMap<>();
    
    public ThreadTrackingExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        startWatchdog();
    }
    
    private void startWatchdog() {
        if (AppUtils.isDebuggable()) {
            Executor watchdogExecutor = Executors.newSingleThreadExecutor();
            // Each pass blocks in Debug.waitForDebugger until a debugger is attached, sleeps 1000
            // ms through AppUtils.sleepOffMain, collects stacks, and then resubmits itself, so it
            // repeats on the same single thread.
            watchdogExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Debug.waitForDebugger();
                    AppUtils.sleepOffMain(1000L);
                    getActiveThreadStacks();
                    getQueue();
                    reportActiveThreads();
                    watchdogExecutor.execute(this);
                }
            });
        }
    }
    
    /**
     * The Throwable's own stack is replaced by the thread's current stack, so it shows where that
     * thread is now.
     */
    private static void captureStack(Map stacks, Runnable runnable, Thread thread) {
        Throwable stack = new Throwable("Active thread " + thread.getName() + " with " + runnable);
        stack.setStackTrace(thread.getStackTrace());
        stacks.put(thread, stack);
    }
    
    private static void logThread(Thread thread, Throwable stack) {
        StringBuilder taskInfo = new StringBuilder();
        taskInfo.append(thread).append("\n")
                .append(stack).append("\n")
                .append(Log.getStackTraceString(stack));
    }
    
    @Override
    protected void afterExecute(Runnable runnable, Throwable t) {
        synchronized (lock) {
            super.afterExecute(runnable, t);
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
        Map stacks = new LinkedHashMap<>();
        synchronized (lock) {
            // Stacks are captured while holding lock, so tasks starting or finishing wait until
            // the walk is done.
            AppUtils.forEachEntrySafe(activeThreads, (runnable, thread) -> captureStack(stacks, runnable, thread));
            return stacks;
        }
    }
    
    public void reportActiveThreads() {
        if (!AppUtils.isDebuggable()) {
            return;
        }
        Map<Thread, Throwable> activeThreads = getActiveThreadStacks();
        if (activeThreads != null && activeThreads.size() > 0) {
            AppUtils.forEachEntrySafe(activeThreads, (thread, stack) -> logThread(thread, stack));
        }
    }
}
