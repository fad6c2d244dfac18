/*
 * Reposts itself on a Handler until a screen's fragment manager no longer has saved state, then
 * runs the callback; ActivityHolder posts the first run. After about one second it runs the
 * callback anyway. If the screen stops being a valid activity, it drops the callback without
 * running or requeuing it.
 */
package app.core;

import android.os.Handler;

import app.base.ManagedScreen;

import app.support2.Logger;

class SavedStateWaiter implements Runnable {
    final ManagedScreen screen;
    final ActivityCallback callback;
    final Handler handler;
    /**
     * With 200 ms steps and a 1000 ms cap, checks happen at elapsed 0, 200, 400, 600, 800 and 1000
     * ms; the sixth check runs the callback even if state is still saved.
     */
    private int retryIntervalMs, maxWaitMs, elapsedMs;

    SavedStateWaiter(ManagedScreen screen, ActivityCallback callback, Handler handler) {
        this.screen = screen;
        this.callback = callback;
        this.handler = handler;

        retryIntervalMs = 200;
        maxWaitMs = 1000;
        elapsedMs = 0;
    }

    @Override
    public void run() {
        Logger.logVerbose("BGNActivityHolder",
                "Saved state wait time elapsed: " + elapsedMs + " ms, class: " + screen);

        if (!screen.isActivityValid()) {
            Logger.logInfo("BGNActivityHolder",
                    "Saved state check: the interface does not have an activity anymore. Class: " + screen);
            return;
        }

        if (!screen.asActivity().getSupportFragmentManager().isStateSaved()) {
            Logger.logVerbose("BGNActivityHolder",
                    "State is not saved anymore, running runnable. Class: " + screen);
            callback.onActivity(screen);
        } else if (elapsedMs < maxWaitMs) {
            // elapsedMs counts scheduled delays, not measured time, so a slow looper stretches the
            // real wait.
            elapsedMs += retryIntervalMs;
            handler.postDelayed(this, retryIntervalMs);
        } else {
            Logger.logWarning("BGNActivityHolder",
                    "State remained saved for 1 seconds, running runnable. Class: " + screen);
            callback.onActivity(screen);
        }
    }
}
