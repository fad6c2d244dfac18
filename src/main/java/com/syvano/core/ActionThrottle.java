package com.syvano.core;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * One throttle per action name: a call within the window after the last accepted one is throttled.
 */
public final class ActionThrottle {
    private static final long WINDOW_MS = 1000L;
    private static final Map<String, ActionThrottle> INSTANCES = new HashMap<>();

    private long lastAcceptedAt;
    private boolean accepted;

    private ActionThrottle() {
    }

    public static synchronized ActionThrottle getInstance(String name) {
        ActionThrottle throttle = INSTANCES.get(name);
        if (throttle == null) {
            throttle = new ActionThrottle();
            INSTANCES.put(name, throttle);
        }
        return throttle;
    }

    public synchronized boolean isThrottled() {
        long now = SystemClock.elapsedRealtime();
        if (accepted && now - lastAcceptedAt < WINDOW_MS)
            return true;
        accepted = true;
        lastAcceptedAt = now;
        return false;
    }
}
