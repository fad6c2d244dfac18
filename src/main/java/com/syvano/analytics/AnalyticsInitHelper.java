package com.syvano.analytics;

import android.app.Application;

/**
 * Sets up what BgnAnalytics needs from the application at initialization: the activity and
 * fragment lifecycle reports.
 */
class AnalyticsInitHelper {
    static void initialize(Application application) {
        ActivityLifecycleTracker.register(application);
    }
}
