/*
 * Tracks managed screens on a stack and runs callbacks against the topmost one, deferring them
 * when no usable screen exists. runOnActivity moves work to the main thread, where runWhenSafe
 * looks up the foreground screen and then runs the callback, hands it to a SavedStateWaiter while
 * fragment state is saved, or queues it. Each push drains that queue on the main thread against
 * the new top screen. Screens leave the stack only through remove, since nothing else in this
 * class pops it.
 */
package app.core;

import android.os.Handler;
import android.os.SystemClock;

import app.base.ManagedScreen;

import com.syvano.core.BaseApplication;
import com.syvano.core.BgnBaseActivity;

import app.support2.AppUtils;
import app.support2.Logger;
import app.support2.LimitedQueue;

import java.util.Queue;
import java.util.Stack;

public class ActivityHolder {
    private static final Object lock = new Object();
    /**
     * Callbacks waiting for a valid screen; built with a limit of 100 entries and drained on every
     * push.
     */
    private static final Queue<ActivityCallback> pendingCallbacks =
            new LimitedQueue<>(100);
    private static final Stack<ManagedScreen> activityStack = new Stack<>();

    public static void push(ManagedScreen screen) {
        // A screen already on the stack keeps its position, so pushing it again does not bring it
        // to the top; the flush still runs either way.
        if (!activityStack.contains(screen))
            activityStack.push(screen);

        notifyTopActivity();
    }

    private static void notifyTopActivity() {
        ManagedScreen top = peekTop();
        if (top != null) {
            AppUtils.runOnMain(() -> flushCallbacks(top));
        }
    }

    /**
     * Falls back to the application's current base activity only when no tracked screen is found
     * and that activity is a ManagedScreen.
     */
    public static ManagedScreen getForegroundActivity(long timeoutMs) {
        ManagedScreen top = waitForActivity(timeoutMs);

        if (top == null && BaseApplication.getInstance() != null) {
            BgnBaseActivity current = BaseApplication.getInstance().currentBaseActivity();
            if (current instanceof ManagedScreen) {
                return (ManagedScreen) current;
            }
        }

        return top;
    }

    /** Checks and peeks under the stack's lock, so a screen removed in between cannot make peek throw. */
    private static ManagedScreen peekTop() {
        synchronized (activityStack) {
            return !activityStack.empty() ? activityStack.peek() : null;
        }
    }

    private static ManagedScreen waitForActivity(long timeoutMs) {
        // Sleeping here would block the main thread, so main-thread callers get a single peek.
        if (AppUtils.isMainThread()) {
            return peekTop();
        }

        // A timeout shorter than one 100 ms poll also gets a single peek.
        if (timeoutMs < 100) {
            return peekTop();
        }

        // Polls every 100 ms until the deadline, so a 2000 ms timeout allows about 20 polls; the
        // lock lets only one caller poll at a time.
        synchronized (lock) {
            long deadline = SystemClock.elapsedRealtime() + timeoutMs;
            while (SystemClock.elapsedRealtime() < deadline) {
                ManagedScreen top = peekTop();
                if (top != null) {
                    return top;
                }

                try {
                    // Try again.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is logged and polling continues until the deadline.
                    Logger.logErrorWithThrowable("BGNActivityHolder",
                            "Thread interrupted while getting foreground base activity.",
                            AppUtils.asException(e));
                }
            }

            return null;
        }
    }

    private static void runCallback(ManagedScreen screen, ActivityCallback callback) {
        callback.onActivity(screen);
    }

    private static void flushCallbacks(ManagedScreen top) {
        // Every queued callback receives the same top screen captured when the flush was posted.
        AppUtils.drainQueueSafe(pendingCallbacks, callback -> runCallback(top, callback));
    }

    private static void runWhenSafe(boolean shouldWaitIfSaved, ActivityCallback callback) {
        // runOnActivity calls this on the main thread, so this lookup peeks once instead of
        // waiting the full 2000 ms.
        ManagedScreen screen = getForegroundActivity(2000L);
        if (screen != null) {
            if (screen.isActivityValid()) {
                if (!shouldWaitIfSaved) {
                    callback.onActivity(screen);
                    return;
                }

                // While the fragment manager has saved state, the callback is deferred to
                // SavedStateWaiter, posted on a Handler for the current thread's looper.
                if (screen.asActivity().getSupportFragmentManager().isStateSaved()) {
                    Logger.logVerbose("BGNActivityHolder",
                            "State is saved, waiting for it to be non-saved for 1 seconds. Class: " + screen);
                    Handler handler = new Handler();
                    handler.post(new SavedStateWaiter(screen, callback, handler));
                } else {
                    callback.onActivity(screen);
                }
            } else {
                // An invalid or missing screen queues the callback until the next push flushes it.
                pendingCallbacks.add(callback);
            }
        } else {
            pendingCallbacks.add(callback);
        }
    }

    public static void remove(ManagedScreen screen) {
        activityStack.remove(screen);
    }

    public static void runOnActivity(boolean shouldWaitIfSaved, ActivityCallback callback) {
        AppUtils.runOnMain(() -> runWhenSafe(shouldWaitIfSaved, callback));
    }

}
