/*
 * Wraps another AdHandler and holds ad requests until a license check passes, then forwards the
 * work to the wrapped handler on the main thread. Calls made before the license is valid wait in
 * two queues: priority ones for show, load and activity state, and ordinary ones for runWhenReady.
 * Each such call starts another license check, and onLicenseResult drains both queues once a check
 * succeeds. When a request's activity is already destroyed, its callback is parked and one
 * background thread waits for a live activity, then replays the parked callbacks. Premium users
 * are filtered out before an ad is shown and before ready-work runs.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.license.LicenseManager;
import app.splash.ActivityLifecycleListener;
import com.syvano.core.ActivityProvider;
import app.support2.AppUtils;
import app.support2.LimitedQueue;
import app.support2.MutableValue;
import app.support2.NamedThreadFactory;

import com.syvano.purchases.PurchasesManager;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class ActivityAwareAdHandler extends AdHandler {

    /**
     * Single thread, so queued waits run one after another; waitForActivity can block it for up to
     * five minutes.
     */
    private final ExecutorService activityExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("BGNAds-activityWaitExecutor"));
    /**
     * priorityTasks has no size limit; pendingRequests is kept at ten entries by enqueue, which
     * drops the oldest entry to make room.
     */
    private final Queue<Runnable> priorityTasks = new LinkedBlockingQueue<>(), pendingRequests = new LimitedQueue<>(10);
    /**
     * Callbacks parked by withActivity while no live activity is available; guarded by lock
     * together with activityWaitScheduled.
     */
    private final Queue<AppUtils.Consumer<Activity>> activityCallbacks = new LimitedQueue<>(10);
    private final Object lock = new Object();
    private final Application application;
    private final String appId;

    /**
     * Handler that receives every forwarded call; it may itself be another ActivityAwareAdHandler,
     * which unwrap walks through.
     */
    final AdHandler delegate;
    /**
     * licenseValid becomes true only in onLicenseResult. activityWaitScheduled stays true from the
     * start of a wait until resumeWaitingActivity gets a non-null activity.
     */
    private boolean licenseValid = false, activityWaitScheduled = false;

    public ActivityAwareAdHandler(@NonNull Application application,
                                  @Nullable String appId,
                                  @NonNull AdHandler delegateHandler) {
        // resolveActivity and waitForActivity read the current activity through ActivityProvider,
        // so any other Application type is rejected here.
        if (!(application instanceof ActivityProvider)) {
            throw new IllegalArgumentException("The passed application class to the AdRequestHandler must " +
                    "implement interface BGNActivityTracker, or extend from BGNApplication " +
                    "(or BGNPurchaseApplication if purchases are implemented).");
        }
        this.delegate = delegateHandler;
        this.application = application;
        this.appId = appId;

        // Registers this wrapper as the handler AdHandler.getInstance returns; constructing
        // another wrapper replaces it.
        AdHandlerHolder.instance = this;

        // Start by checking the license
        enqueue(null, true, false);
    }

    @Override
    public boolean hasPendingAd() {
        return delegate.hasPendingAd();
    }

    @Override
    public boolean canShowAd() {
        return delegate.canShowAd();
    }

    /**
     * Follows delegate links until it reaches a handler that is not a wrapper, so two wrappers
     * nested around X both unwrap to X.
     */
    @NonNull
    public AdHandler unwrap() {
        AdHandler current = delegate;
        while (current instanceof ActivityAwareAdHandler) {
            current = ((ActivityAwareAdHandler) current).delegate;
        }
        return current;
    }

    /**
     * Queues r if it is non-null, then starts a license check unless force is false and the
     * license is already valid. The constructor passes null with force true only to start the
     * first check.
     */
    private void enqueue(Runnable r, boolean force, boolean priority) {
        if (r != null) {
            if (priority) {
                priorityTasks.offer(r);
            } else {
                // Drops from the head: with ten requests waiting, an eleventh polls the oldest
                // first, so the queue keeps the newest ten.
                while (pendingRequests.size() >= 10) {
                    pendingRequests.poll();
                }
                pendingRequests.offer(r);
            }
        }

        // Calls from runOrQueue arrive while the license is not yet valid, so each of them
        // normally starts a fresh check.
        if (!force && licenseValid) {
            return;
        }

        // The result comes back asynchronously through onLicenseResult, which sets licenseValid
        // and drains the queues.
        LicenseManager.init(application, appId)
                .check(true,
                        (allowAccess,
                         allowCached,
                         doNotAllowBadKey) -> onLicenseResult(allowAccess, allowCached, doNotAllowBadKey));

    }

    /**
     * When licensed, the runnable runs at once on the calling thread; otherwise it waits in a
     * queue and later runs on the main thread.
     */
    private void runOrQueue(boolean priority, @NonNull Runnable runnable) {
        if (licenseValid) {
            runnable.run();
        } else {
            enqueue(runnable, false, priority);
        }
    }

    /**
     * A null activity drops the request. A live activity is resolved and passed straight on. A
     * destroyed one parks the callback and starts the background wait only if none is scheduled
     * yet, so repeated calls share one wait.
     */
    private void withActivity(@Nullable Activity activity, @NonNull AppUtils.Consumer<Activity> c) {
        if (activity == null) {
            return;
        }

        if (activity.isDestroyed()) {
            // Wait for a live activity on a background thread, then run the queued callbacks
            synchronized (lock) {
                activityCallbacks.offer(resolvedActivity -> runWithActivity(c, resolvedActivity));
                if (!activityWaitScheduled) {
                    activityWaitScheduled = true;
                    startActivityWait();
                }
            }
        } else {
            c.run(resolveActivity(activity));
        }
    }

    /**
     * Success needs both the callback's allow flag and LicenseManager reporting a license. On
     * failure with a bad key in a debuggable build, the exception is thrown on a new thread.
     * Otherwise a warning is logged, and for a bad key the ordinary requests are dropped while
     * priority tasks stay queued.
     */
    private void onLicenseResult(boolean allow, boolean cached, boolean badKey) {
        if (allow && LicenseManager.getInstance().isLicensed()) {
            // GOOD
            licenseValid = true;
            // Priority work (show, load, activity state) is handed to the main thread before
            // ordinary runWhenReady work.
            AppUtils.drainQueueSafe(priorityTasks, AppUtils::runOnMain);
            AppUtils.drainQueueSafe(pendingRequests, AppUtils::runOnMain);
        } else {
            if (badKey && AppUtils.computeDebuggable(application)) {
                AppUtils.throwOnNewThread(new IllegalStateException("License key verification failed, " +
                        "either wrong key is entered or don't allow was called from the " +
                        "licensing SDK."));
            } else {
                // BAD
                Log.w("BGNAdLoader", "onLicenseResult: License verification failed. " +
                        "Is invalid key: " + badKey);
                licenseValid = false;
                if (badKey) {
                    pendingRequests.clear();
                }
            }
        }
    }

    /**
     * Premium state is checked when the queued work actually runs, so a purchase made while the
     * work waited suppresses it.
     */
    private void runIfNotPurchased(Runnable r) {
        if (PurchasesManager.isPremiumActive()) {
            return;
        }
        delegate.runWhenReady(r);
    }

    private void runWithActivity(AppUtils.Consumer c, Activity act) {
        c.run(resolveActivity(act));
    }

    private void showAdOnActivity(Activity activity) {
        withActivity(activity, delegate::showAd);
    }

    private void loadAdOnActivity(Activity activity) {
        withActivity(activity, delegate::loadAd);
    }

    /**
     * Resolves again because the activity found by the wait may have been destroyed before this
     * main-thread post ran.
     */
    private void runOnActivity(Activity a, AppUtils.Consumer c) {
        c.run(resolveActivity(a));
    }

    /**
     * Runs on activityExecutor. The flag is cleared before draining, so a callback parked during
     * the drain schedules its own wait. If the wait returns null, the parked callbacks stay
     * queued.
     */
    private void resumeWaitingActivity() {
        Activity activity = waitForActivity();
        if (activity != null) {
            synchronized (lock) {
                activityWaitScheduled = false;
            }
            // Each parked callback is posted to the main thread together with the activity found
            // here.
            AppUtils.drainQueueSafe(activityCallbacks, c -> AppUtils.runOnMain(() -> runOnActivity(activity, c)));
        }
    }

    private void applyAdActivityState(boolean state, Activity a) {
        delegate.setActivityState(a, state);
    }

    private void setActivityStateAsync(Activity a, boolean state) {
        withActivity(a, resolvedActivity -> applyAdActivityState(state, resolvedActivity));
    }

    private void startActivityWait() {
        activityExecutor.execute(this::resumeWaitingActivity);
    }

    /**
     * Returns the given activity while it is alive. For a destroyed one, the provider's current
     * activity takes its place when there is one; otherwise the destroyed activity is returned
     * unchanged. Null stays null.
     */
    @Nullable
    private Activity resolveActivity(@Nullable Activity activity) {
        if (activity == null) return null;
        if (!activity.isDestroyed()) return activity;
        if (application instanceof ActivityProvider) {
            AppCompatActivity current = ((ActivityProvider) application).getActivity();
            if (current != null) {
                return current;
            }
        }
        return activity;
    }

    /**
     * Returns the provider's current activity at once if there is one. Otherwise, off the main
     * thread only, it listens to lifecycle events and blocks up to 300,000 ms (five minutes) for
     * the first matching activity. On the main thread it returns null rather than block.
     */
    @Nullable
    private Activity waitForActivity() {
        if (application instanceof ActivityProvider) {
            AppCompatActivity current = ((ActivityProvider) application).getActivity();
            if (current != null) {
                return current;
            }
        }
        if (!AppUtils.isMainThread()) {
            final Object waitLock = new Object();
            final MutableValue<Activity> result = new MutableValue<>();

            final ActivityLifecycleListener listener = new ActivityLifecycleListener() {
                // Stores and notifies under waitLock so the waiting thread sees the value, then
                // unregisters the listener so later events stop overwriting the result.
                private void deliver(Activity activity) {
                    synchronized (waitLock) {
                        result.setValue(activity);
                        waitLock.notify();
                    }
                    application.unregisterActivityLifecycleCallbacks(this);
                }

                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                    deliver(activity);
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    deliver(activity);
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    deliver(activity);
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    // Finishing activities are skipped on pause and stop, since they are on their
                    // way out.
                    if (!activity.isFinishing()) {
                        deliver(activity);
                    }
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    if (!activity.isFinishing()) {
                        deliver(activity);
                    }
                }
            };
            application.registerActivityLifecycleCallbacks(listener);

            synchronized (waitLock) {
                // Checking hasValue under the lock covers an activity delivered between
                // registration and this point; without it the thread would wait the full timeout
                // for a notify that has already happened.
                if (!result.hasValue()) {
                    try { waitLock.wait(300_000); } catch (InterruptedException ignored) {}
                }
            }
            // Unregisters again for the timeout path, where deliver never ran.
            application.unregisterActivityLifecycleCallbacks(listener);
            return result.getValue();
        }
        return null;
    }

    @Override
    public void runWhenReady(Runnable runnable) {
        // Queued as ordinary, non-priority work; the premium check happens at run time before
        // delegate.runWhenReady.
        runOrQueue(false, () -> runIfNotPurchased(runnable));
    }

    @Override
    public void showAd(@Nullable Activity activity) {
        // Premium is checked here before queuing, and not again when the queued show runs.
        if (PurchasesManager.isPremiumActive()) {
            return;
        }

        runOrQueue(true, () -> showAdOnActivity(activity));
    }

    @Override
    public boolean isBlocked() {
        return delegate.isBlocked();
    }

    @Override
    public void loadAd(@Nullable Activity activity) {
        // Load and activity-state calls are queued as priority work with no premium check.
        runOrQueue(true, () -> loadAdOnActivity(activity));
    }

    @Override
    public void setActivityState(Activity activity, boolean state) {
        runOrQueue(true, () -> setActivityStateAsync(activity, state));
    }

    @Override
    public boolean isReady() {
        // False until a license is confirmed, while premium is active, or when the delegate is not
        // ready.
        return licenseValid && !PurchasesManager.isPremiumActive() && delegate.isReady();
    }
}
