/*
 * Keeps a splash view over an activity while remote config and a splash interstitial are awaited,
 * then either shows the ad or removes the splash. showSplash decides whether to run at all,
 * registers a config listener or posts the ad preparation, and inflates the splash layout. A
 * daemon thread in waitForAd blocks on two lock objects that config and ad callbacks signal, then
 * enforces a minimum display time measured from the first layout. Work that needs a sized view is
 * queued until onGlobalLayout fires, and open, result and dismiss listeners are flushed onto the
 * UI thread. The static init must run before showSplash or the main-screen counter methods.
 */
package app.splash;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.utils.alertdialog.PrivacyPrefs;

import app.support2.AppUtils;

import ads.AdManager;
import ads.InterstitialAdBase;

import y4.AppContext;

import purchase.RevenueCatPurchaseManager;

import config.ConfigKeys;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashAdManager implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "SplashAdMechanism";
    /**
     * Actions waiting for the first layout of the splash view; a LinkedHashSet runs them in
     * insertion order and holds an equal action only once.
     */
    private final Set<Runnable> pendingActions = new LinkedHashSet<>();
    /**
     * Shared across instances and created lazily by initPrefs from whichever context arrives
     * first.
     */
    private static SharedPreferences prefs;
    private BgnBaseActivity activity;
    private ViewGroup splashView;
    private RemoteConfigSource configHolder;
    private AdStrategy strategy;
    private boolean listenerRegistered = false;

    /**
     * Set by init; checkInitialized throws while it is false.
     */
    private static boolean initialized;

    /**
     * Set once the ad outcome is known (loaded, failed, or no ad needed); written under adLock by
     * markAdReady so the wait/notify handshake cannot miss it.
     */
    private final AtomicBoolean resultReady = new AtomicBoolean(false);
    /**
     * Set by markConfigReady and checked by waitForAd before and inside its config wait.
     */
    private final AtomicBoolean configReady = new AtomicBoolean(false);
    /**
     * Set when waiting ends or forceFinish runs; later config, load and thread-start paths check
     * it and do nothing.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * True between onAdLoaded and the moment onWaitComplete consumes it; cleared on load failure
     * or forceFinish.
     */
    private final AtomicBoolean interstitialLoaded = new AtomicBoolean(false);

    /**
     * Runs waitForAd; a Thread object can be started only once, which startSplashThread guards.
     */
    private final Thread splashThread = new Thread(this::waitForAd, "splashAdThread");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object adLock = new Object();
    private final Object configLock = new Object();

    /**
     * True while the splash is waiting for remote config; markConfigReady resets it under
     * configLock so waitForAd's check sees the change.
     */
    private boolean splashShown = false;
    /**
     * Uptime in milliseconds of the first layout; the 1500 ms minimum display is measured from it,
     * and it stays 0 if no layout happened.
     */
    private long layoutTime = 0L;
    /**
     * Value handed to result listeners; becomes true only through onAdClosed.
     */
    private boolean interstitialClosed = false;

    private final List<OpenListener> openListeners = new ArrayList<>();
    private final List<ResultListener> resultListeners = new ArrayList<>();
    private final List<DismissListener> dismissListeners = new ArrayList<>();

    private boolean openDispatched = false;
    private boolean resultDispatched = false;
    /**
     * Set by onAdLoaded; decides whether onAdOpened delays hiding or treats the open as a close,
     * and whether waitForAd skips the minimum display.
     */
    private boolean interstitialReady = false;

    private boolean started = false;
    /**
     * Set when a show is attempted or an ad open callback arrives; the onResume callback uses it
     * to remove the splash on return.
     */
    private boolean opened = false;
    private boolean viewRemoved = false;

    /**
     * Posted by onWaitComplete when no ad is shown: drops queued layout work, removes the view
     * (which flushes dismiss listeners) and flushes open and result listeners.
     */
    private void finishSplash() {
        pendingActions.clear();
        ifNotNull(splashView, this::hideSplashView);
        flushOpenListeners();
        flushResultListeners();
    }

    public SplashAdManager(BgnBaseActivity activity, ViewGroup splashView) {
        this.activity = activity;
        this.splashView = splashView;
        activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {
            @Override
            public void onResume(BgnBaseActivity activity) {
                // After the ad has been opened, the next resume removes the splash and sends
                // results; the callback unregisters itself so this happens once.
                if (opened) {
                    Log.i(TAG, "onResume called after open. Removing splash view.");
                    hideSplashView(splashView);
                    flushResultListeners();
                    activity.removeLifecycleCallbacks(this);
                    MainActivity.startupAdPending = false;
                }
            }
        });
        // The Application must implement RemoteConfigSource, otherwise construction throws.
        if (activity.getApplication() instanceof RemoteConfigSource) {
            configHolder = (RemoteConfigSource) activity.getApplication();
        } else {
            throw new IllegalStateException("Application is not an instance of RemoteConfigSource. Please " +
                    "implement the interface.");
        }
    }

    /**
     * Must be called before showSplash, hasOpenedMainScreen or recordMainScreenOpened; it only
     * prepares the shared preferences and sets the flag.
     */
    public static void init(Application app) {
        initPrefs(app);
        initialized = true;
    }

    public static boolean hasOpenedMainScreen(Context context) {
        checkInitialized();
        initPrefs(context);
        // Either the boolean flag or a positive counter counts as opened.
        return prefs.getBoolean("main_screen_opened", false)
                || prefs.getLong("main_screen_opened_count", 0L) > 0;
    }

    private boolean isAdsEnabled() {
        // True when the config holder reports it is not yet activated, meaning the splash must
        // wait for config; false when there is no holder.
        return mapIfNotNull(configHolder, false, holder -> !holder.isActivated());
    }

    private void notifyConfigHolder(ConfigListener configListener) {
        ifNotNull(configHolder, h -> h.addListener(configListener));
    }

    // Returns true when the action was deferred until the view is laid out.
    private Boolean runWhenLaidOut(Runnable action, ViewGroup view) {
        // Deferral happens only when both dimensions are zero or less; a view with either
        // dimension positive runs the action at once on the calling thread.
        if (view.getWidth() <= 0 && view.getHeight() <= 0) {
            ensureLayoutListener();
            pendingActions.add(action);
            return Boolean.TRUE;
        }
        action.run();
        return Boolean.FALSE;
    }

    private void registerLayoutListener(ViewGroup viewGroup) {
        viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(this);
        listenerRegistered = true;
    }

    private void tryShowAd(BgnBaseActivity activity1) {
        // Only a foreground activity shows the ad; otherwise opened stays false and nothing is
        // shown.
        if (activity1.isInForeground()) {
            opened = true;
            getStrategy().show(this.activity);
        }
    }

    private void showAdOnActivity() {
        ifNotNull(activity, this::tryShowAd);
    }

    private void showAdWhenReady() {
        runWhenViewReady(this::showAdOnActivity);
    }

    /**
     * The show step passes through the layout gate twice, so it runs only after layout even when
     * queued from the waiting thread's completion.
     */
    private void runAdFlow() {
        runWhenViewReady(this::showAdWhenReady);
    }

    public void addResultListener(ResultListener resultListener) {
        // Late listeners get the stored outcome immediately instead of being queued; a listener
        // already in the list is not added again.
        if (resultDispatched) {
            resultListener.onResult(interstitialClosed);
        } else if (!resultListeners.contains(resultListener)) {
            resultListeners.add(resultListener);
        }
    }

    private static void checkInitialized() {
        if (!initialized)
            throw new IllegalStateException("Splash ad mechanism not initialized.");
    }

    private static void trackSplashView(BgnBaseActivity splashActivity) {
        BgnAnalytics.newEventForKey(splashActivity, "Splash_screen_view").send();
    }

    private void trackSplashViewOnActivity() {
        ifNotNull(activity, SplashAdManager::trackSplashView);
    }

    private static void inflateSplashView(ViewGroup view) {
        View.inflate(view.getContext(), R.layout.content_splash_screen, view);
        view.setVisibility(View.VISIBLE);
        // Elevation of 5 dp converted to pixels, e.g. 10 px at density 2.0, so the splash draws
        // above sibling views.
        view.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f,
                view.getResources().getDisplayMetrics()));
    }

    private void startSplashThread() {
        // Called from showSplash and from ad preparation; finished and isAlive keep the thread
        // from being started twice, which Thread.start would reject. Starting waits for layout so
        // layoutTime is set before the minimum wait is computed.
        if (!finished.get() && !splashThread.isAlive()) {
            runWhenViewReady(new KeyedRunnable(1) {
                @Override
                public void run() {
                    // Daemon so the waiting thread does not keep the process alive.
                    splashThread.setDaemon(true);
                    splashThread.start();
                }
            });
        }
    }

    public static void recordMainScreenOpened(Context context) {
        checkInitialized();
        initPrefs(context);
        // apply() updates the in-memory values at once, so reads right after this already see the
        // increment.
        prefs.edit().putBoolean("main_screen_opened", true)
                .putLong("main_screen_opened_count", prefs.getLong("main_screen_opened_count", 0L) + 1L)
                .apply();
        logger("Main screen opened recorded. Current count: " + prefs.getLong("main_screen_opened_count", 0L));
    }

    private void markConfigReady() {
        // Resetting splashShown makes a waitForAd that has not reached its config check skip the
        // config wait entirely.
        configReady.set(true);
        synchronized (configLock) {
            splashShown = false;
            configLock.notifyAll();
        }
    }

    private void markAdReady() {
        synchronized (adLock) {
            resultReady.set(true);
            adLock.notifyAll();
        }
    }

    private void onWaitComplete() {
        finished.set(true);
        // getAndSet consumes the loaded flag, so only one completion can start the show. The ad is
        // shown only if it loaded, the activity is in foreground and the strategy reports ready
        // (checked through AppUtils.callOnMain with false as default); otherwise the splash is
        // dismissed.
        if (interstitialLoaded.getAndSet(false) &&
                mapIfNotNull(activity, false, BgnBaseActivity::isInForeground)
                && AppUtils.callOnMain(activity, false, this::canShowInterstitial)) {
            postToUi(this::runAdFlow);
        } else {
            postToUi(this::finishSplash);
        }
    }

    // Waits for the remote config and the ad result, then keeps the splash for a minimum time.
    private void waitForAd() {
        boolean shouldSkipDifference = false;
        // The second check under configLock avoids waiting when markConfigReady ran between the
        // first check and taking the lock; the wait is capped at 2300 ms.
        if (splashShown && !configReady.get()) {
            synchronized (configLock) {
                if (splashShown && !configReady.get()) {
                    try {
                        configLock.wait(2300L);
                        boolean skipAfterConfig = !configReady.get() ||
                                mapIfNotNull(configHolder, true, h -> !h.isActivated())
                                || !shouldShowInterstitial();
                        logger("Waiting thread is waiting on firebase lock, wait finished. Should skip " +
                                "difference: " + skipAfterConfig);

                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }
        }

        // The ad wait is capped at 4000 ms. When the result was already known before this point
        // and no interstitial loaded, the minimum display time is skipped.
        if (!resultReady.get()) {
            synchronized (adLock) {
                if (!resultReady.get()) {
                    try {
                        adLock.wait(4000);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }
        } else {
            shouldSkipDifference = !interstitialReady;
        }

        // Remaining part of the 1500 ms minimum. Example: layout at uptime 10000 and now 10600
        // gives 900 ms more; if more than 1500 ms have passed the value is negative and no wait
        // happens.
        long waitTime = 1500 - (SystemClock.uptimeMillis() - layoutTime);

        logger("Min wait time found: " + waitTime + ", should skip difference: " + shouldSkipDifference);
        if (!shouldSkipDifference && waitTime > 0) {
            synchronized (adLock) {
                try {
                    // Waits on adLock, so a later markAdReady, such as from forceFinish, cuts the
                    // minimum wait short.
                    adLock.wait(waitTime);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }

        onWaitComplete();
    }

    private boolean canShowInterstitial(BgnBaseActivity anyActivity) {
        return getStrategy().isReady(anyActivity);
    }

    private void ensureStrategy(int type) {
        // Created once; only type 1 has a strategy, other types leave getStrategy returning EMPTY.
        if (strategy == null) {
            if (type == 1) {
                strategy = new InterstitialStrategy();
            }
        }
    }

    private static void initPrefs(Context con) {
        if (prefs == null) {
            prefs = con.getSharedPreferences("splash_ad_prefs", Context.MODE_PRIVATE);
        }
    }

    private <T, U> U mapIfNotNull(T source, U valueIfNull, Mapper<T, U> mapper) {
        U result = valueIfNull;
        // The mapper is not called for a null source; valueIfNull is returned instead.
        if (source != null) {
            result = mapper.map(source);
        }
        return result;
    }

    private <T> void ifNotNull(T nullableSource, Consumer<T> ifNotNull) {
        if (nullableSource != null) {
            ifNotNull.run(nullableSource);
        }
    }

    private <T> void ifNotNullElse(T nullableSource, Consumer<T> ifNotNull, Runnable nullCase) {
        if (nullableSource != null) {
            ifNotNull.run(nullableSource);
        } else {
            nullCase.run();
        }
    }

    private void postToUi(Runnable action) {
        // Silently dropped when the activity reference is null.
        ifNotNull(activity, act -> runOnActivity(action, act));
    }

    private static void runOnActivity(Runnable action, BgnBaseActivity act) {
        act.runOnUiThread(action);
    }

    private boolean runWhenViewReady(Runnable action) {
        // Returns true when the action was queued for layout; false when it ran now or when no
        // splash view exists, in which case the action is not run.
        return mapIfNotNull(splashView, false,
                view -> runWhenLaidOut(action, view));
    }

    private void ensureLayoutListener() {
        if (!listenerRegistered) {
            ifNotNull(splashView, this::registerLayoutListener);
        }
    }

    /**
     * Same as forceFinish.
     */
    public void finish() {
        forceFinish();

    }

    private boolean shouldShowInterstitial() {
        boolean shouldShow = false;
        // All of these must hold: a config holder, no active purchase, a splash view still
        // attached, the privacy check true and a connected network; any false leaves the result
        // false.
        if (configHolder != null && !RevenueCatPurchaseManager.INSTANCE.isActive() && splashView != null
                && splashView.getParent() != null && PrivacyPrefs.shouldShowPrivacyDialog() &&
                isNetworkConnected()) {
            try {
                // Only ad type 1 is handled, and creating its strategy here is a side effect
                // callers rely on. A missing config value raising NullPointerException yields
                // false.
                if ((int) configHolder.getValue(ConfigKeys.splashAdType()).asLong() == 1) {
                    ensureStrategy(1);
                    long frequency = Math.max(1, configHolder.getValue(ConfigKeys.splashAdFrequency()).asLong());
                    // Counter is opens minus one and frequency is at least 1. Example with
                    // frequency 3: counts 1 and 4 show (counters 0 and 3), counts 2 and 3 do not.
                    long counter = prefs.getLong("main_screen_opened_count", 0L) - 1;
                    shouldShow = (counter == 0L || (counter % frequency == 0L));
                }
            } catch (NullPointerException nullIgnored) {
            }
        }
        return shouldShow;
    }

    private boolean isNetworkConnected() {
        // Any failure, including a null active network, reads as not connected.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo().isConnected();
        } catch (Exception exception) {
            return false;
        }
    }

    private AdStrategy getStrategy() {
        // EMPTY does nothing and reports not ready, so callers need no null checks.
        return strategy != null ? strategy : AdStrategy.EMPTY;
    }

    private void hideSplashView(View splashView) {
        Log.i("SplashAdMechanism", "Hide view and clear state called.");
        // viewRemoved makes removal happen once; dismiss listeners are flushed only on the removal
        // that succeeds.
        if (!viewRemoved && splashView != null && splashView.getParent() instanceof ViewManager) {
            Log.i("SplashAdMechanism", "Removing splash view.");
            ((ViewManager) splashView.getParent()).removeView(splashView);
            viewRemoved = true;
            flushDismissListeners();
        } else if (!viewRemoved) {
            Log.w("SplashAdMechanism", "Failed to remove view: isViewRemoved: " +
                    viewRemoved
                    + ", view null: " + (splashView == null) + ", view parent: "
                    + (splashView == null ? "null" : splashView.getParent()));
        }
    }

    public void forceFinish() {
        // Wakes both waits and dispatches open and result listeners but does not remove the view;
        // a thread that was waiting then posts finishSplash, since the loaded flag was cleared.
        if (finished.get()) return;
        interstitialLoaded.set(false);
        finished.set(true);
        markConfigReady();
        markAdReady();
        flushOpenListeners();
        flushResultListeners();
    }

    public boolean showSplash() {
        started = true;
        // True means config is not activated yet and the decision waits for onConfigLoaded.
        splashShown = isAdsEnabled();
        initPrefs(activity);
        // Nothing runs when the privacy check is false, the main screen never opened, or config is
        // already active and no ad is due this time; listeners are flushed and the view removed.
        if (!PrivacyPrefs.shouldShowPrivacyDialog() || !hasOpenedMainScreen(activity)
                || (!splashShown && !shouldShowInterstitial())) {
            flushOpenListeners();
            flushResultListeners();
            ifNotNull(splashView, this::hideSplashView);
            return false;
        }
        // Prepares the ad; posted to the UI thread either now or once config arrives, and does
        // nothing after finish.
        Runnable adCode = new Runnable() {
            private void prepareOnActivity(AtomicBoolean prepareFailed,
                                           AtomicBoolean viewReady,
                                           BgnBaseActivity actOnReady) {
                getStrategy().prepare(actOnReady, prepareFailed, viewReady);
            }

            private void prepareWhenLaidOut(AtomicBoolean failed,
                                            AtomicBoolean viewReady,
                                            ViewGroup splashViewOnReady) {
                ifNotNull(activity, act -> prepareOnActivity(failed, viewReady, act));
                // Both flags come back true when preparation deferred the load or found no loaded
                // ad; the thread then waits for config and load callbacks. When a loaded ad was
                // handled immediately, no thread is started here.
                if (viewReady.get() && failed.get()) {
                    markConfigReady();
                    startSplashThread();
                }
            }

            @Override
            public void run() {
                if (finished.get()) return;
                AtomicBoolean viewReady = new AtomicBoolean(false);
                AtomicBoolean prepareFailed = new AtomicBoolean(false);
                ifNotNull(splashView, spl -> prepareWhenLaidOut(prepareFailed, viewReady, spl));
            }
        };

        // With config pending, the thread starts now and waits; the listener either posts adCode
        // or wakes the thread with no ad.
        if (splashShown) {
            notifyConfigHolder(new ConfigListener() {
                @Override
                public void onConfigLoaded() {
                    if (finished.get()) return;
                    splashShown = false;
                    if (shouldShowInterstitial()) {
                        markConfigReady();
                        postToUi(adCode);
                    } else {
                        resultReady.set(true);
                        markConfigReady();
                        markAdReady();
                    }
                }

                @Override
                public void onConfigFailed() {
                    // Failure wakes both waits without preparing an ad, so the splash ends without
                    // showing one.
                    splashShown = false;
                    markConfigReady();
                    markAdReady();
                }
            });
            startSplashThread();
        } else {
            postToUi(adCode);
        }
        runWhenViewReady(this::trackSplashViewOnActivity);
        // Without a splash view, fallbackRunnable wakes both waits so the thread does not block
        // for the full timeouts.
        ifNotNullElse(splashView, SplashAdManager::inflateSplashView, fallbackRunnable);
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        pendingActions.clear();
        configHolder = null;
        activity = null;
        splashView = null;
        super.finalize();
    }

    private interface Mapper<T, U> {
        U map(T source);
    }

    private interface Consumer<T> {
        void run(T source);
    }

    private static void logger(String log) {
        // Debug output is not emitted.
    }

    private interface AdStrategy {
        /**
         * Null object used until ensureStrategy creates a real strategy.
         */
        AdStrategy EMPTY = new AdStrategy() {
            @Override
            public void show(BgnBaseActivity activity) {
            }

            @Override
            public void prepare(BgnBaseActivity activity, AtomicBoolean failed,
                                AtomicBoolean viewReady) {
            }

            @Override
            public boolean isReady(BgnBaseActivity activity) {
                return false;
            }
        };

        void show(BgnBaseActivity activity);

        void prepare(BgnBaseActivity activity, AtomicBoolean failed, AtomicBoolean viewReady);

        boolean isReady(BgnBaseActivity activity);

    }

    private class InterstitialStrategy implements AdStrategy {
        @Override
        public void show(BgnBaseActivity activity) {
            if (isReady(activity)) {
                // Shown through AdManager.showAppOpen with the splash ad unit, only when AdManager
                // reports it can show.
                AdManager.showAppOpen(activity, AppContext.splashInterstitialId());
            }
        }

        private static void loadInterstitial(InterstitialAdBase interstitial) {
            interstitial.onAdLoaded(AppContext.splashInterstitialId());
        }

        @Override
        public void prepare(BgnBaseActivity activity, AtomicBoolean failed, AtomicBoolean viewReady) {
            InterstitialAdBase interstitialAdListener = new InterstitialAdBase() {
                private static void hideView(SplashAdManager self, View view) {
                    self.hideSplashView(view);
                }

                private void hideSplash() {
                    ifNotNull(splashView, spl -> hideView(SplashAdManager.this, spl));
                }

                @Override
                public void onAdClosed() {
                    // Closed
                    Log.i(TAG, "Interstitial closed.");
                    // Closing makes result listeners receive true.
                    interstitialClosed = true;
                    flushResultListeners();
                    MainActivity.startupAdPending = false;
                }

                @Override
                public void onAdFailedToLoad(String message) {
                    super.onAdFailedToLoad(message);
                    // Failed
                    Log.i(TAG, "Interstitial failed to load: " + message);
                    interstitialLoaded.set(false);
                    // A failure is routed through onAdOpened; with no prior load interstitialReady
                    // is false, so that runs onAdClosed, result listeners get true and opened is
                    // set. markAdReady then wakes the thread.
                    onAdOpened();
                    markAdReady();
                }

                @Override
                public void onAdLoaded(String adUnitId) {
                    super.onAdLoaded(adUnitId);
                    // Loaded
                    Log.i(TAG, "Interstitial loaded.");
                    // Loads arriving after finish are ignored so onWaitComplete cannot see a stale
                    // loaded flag.
                    if (finished.get()) return;
                    interstitialLoaded.set(true);
                    interstitialReady = true;
                    markAdReady();
                }

                @Override
                public void onAdOpened() {
                    // Opened
                    Log.i(TAG, "Interstitial opened.");
                    opened = true;
                    flushOpenListeners();
                    MainActivity.startupAdPending = false;
                    // An open without a loaded ad counts as closed at once; otherwise the splash
                    // is removed 1000 ms later on the main thread.
                    if (!interstitialReady) {
                        onAdClosed();
                    } else {
                        mainHandler.postDelayed(() -> hideSplash(), 1000);
                    }
                }
            };
            // With an ad already available, the load callback is invoked directly, deferred until
            // layout if needed, and failed records whether it was deferred. Otherwise the listener
            // is registered for later callbacks, and AdManager.showInterstitial is called unless
            // AdManager reports a rewarded ad for this unit.
            if (AdManager.canShowInterstitial(activity, AppContext.splashInterstitialId())) {
                failed.set(runWhenViewReady(() -> loadInterstitial(interstitialAdListener)));
            } else {
                failed.set(true);
                AdManager.setAdListener(AppContext.splashInterstitialId(), interstitialAdListener);
                if (!AdManager.canShowRewarded(activity, AppContext.splashInterstitialId())) {
                    AdManager.showInterstitial(activity, AppContext.splashInterstitialId());
                }
            }
            // Always set, so prepareWhenLaidOut's start check depends only on failed.
            viewReady.set(true);
        }

        @Override
        public boolean isReady(BgnBaseActivity activity) {
            return AdManager.canShowInterstitial(activity, AppContext.splashInterstitialId());
        }
    }

    private void notifyDismissOnActivity(BgnBaseActivity target) {
        target.runOnUiThread(this::notifyDismissListeners);
    }

    private void notifyDismissListeners() {
        // Delivered through AppUtils.forEachNonNullSafe, then the list is cleared so a later flush
        // does not repeat it.
        AppUtils.forEachNonNullSafe(dismissListeners, DismissListener::onDismiss);
        dismissListeners.clear();
    }

    private void flushDismissListeners() {
        // Marks the view removed before posting, so hideSplashView will not remove or flush again.
        viewRemoved = true;
        if (dismissListeners.size() > 0) {
            ifNotNull(activity, this::notifyDismissOnActivity);
        }
    }

    private void notifyOpenOnActivity(BgnBaseActivity target) {
        target.runOnUiThread(this::notifyOpenListeners);
    }

    private void notifyOpenListeners() {
        AppUtils.forEachNonNullSafe(openListeners, OpenListener::onOpen);
        openListeners.clear();
    }

    private void flushOpenListeners() {
        // The flag is set first; listeners run on the UI thread and are cleared afterwards, so
        // each is notified once.
        openDispatched = true;
        if (openListeners.size() > 0) {
            ifNotNull(activity, this::notifyOpenOnActivity);
        }
    }

    private void notifyResultOnActivity(BgnBaseActivity target) {
        target.runOnUiThread(this::notifyResultListeners);
    }

    private void notifyResult(ResultListener target) {
        // Passes false unless onAdClosed ran before dispatch.
        target.onResult(interstitialClosed);
    }

    private void notifyResultListeners() {
        AppUtils.forEachNonNullSafe(resultListeners, this::notifyResult);
        resultListeners.clear();
    }

    private void flushResultListeners() {
        // Once set, addResultListener answers new listeners immediately instead of queuing them.
        resultDispatched = true;
        if (resultListeners.size() > 0) {
            ifNotNull(activity, this::notifyResultOnActivity);
        }
    }

    public boolean isResultDispatched() {
        return resultDispatched;
    }

    public boolean isOpenDispatched() {
        return openDispatched;
    }

    @Override
    public void onGlobalLayout() {
        // Fires for each global layout until onLayoutReady unregisters; without a view it wakes
        // both waits instead.
        ifNotNullElse(splashView, this::onLayoutReady, fallbackRunnable);
    }

    private void onLayoutReady(ViewGroup spl) {
        // The first layout fixes the start of the minimum display time and releases the queued
        // actions.
        layoutTime = SystemClock.uptimeMillis();
        // Removal only while the observer is alive, since a dead observer throws on removal.
        if (spl.getViewTreeObserver().isAlive())
            spl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        runPendingActions();
    }

    /**
     * Used when the splash view is null, so waitForAd is released instead of timing out.
     */
    private final Runnable fallbackRunnable = new Runnable() {
        @Override
        public void run() {
            markConfigReady();
            markAdReady();
        }
    };

    private void runPendingActions() {
        // Actions run in the order they were queued; the set is cleared afterwards.
        for (Runnable action : pendingActions) {
            action.run();
        }
        pendingActions.clear();

    }
}
