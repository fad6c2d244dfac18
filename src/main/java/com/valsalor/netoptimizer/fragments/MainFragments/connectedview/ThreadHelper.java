/*
 * Pairs a handler on the main looper with one daemon worker HandlerThread that is started when the
 * class loads. Tasks posted to the worker run one at a time, in posting order.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHelper {
    private static final HandlerThread workerThread;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Handler workerHandler;

    static {
        workerThread = new HandlerThread("DNSChanger_worker");
        workerThread.setDaemon(true);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Posts to the worker only when called on the main thread; from any other thread, it runs the
     * task inline on that thread. It returns the post result, or true when run inline.
     */
    public static boolean runInBackground(Runnable runnable) {
        if (isMainThread()) {
            return postToWorker(runnable);
        } else {
            runnable.run();
            return true;
        }
    }

    /**
     * Runs the task inline on the main thread; from any other thread, it posts the task to the
     * main looper and returns the post result.
     */
    public static boolean runOnMain(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
            return true;
        } else {
            return postToMain(runnable);
        }
    }

    public static boolean postToWorker(Runnable runnable) {
        return workerHandler.post(runnable);
    }

    public static boolean postToMain(Runnable runnable) {
        return mainHandler.post(runnable);
    }
}
