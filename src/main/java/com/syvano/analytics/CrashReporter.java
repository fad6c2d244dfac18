/*
 * Records exceptions in Firebase Crashlytics off the calling thread once third-party analytics is
 * initialized, and uploads unsent reports behind a one-minute timer. Each registered string
 * consumer also receives a text line for every recorded exception.
 */
package com.syvano.analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.support2.AppUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CrashReporter {

    private static final Set<AppUtils.Consumer<String>> pendingListeners = Collections.synchronizedSet(new HashSet<>());
    private static final ScheduledExecutorService executor = AppUtils.createExecutor();
    private static Future<?> flushTask = null;

    private static void sendUnsentReports() {
        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }

    private static void notifyListener(String message, AppUtils.Consumer<String> messageConsumer) {
        messageConsumer.run(message);
    }

    private static void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        // Each new exception cancels the pending upload and restarts the one-minute wait. A burst
        // of exceptions therefore leads to a single sendUnsentReports call, one minute after the
        // last of them.
        if (flushTask != null)
            flushTask.cancel(false);
        flushTask = executor.schedule(CrashReporter::sendUnsentReports, 1, TimeUnit.MINUTES);
        String message = "Exception recorded with the following message: \"" + throwable.getMessage() + "\"";
        AppUtils.logDebug(message);
        AppUtils.forEachNonNullSafe(pendingListeners, c -> notifyListener(message, c));
    }

    public static void logException(Throwable throwable) {
        // Exceptions raised before third-party initialization are dropped, not queued.
        if(BgnAnalytics.isThirdPartyInitialized()) AppUtils.runInBackground(() -> recordException(throwable));
    }
}
