package com.syvano.purchases;

import app.core.CallbackUtils;
import app.core.ItemSource;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import purchasestate.PurchaseStateDefaults;
import app.base.PurchaseStateListener;
import app.base.SubscriptionStatus;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.syvano.analytics.AnalyticsManager;
import com.syvano.analytics.CrashReporter;

import app.support2.AppUtils;
import app.support2.Logger;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodic worker that brings up PurchasesManager in the background, waits until pending
 * acknowledgements report they are finished, and returns retry when they time out or any of them
 * fails.
 */
@Keep
@SuppressWarnings({"RedundantSuppression", "unused"})
public class BGNPendingSubscriptionWorker extends Worker implements PurchaseStateListener, ItemSource {

    private static final String TAG = "BGNPendingSubWorker";
    public static final String UNIQUE_WORK_NAME = "BGNPendingSubscriptionWorker";

    // Waiting for 3 hours on release.
    private static final long WAIT_TIME = 3;

    // Waiting for 15 mins on debug.
    private static final long WAIT_TIME_DEBUG = 15;

    // Retry worker in 15 mins.
    private static final long RETRY_WORKER_TIME = 15;

    // Client lock timeout (5 mins)
    private static final long LOCK_WAIT_TIME = 5 * 60 * 1000; // Default time wait time in release mode.
    // 5 * 60 * 1000 / 5 = 60000 ms, so debuggable builds wait one minute instead of five.
    private static final long LOCK_WAIT_TIME_DEBUG = (LOCK_WAIT_TIME / 5);
    private static final String WORKER_EVENT_RECORDED = "worker_event_recorded";

    private final Object mLock = new Object();

    private boolean isFailed;
    // Read and written by the worker thread and by billing callbacks; doWork only returns success
    // when this is true.
    private final AtomicBoolean isSuccessfullyCompleted = new AtomicBoolean(false);
    private boolean isAnyFailedToVerify = false;

    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public BGNPendingSubscriptionWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    // Debug: 15-minute period, 30-second initial delay (WAIT_TIME_DEBUG * 2 in seconds), 15-second
    // linear backoff. Release: 3-hour period, 3-minute initial delay, 15-minute linear backoff.
    // WorkManager does not run a periodic request more often than every 15 minutes.
    private static PeriodicWorkRequest getRequest() {
        if (AppUtils.isDebuggable()) {
            return new PeriodicWorkRequest.Builder(BGNPendingSubscriptionWorker.class, RETRY_WORKER_TIME, TimeUnit.MINUTES)
                    .setInitialDelay(WAIT_TIME_DEBUG * 2, TimeUnit.SECONDS)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_WORKER_TIME, TimeUnit.SECONDS)
                    .build();
        } else {
            return new PeriodicWorkRequest.Builder(BGNPendingSubscriptionWorker.class, WAIT_TIME, TimeUnit.HOURS)
                    .setInitialDelay(WAIT_TIME, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_WORKER_TIME, TimeUnit.MINUTES)
                    .build();
        }
    }

    // Detaches this worker; the billing client and shared state are released only when nothing
    // else is using PurchasesManager.
    private void clearResources() {
        PurchasesManager.workerReleased = true;
        PurchasesManager.removePurchaseListener(this);
        PurchasesManager.removeAcknowledgementListener(this);

        if (!PurchasesManager.isInUse()) {
            PurchasesManager.releaseBillingClient();
            PurchasesManager.clearCallbacks();
            PurchasesManager.resetState();
        }
    }


    // Setting isFailed makes every later callback return early, so events that arrive after a
    // timeout are not counted for this run.
    private void markAsFailed() {
        isSuccessfullyCompleted.set(false);
        isAnyFailedToVerify = true;
        isFailed = true;
    }

    /**
     * <p>This method is going to schedule the worker needed in order to recover from a possible
     * failure to the purchase acknowledgement.
     * </p>
     * @see BGNPendingSubscriptionWorker
     * @param context Any context that is currently active (not destroyed). If null, the worker will not work.
     */
    public static void scheduleWorker(@Nullable Context context) {
        if (context == null) {
            return;
        }

        // Returns only when all three hold: not the main process, no InitializationProvider
        // registered, and PurchasesManager disallows initialization.
        if (!AppUtils.isMainProcess(context) && !AppUtils.isProviderRegistered(context, InitializationProvider.class) && !PurchasesManager.isInitializationAllowed(context)) {
            Logger.logVerbose(TAG, "scheduleWorker has called from a sub-process and initialization is not permitted. Returning.");
            return;
        }

        AppUtils.runInBackgroundIf(false, () -> {
            try {
                // WorkManager throws if it is already initialized, for example by the startup
                // provider; that case is expected and ignored.
                WorkManager.initialize(context, new Configuration.Builder()
                        .build());
            } catch (Exception ignored) {
                // Ignore exception.
            }

            final WorkManager workManager;
            try {
                workManager = WorkManager.getInstance(context);
            } catch (Exception ignored) {
                // Worker is not allowed. Return.
                return;
            }
            Logger.logInfo(TAG, "Scheduling pending subscription worker.");

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (AppUtils.isDebuggable()) {
                if (!preferences.getBoolean(WORKER_EVENT_RECORDED, false)) {
                    preferences.edit().remove(WORKER_EVENT_RECORDED).apply();
                }

                AnalyticsManager.newEventForKey(context, "pending_sub_worker_schedule").logEvent();
            } else if (!preferences.getBoolean(WORKER_EVENT_RECORDED, false)) {
                AnalyticsManager.newEventForKey(context, "pending_sub_worker_schedule").logEvent();
            }

            // Debug uses REPLACE so a changed request takes effect on each call; release uses KEEP
            // so rescheduling at every start does not reset the period of an existing schedule.
            workManager.enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    AppUtils.isDebuggable() ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP,
                    getRequest()
            );
        });

    }

    // Hours wrap at 24. Example: 3725042 ms gives "01:02:05.042".
    private String getFormattedElapsedTime(long totalMillis) {
        long millis = totalMillis % 1000;
        long second = (TimeUnit.MILLISECONDS.toSeconds(totalMillis) % 60);
        long minute = (TimeUnit.MILLISECONDS.toMinutes(totalMillis) % 60);
        long hour = (TimeUnit.MILLISECONDS.toHours(totalMillis) % 24);

        return String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d", hour, minute, second, millis);
    }

    @SuppressLint("ApplySharedPref")
    @NonNull
    @Override
    public Result doWork() {
        Logger.logInfo(TAG, "Executing subscription worker.");

        if (getApplicationContext() instanceof Application) {

            Logger.logVerbose(TAG, "Calling purchases manager for initialization.");

            // Reset before the listeners are added so a callback during initialize() can set it to
            // true without being overwritten.
            isSuccessfullyCompleted.set(false);
            Application app = ((Application) getApplicationContext());
            AppUtils.initDebuggable(app);

            PurchasesManager.workerReleased = false;
            // Listeners are registered before initialize() so that acknowledgement callbacks fired
            // during initialization reach this worker.
            PurchasesManager.addPurchaseListener(this);
            PurchasesManager.addAcknowledgementListener(this);
            PurchasesManager.initialize(app);

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
            if (!preferences.getBoolean(WORKER_EVENT_RECORDED, false)) {
                AnalyticsManager.newEventForKey(app, "pending_sub_worker_execute").logEvent();
                // commit() writes synchronously, so the flag is stored before the worker returns
                // and its process may be stopped.
                preferences.edit().putBoolean(WORKER_EVENT_RECORDED, true).commit();
            }

            boolean isDebuggable;
            try {
                int appFlags = getApplicationContext().getApplicationInfo().flags;
                isDebuggable = 0 != (appFlags & ApplicationInfo.FLAG_DEBUGGABLE);
            } catch (Exception ignored) {
                isDebuggable = false;
            }

            final long maxWaitTime = isDebuggable ? LOCK_WAIT_TIME_DEBUG : LOCK_WAIT_TIME;
            // Wait (if possible) until the acknowledgement process is finished.
            long startTime = SystemClock.elapsedRealtime();
            // Checked again inside the lock: if onAllAcknowledgementsFinished already set the
            // flag, no wait happens and no notification is missed.
            if (!isSuccessfullyCompleted.get()) {
                synchronized (mLock) {
                    if (!isSuccessfullyCompleted.get()) {
                        try {
                            // Only wait if needed.
                            mLock.wait(maxWaitTime);
                        } catch (InterruptedException e) {
                            // On interrupt execution falls through; the result then depends only
                            // on the flag, so an unfinished run returns retry.
                            Logger.logErrorWithThrowable(TAG, "Worker interrupted. Releasing connections and returning retry.", AppUtils.asException(e));
                        }
                    }
                }
            }

            long finalTime = SystemClock.elapsedRealtime();
            long elapsedTime = finalTime - startTime;
            Logger.logVerbose(TAG, "Processed pending purchases. Elapsed time: " + getFormattedElapsedTime(elapsedTime));

            // Before returning check if time is out. If that's the case, we can't promise that others are done. Retry.
            if (elapsedTime >= maxWaitTime) {
                markAsFailed();
                Logger.logVerbose(TAG, "Will retry this process in another time.");
            }

            // Listeners are removed before returning so this worker gets no callbacks after its
            // run ends.
            clearResources();
            return isSuccessfullyCompleted.get() ? Result.success() : Result.retry();
        } else {
            String errorMsg = "Application context is not an instance of Application. Instead, class is < "
                    + getApplicationContext().getClass() + ">. Subscription worker cannot work, returning failure.";
            Logger.logError(TAG, errorMsg);
            CrashReporter.logException(new IllegalArgumentException(errorMsg));

            // Wait briefly before returning failure.
            synchronized (mLock) {
                try {
                    // Fixed 5000 ms pause; only an interrupt ends it sooner.
                    mLock.wait(5000);
                } catch (InterruptedException e) {
                    Logger.logError(TAG, "Worker interrupted.");
                }
            }

            return Result.failure();
        }
    }

    @Override
    public boolean isListenAllChanges() {
        return PurchaseStateDefaults.isListenAllChanges(this);
    }

    @Override
    public boolean isRemoveAllInstances() {
        return PurchaseStateDefaults.isRemoveAllInstances(this);
    }

    public void onAcknowledgementStarted(int size) {
        if (isFailed) {
            return;
        }

        if (AppUtils.isDebuggable()) {
            Logger.logVerbose(TAG, "Acknowledgement process started from worker. Count: " + size);
        }
    }

    public void onPurchaseAcknowledged(Purchase purchase) {
        if (isFailed) {
            return;
        }

        Logger.logVerbose(TAG, AppUtils.isDebuggable() ?
                "Purchase is acknowledged. Purchase details: " + purchase :
                "Purchase is acknowledged.");

        AnalyticsManager.newEventForKey(
                getApplicationContext(),
                "purchase_acknowledged_" + (purchase == null ? "" : purchase.getSkus().get(0))
        ).logEvent();
    }

    public void onPurchaseNotAcknowledged(Purchase purchase) {
        if (isFailed) {
            return;
        }

        Logger.logVerbose(TAG, AppUtils.isDebuggable() ?
                "Purchase is not acknowledged. Details: " + purchase :
                "Purchase is not acknowledged.");
    }

    @Override
    public void onPurchaseStateChanged(SubscriptionStatus old, SubscriptionStatus current) {
        PurchaseStateDefaults.onPurchaseStateChanged(this, old, current);
    }

    public void onPurchaseVerified(Purchase purchase) {
        if (isFailed) {
            return;
        }

        Logger.logVerbose(TAG, AppUtils.isDebuggable() ?
                "Purchase is verified. Purchase details: " + purchase :
                "Purchase is verified.");

        AnalyticsManager.newEventForKey(
                getApplicationContext(),
                "purchase_verified_" + (purchase == null ? "" : purchase.getSkus().get(0))
        ).logEvent();
    }

    public void onPurchaseNotVerified(Purchase purchase, String developerPayload) {
        if (isFailed) {
            return;
        }

        Logger.logVerbose(TAG, AppUtils.isDebuggable() ?
                "Purchase is not verified. Purchase details: " + purchase :
                "Purchase is not verified.");
    }

    public void onPurchaseVerifyCallback(boolean verified) {
        PurchaseStateDefaults.onPurchaseVerifyCallback(this, verified);
    }

    public void onPurchasesCheckFinished() {
        PurchaseStateDefaults.onPurchasesCheckFinished(this);
    }

    public void onError(Purchase purchase, int billingResponseCode, String errorMsg, Exception e) {
        if (isFailed) {
            return;
        }

        Logger.logVerboseWithThrowable(TAG, "Error while trying to acknowledge purchase. Code: " +
                billingResponseCode + ", message: " + errorMsg, AppUtils.isDebuggable() ? e : null);

        if (!TextUtils.isEmpty(errorMsg)) {
            AnalyticsManager.newEventForKey(
                    getApplicationContext(),
                    "Error_worker_" + errorMsg.replaceAll(" ", "_")
            ).logEvent();
        } else {
            AnalyticsManager.newEventForKey(
                    getApplicationContext(),
                    "Error while trying to acknowledge purchase. Code: " + billingResponseCode
            ).logEvent();
        }

        // Keeps onAllAcknowledgementsFinished from marking the run successful, so doWork returns
        // retry.
        isAnyFailedToVerify = true;
    }

    public void onAllAcknowledgementsFinished() {
        if (isFailed) {
            return;
        }

        Logger.logVerbose(TAG, "All acknowledgements are finished, releasing worker.");

        // Success is set before notifyAll so the waiting thread sees it as soon as it wakes.
        if (!isAnyFailedToVerify) {
            isSuccessfullyCompleted.set(true);
        }

        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    @Override
    public void onPurchasesReady(@NonNull List<Purchase> details) {
        if (isFailed) {
            return;
        }

        Logger.logVerbose(TAG, "Purchases are ready. Size: " + details.size());
    }

    @Override
    public void onPurchasesUpdated() {
        if (isFailed) {
            return;
        }

        Logger.logVerbose(TAG, "Purchases updated. Has sub: " + PurchasesManager.hasSubscription());
        AnalyticsManager.newEventForKey(
                getApplicationContext(),
                "purchase_updated_with_" + PurchasesManager.hasSubscription()
        ).logEvent();
    }

    public void onPurchasesUpdatedCallback(BillingResult billingResult, List purchases) {
        PurchaseStateDefaults.onPurchasesUpdatedCallback(this, billingResult, purchases);
    }

    public void onNewPurchaseDetected() {
        CallbackUtils.handle(this);
    }

    @Override
    public boolean shouldInitializeBillingClient() {
        return PurchaseStateDefaults.shouldInitializeBillingClient(this);
    }
}
