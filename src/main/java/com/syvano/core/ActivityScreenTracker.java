package com.syvano.core;

import android.app.Activity;

import com.syvano.analytics.BgnAnalytics;

public final class ActivityScreenTracker {
    private ActivityScreenTracker() {
    }

    /**
     * Logs "screen_view" with the screen name, and the screen name itself as an event.
     */
    public static void trackScreenView(Activity activity, String screenName) {
        BgnAnalytics.logScreenView(activity, screenName, true);
    }
}
