package com.syvano.analytics;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.support2.Logger;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("ReferrerReceiver", "Referrer broadcast received.");
        // Nothing runs when the application meta-data bundle is null, not even referrer
        // processing.
        Bundle data = context.getApplicationInfo().metaData;

        if (data != null) {
            final String eventKey = data.getString("eventPrefix", "");
            final String utmSource = data.getString("utmSource", "");
            Logger.logDebug("ReferrerReceiver", "Event key: " + eventKey);
            // Initializes only once, only with both meta-data values present, and only when the
            // application context is an Application, which initialize requires.
            if (!eventKey.isEmpty() && !utmSource.isEmpty() && !BGNAnalytics.isInitialized() && context.getApplicationContext() instanceof Application) {
                Logger.logInfo("ReferrerReceiver", "BGNAnalytics initialize called.");
                BGNAnalytics.initialize((Application) context.getApplicationContext(), eventKey, utmSource).start();
            } else {
                Logger.logWarning("ReferrerReceiver", "BGNAnalytics initialize skipped. Data:\n" +
                        "Event key empty: " + eventKey.isEmpty() + "utmSource empty: " + utmSource.isEmpty() + ", BGNAnalytics initialized: " + BGNAnalytics.isInitialized());
            }

            // Runs whether or not initialization was skipped above.
            BGNAnalytics.processReferrer(context, intent);
        }
    }
}
