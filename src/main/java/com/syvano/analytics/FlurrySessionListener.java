/*
 * On each Flurry session start, loads the advertising id in the background through
 * BgnAnalytics.fetchAdvertisingId and sets it as Flurry's user id. An empty id is recorded to
 * Crashlytics as a non-fatal exception but is still passed to Flurry.
 */
package com.syvano.analytics;

import android.app.Application;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class FlurrySessionListener implements FlurryAgentListener {
    final InitTask initTask;
    final Application application;

    FlurrySessionListener(InitTask initTask, Application application) {
        this.initTask = initTask;
        this.application = application;
    }

    private static void setFlurryUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {FirebaseCrashlytics.getInstance().recordException(new NullPointerException("UserID is either null or empty.")); }
            FlurryAgent.setUserId(userId);
    }

    @Override
    public void onSessionStarted() {
        BgnAnalytics.fetchAdvertisingId(application, FlurrySessionListener::setFlurryUserId);
    }
}
