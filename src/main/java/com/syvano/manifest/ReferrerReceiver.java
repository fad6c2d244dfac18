/*
 * Handles the referrer broadcast by reading the "eventPrefix" and "utmSource" strings from the
 * application's manifest meta data. It starts BgnAnalytics through its init builder when both
 * strings are non-empty, BgnAnalytics isn't configured yet and the application context is an
 * Application, and then hands the broadcast on to BgnAnalytics. When the application has no meta
 * data bundle, only the first log line runs and the broadcast is not forwarded.
 */
package com.syvano.manifest;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.syvano.analytics.BgnAnalytics;

import app.support2.Logger;

/**
 * Receives the referrer broadcast, initializes BGNAnalytics from the manifest meta data if it
 * isn't initialized yet and passes the broadcast on to it.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("ReferrerReceiver", "Referrer broadcast received.");
        ApplicationInfo appInfo = context.getApplicationInfo();
        Bundle metaBundle = appInfo.metaData;
        if (metaBundle != null) {
            String eventPrefix = metaBundle.getString("eventPrefix", "");
            String eventTracker = metaBundle.getString("utmSource", "");
            Logger.logVerbose("ReferrerReceiver", "Event key: " + eventPrefix);

            // Initialize BGNAnalytics if it isn't initialized yet.
            if (!eventPrefix.isEmpty() && !eventTracker.isEmpty() && !BgnAnalytics.isConfigured() && context.getApplicationContext() instanceof Application) {
                Logger.logInfo("ReferrerReceiver", "BGNAnalytics initialize called.");
                BgnAnalytics.newInitBuilder((Application) context.getApplicationContext(), eventPrefix, eventTracker).initialize();
            } else {
                Logger.logWarning("ReferrerReceiver", "BGNAnalytics initialize skipped. Data:\n" +
                        ("Event key empty: " + eventPrefix.isEmpty()) +
                        ("utmSource empty: " + eventTracker.isEmpty()) +
                        (", BGNAnalytics initialized: " + BgnAnalytics.isConfigured()));
            }
            // This runs whether or not initialization was attempted above, so a broadcast that
            // arrives when BgnAnalytics is already configured still reaches it.
            BgnAnalytics.handleReferrerBroadcast(context, intent);
        }
    }
}
