/*
 * Runs a periodic background job that drives AnalyticsHelper's purchase processing and waits for
 * it to acknowledge pending purchases. scheduleWorker checks which process it runs in and hands
 * off to an InitializeCallback, while enqueueWorkRequest registers a unique periodic request built
 * by getRequest. In doWork the worker registers itself as purchase and acknowledgement listener,
 * initializes AnalyticsHelper, then blocks on mLock until onAllAcknowledgementsFinished notifies
 * it or the lock wait time passes. The listener callbacks update the shared flags, clearResources
 * then unregisters the listeners, and the flags decide between success and retry.
 */
package com.valsalor.analyticsmodule;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.preference.PreferenceManager;
import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerInitializer;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This class helps for processing pending purchases to be acknowledged from background.
 *
 * <p>{@link #scheduleWorker(Context)} must be called to schedule a new periodic worker.
 *
 * <p>The process is done when all pending purchases are processed or {@link #LOCK_WAIT_TIME}
 * ({@link #LOCK_WAIT_TIME_DEBUG} for debuggable apps) milliseconds passed.
 *
 * <p>The main purpose of this Worker is keep processing purchases which are in PENDING state and
 * acknowledge them.
 *
 * <p>Do not use this class for any other purpose.
 */
@Keep
public class BGNPendingSubscriptionWorker extends Worker implements PurchaseListener, AcknowledgementListener
{
    private static final String TAG = "BGNPendingSubWorker";
    /**
     * The unique work name for worker.
     */
    public static final String UNIQUE_WORK_NAME = "BGNPendingSubscriptionWorker";
    private static final long WAIT_TIME_DEBUG = 15L;
    /**
     * Period of the release request, read as hours by getRequest.
     */
    private static final long WAIT_TIME = 3L; // 3 hours.
    /**
     * Read as minutes for the debug period and the release backoff, but as seconds for the debug
     * backoff.
     */
    private static final long RETRY_WORKER_TIME = 15L; // 15 minutes.
    /**
     * Upper bound of the wait in doWork; the debug value applies when the app's FLAG_DEBUGGABLE
     * flag is set.
     */
    private static final long LOCK_WAIT_TIME_DEBUG = 60L * 1000; // 60 seconds.
    private static final long LOCK_WAIT_TIME = 60L * 5L * 1000; // 60 seconds x 5 = 5 minutes.
    /**
     * Preference key that doWork sets to true on its first run; until then every non-debug enqueue
     * sends the scheduled event.
     */
    private static final String WORKER_EVENT_RECORDED = "worker_event_recorded";
    /**
     * Monitor that doWork waits on and onAllAcknowledgementsFinished notifies; it also guards
     * isAllAcknowledgementsFinished.
     */
    private final Object mLock = new Object();
    /**
     * Set under mLock by onAllAcknowledgementsFinished so doWork skips the wait when it already
     * finished.
     */
    private boolean isAllAcknowledgementsFinished = false;
    /**
     * Set only by onAllAcknowledgementsFinished when no error was seen, and cleared by
     * markAsFailed; doWork returns success only when it is true.
     */
    private boolean isSuccessfullyCompleted = false;
    /**
     * Set by onError or markAsFailed; once true, a later finish of all acknowledgements no longer
     * counts as success, so the run ends in retry.
     */
    private boolean isAnyFailedToVerify = false;

    /**
     * Set only by markAsFailed after a timed-out wait; the logging and event callbacks then return
     * early, while the delegating callbacks still run.
     */
    private boolean isFailed = false;


    public BGNPendingSubscriptionWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Initializes {@link WorkManager} if needed and enqueues the periodic work request.
     *
     * @param context Context to be used when accessing {@link WorkManager} and {@link SharedPreferences}.
     */
    static void enqueueWorkRequest(Context context) {
        // Initialization throws if WorkManager is already initialized.
        try {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        catch (Exception ignored) { }

        WorkManager workManager;
        try {
            workManager = WorkManager.getInstance(context);
        }
        catch (Exception e) {
            // Without a WorkManager instance nothing can be enqueued, so the method returns
            // without logging or sending events.
            return;
        }

        Logger.debug(TAG, "Scheduling pending subscription worker.");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Debuggable apps send the scheduled event on every call; other apps send it only until
        // doWork has recorded its first run.
        if (BGNMessagingService.isDebuggable()) {
            if (!sp.getBoolean(WORKER_EVENT_RECORDED, false)) {
                sp.edit().remove(WORKER_EVENT_RECORDED).apply();
            }
            EventTracker.event(context, "PendingSubWorker_scheduled").send();
        }
        else if (!sp.getBoolean(WORKER_EVENT_RECORDED, false)) {
            EventTracker.event(context, "PendingSubWorker_scheduled").send();
        }

        // REPLACE in debug swaps in the fresh request each time, while KEEP leaves an already
        // queued schedule as it is, so repeated calls do not reset its timing.
        workManager.enqueueUniquePeriodicWork(UNIQUE_WORK_NAME,
                                              BGNMessagingService.isDebuggable()
                                                      ? ExistingPeriodicWorkPolicy.REPLACE
                                                      : ExistingPeriodicWorkPolicy.KEEP,
                                              getRequest());
    }

    /**
     * Debug requests run every 15 minutes after a 30 second initial delay with a linear 15 second
     * backoff; release requests run every 3 hours after a 3 minute delay with a linear 15 minute
     * backoff. Both need a connected network.
     */
    static PeriodicWorkRequest getRequest() {
        if (BGNMessagingService.isDebuggable()) {
            return new PeriodicWorkRequest.Builder(BGNPendingSubscriptionWorker.class,
                                                  RETRY_WORKER_TIME,
                                                  TimeUnit.MINUTES)
                    .setInitialDelay(30, TimeUnit.SECONDS)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(
                            NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.LINEAR,
                                        RETRY_WORKER_TIME,
                                        TimeUnit.SECONDS)
                    .build();
        }
        else {
            return new PeriodicWorkRequest.Builder(BGNPendingSubscriptionWorker.class,
                                                  WAIT_TIME,
                                                  TimeUnit.HOURS)
                    .setInitialDelay(3, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(
                            NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.LINEAR,
                                        RETRY_WORKER_TIME,
                                        TimeUnit.MINUTES)
                    .build();
        }
    }

    /**
     * Undoes the setup from doWork: sets skipPurchaseProcessing and removes both listeners so
     * later callbacks no longer reach this worker. The connection is stopped, purchases cleared
     * and the connection released only when purchases are not ready.
     */
    private void clearResources() {
        AnalyticsHelper.skipPurchaseProcessing = true;
        AnalyticsHelper.removePurchaseListener(this);
        AnalyticsHelper.removeAcknowledgementListener(this);

        if (!AnalyticsHelper.isPurchasesReady()) {
            AnalyticsHelper.stopConnection();

            AnalyticsHelper.clearPurchases();
            AnalyticsHelper.releaseConnection();
        }
    }

    /**
     * Returns the elapsed time with format of "HH:MM:SS.MIL".
     *
     * @param elapsedMillis Total elapsed time to be parse in milliseconds
     *
     * @return formatted time
     */
    private String getFormattedElapsedTime(long elapsedMillis) {
        // Each unit is reduced modulo the next larger one, so 305250 ms gives 00:05:05.250; hours
        // wrap at 24, so 25 hours print as 01.
        long hours = TimeUnit.MILLISECONDS.toHours(elapsedMillis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) % 60;
        long millis = elapsedMillis % 1000;
        return String.format(Locale.getDefault(),
                             "%02d:%02d:%02d.%03d",
                             hours,
                             minutes,
                             seconds,
                             millis);
    }

    /**
     * Marks {@link #doWork()} as failure. If it is set as failed, methods in
     * {@link AcknowledgementListener} and {@link PurchaseListener} do nothing, and
     * {@link #doWork()} returns {@link ListenableWorker.Result#retry()} result.
     */
    private void markAsFailed() {
        // Clearing success and setting the verify flag makes doWork return retry even if
        // onAllAcknowledgementsFinished had already run.
        isSuccessfullyCompleted = false;
        isAnyFailedToVerify = true;

        isFailed = true;
    }

    /**
     * Schedules a work request in {@link WorkManager} for this class.
     *
     * @param context Context to be used when accessing {@link SharedPreferences}.
     */
    public static void scheduleWorker(Context context) {
        if (context == null) return;

        // Scheduling goes on if this is the primary process, the WorkManagerInitializer provider
        // is declared, or AnalyticsHelper allows initialization; otherwise it stops here.
        boolean isMainProcess = MathUtils.isPrimaryProcess(context);

        // In a sub-process, scheduling is only allowed when initialization is permitted.
        if (!isMainProcess
                && !MathUtils.isProviderDeclared(context, WorkManagerInitializer.class)
                && !AnalyticsHelper.isAllowedToInitialize(context)) {
            Logger.info(TAG,
                        "scheduleWorker has called from a sub-process and initialization " +
                                "is not permitted. Returning.");
            return;
        }

        // The rest of the scheduling runs in an InitializeCallback once AnalyticsHelper is ready.
        AnalyticsHelper.runWhenReady(false, new InitializeCallback(context));
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public ListenableWorker.Result doWork() {
        Logger.debug(TAG, "Executing subscription worker.");
        // AnalyticsHelper.initialize needs an Application, so without one the run reports the
        // problem, pauses up to 5 seconds on mLock and returns failure.
        if (!(getApplicationContext() instanceof Application)) {
            String msg = "Application context is not an instance of Application." +
                    " Instead, class is < " + getApplicationContext().getClass() + ">." +
                    " Subscription worker cannot work, returning failure.";
            Logger.error(TAG, msg);

            MathUtils.reportException(new IllegalArgumentException(msg));
            synchronized (mLock) {
                try {
                    mLock.wait(5000);
                }
                catch (InterruptedException ignored) {
                    Logger.error(TAG, "Worker interrupted.");
                }
            }
            return ListenableWorker.Result.failure();
        }

        Logger.info(TAG, "Calling purchases manager for initialization.");

        Application app = (Application) getApplicationContext();

        BGNMessagingService.initDebugMode(app);

        // Re-enables processing that an earlier clearResources turned off; the listeners are added
        // before initialize so callbacks fired during initialization reach this worker.
        AnalyticsHelper.skipPurchaseProcessing = false;

        AnalyticsHelper.addPurchaseListener(this);
        AnalyticsHelper.addAcknowledgementListener(this);

        AnalyticsHelper.initialize(app);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // If this is not recorded for a new installation
        if (!sp.getBoolean(WORKER_EVENT_RECORDED, false)) {
            EventTracker.event(app, "PendingSubWorker_working").send();
            // commit writes synchronously, so the flag is stored before the long wait below;
            // enqueueWorkRequest reads it to decide whether to send the scheduled event.
            sp.edit().putBoolean(WORKER_EVENT_RECORDED, true).commit();
        }

        boolean isDebugMode = false;
        try {
            ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
            // Any failure while reading the flags leaves isDebugMode false and so selects the
            // release wait time.
            isDebugMode = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        catch (Exception ignored) { }

        long lockWaitTime = isDebugMode ? LOCK_WAIT_TIME_DEBUG : LOCK_WAIT_TIME;
        long startTime = SystemClock.elapsedRealtime();
        synchronized (mLock) {
            try {
                // If acknowledgements finished before the lock was taken, the flag skips the wait,
                // so a notify that came earlier is not missed.
                if (!isAllAcknowledgementsFinished) {
                    mLock.wait(lockWaitTime);
                }
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait early, and the result then rests on whatever the
                // callbacks have already set.
                Logger.error(TAG,
                             "Worker interrupted. Releasing connections and returning retry.",
                             BGNMessagingService.asDebugException(e));
            }
        }
        // elapsedRealtime is unaffected by wall clock changes; for example a release wait that
        // runs its full 300000 ms reaches the threshold below and marks the run failed.
        long estimatedTime = SystemClock.elapsedRealtime() - startTime;

        Logger.info(TAG,
                    "Processed pending purchases. Elapsed time: " + getFormattedElapsedTime(
                            estimatedTime));
        // If the wait timed out, mark as failed so that the worker is retried.
        if (estimatedTime >= lockWaitTime) {
            markAsFailed();
            Logger.info(TAG, "Will retry this process in another time.");
        }

        // Listeners are removed before the result is read, so no callback can change the flags
        // afterwards.
        clearResources();

        // Success needs onAllAcknowledgementsFinished without any error and without a timeout;
        // every other outcome asks WorkManager to retry with the backoff set in getRequest.
        if (isSuccessfullyCompleted) {
            return ListenableWorker.Result.success();
        }
        else {
            return ListenableWorker.Result.retry();
        }
    }

    @Override
    public void onAcknowledgementStarted(int numOfProductToAcknowledge) {
        if (isFailed) return;
        if (BGNMessagingService.isDebuggable()) {
            Logger.info(TAG,
                        "Acknowledgement process started from worker. Count: "
                                + numOfProductToAcknowledge);
        }
    }

    @Override
    public void onAllAcknowledgementsFinished() {
        // Ignored after a timeout, so a late finish cannot turn a failed run into a success.
        if (isFailed) return;

        Logger.info(TAG, "All acknowledgements are finished, releasing worker.");

        if (!isAnyFailedToVerify) {
            isSuccessfullyCompleted = true;
        }

        // The flag and the notify are set together under mLock, so doWork either sees the flag
        // before waiting or is woken from its wait.
        synchronized (mLock) {
            isAllAcknowledgementsFinished = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void onError(Purchase purchase, int code, String message, Exception e) {
        if (isFailed) return;

        Logger.warning(TAG,
                       "Error while trying to acknowledge purchase. Code: " + code + ", message: " + message,
                       BGNMessagingService.isDebuggable() ? e : null);

        // A non-empty message becomes part of the event name with spaces replaced, so "Billing
        // unavailable" sends Error_worker_Billing_unavailable; otherwise the event name holds the
        // fixed text and the code.
        if (!TextUtils.isEmpty(message)) {
            EventTracker.event(getApplicationContext(),
                               "Error_worker_" + message.replaceAll(" ", "_")).send();
        }
        else {
            EventTracker.event(getApplicationContext(),
                               "Error while trying to acknowledge purchase. Code: " + code).send();
        }

        // Any error keeps the run from counting as success, so doWork returns retry.
        isAnyFailedToVerify = true;
    }

    @Override
    public void onNewPurchaseDetected() {
        // Delegates to SubscriptionHelper without the isFailed check that the logging callbacks
        // use.
        SubscriptionHelper.onNewPurchaseDetected(this);
    }

    @Override
    public void onPurchaseAcknowledged(Purchase purchase) {
        if (isFailed) return;

        String log = "Purchase is acknowledged.";
        if (BGNMessagingService.isDebuggable()) {
            log += " Purchase details: " + purchase;
        }
        Logger.info(TAG, log);
        // A null purchase yields the bare prefix; otherwise the first SKU is appended, which needs
        // a non-empty SKU list.
        EventTracker.event(getApplicationContext(),
                           "purchase_acknowledged_" + (purchase == null ? "" : purchase.getSkus()
                                   .get(0))).send();
    }

    @Override
    public void onPurchaseNotAcknowledged(Purchase purchase) {
        if (isFailed) return;

        String log = "Purchase is not acknowledged.";
        if (BGNMessagingService.isDebuggable()) {
            log += " Details: " + purchase;
        }

        Logger.info(TAG, log);
    }

    @Override
    public void onPurchaseNotVerified(Purchase purchase, String errorMessage) {
        if (isFailed) return;

        String log = "Purchase is not verified.";
        if (BGNMessagingService.isDebuggable()) {
            log += " Purchase details: " + purchase;
        }
        Logger.info(TAG, log);
    }

    @Override
    public void onPurchaseStateChanged(PurchaseState purchaseState) {
        // This and the other delegating callbacks hand the worker to PurchaseHelper and run even
        // after markAsFailed.
        PurchaseHelper.onPurchaseStateChanged(this, purchaseState);
    }

    @Override
    public void onPurchaseVerified(Purchase purchase) {
        if (isFailed) return;

        String log = "Purchase is verified.";
        if (BGNMessagingService.isDebuggable()) {
            log += " Purchase details: " + purchase;
        }
        Logger.info(TAG, log);

        // Built like the acknowledged event: the first SKU is appended, and only the bare prefix
        // is sent for a null purchase.
        EventTracker.event(getApplicationContext(),
                           "purchase_verified_" + (purchase == null ? "" : purchase.getSkus()
                                   .get(0))).send();
    }

    @Override
    public void onPurchasesCheckFinished() {
        PurchaseHelper.onPurchasesCheckFinished(this);
    }

    @Override
    public void onPurchasesReady(List<SkuDetails> products) {
        if (isFailed) return;

        // The product list must be non-null here, since its size is read directly.
        Logger.info(TAG, "Purchases are ready. Size: " + products.size());
    }

    @Override
    public void onPurchasesUpdated(boolean hasSubscription, boolean hasInapp) {
        if (isFailed) return;

        String log = "Purchases updated. Has sub: " + hasSubscription;

        Logger.info(TAG, log);
        // The event name ends in true or false from hasSubscription; hasInapp is not used.
        EventTracker.event(getApplicationContext(), "purchase_updated_with_" + hasSubscription)
                .send();
    }

    @Override
    public void onPurchasesUpdatedCallback(BillingResult billingResult, List<Purchase> o) {
        PurchaseHelper.onPurchasesUpdatedCallback(this, billingResult, o);
    }

    @Override
    public boolean isListenAllChanges() {
        return PurchaseHelper.isListenAllChanges(this);
    }

    @Override
    public boolean isRemoveAllInstances() {
        return PurchaseHelper.isRemoveAllInstances(this);
    }
}
