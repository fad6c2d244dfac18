/*
 * Handles a referrer broadcast using the app's manifest meta-data: if eventPrefix and utmSource
 * are both non-empty, EventTracker is not yet initialized and the application context is an
 * Application, it initializes and starts EventTracker with those values. Whenever meta-data
 * exists, the intent is then passed to EventTracker.handleReferrer; without meta-data the
 * broadcast is ignored.
 */
package com.valsalor.analyticsmodule;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * This is used for getting data from Main app's referrer.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("ReferrerReceiver", "Referrer broadcast received.");

        Bundle meta = context.getApplicationInfo().metaData;
        if (meta != null) {
            // Missing keys default to empty strings, which skips initialization but still lets the
            // referrer be handled.
            String eventKey = meta.getString("eventPrefix", "");
            String utmSource = meta.getString("utmSource", "");

            Logger.info("ReferrerReceiver", "Event key: " + eventKey);
            if (eventKey.isEmpty() || utmSource.isEmpty() || EventTracker.isInitialized() || !(context.getApplicationContext() instanceof Application)) {
                Logger.warning("ReferrerReceiver", "BGNAnalytics initialize skipped. Data:\nEvent key empty: " + eventKey.isEmpty() + "utmSource empty: " + utmSource.isEmpty() + ", BGNAnalytics initialized: " + EventTracker.isInitialized());
            }
            else {
                Logger.debug("ReferrerReceiver", "BGNAnalytics initialize called.");

                EventTracker.initialize((Application) context.getApplicationContext(), eventKey, utmSource).start();
            }

            EventTracker.handleReferrer(context, intent);
        }
    }
}
