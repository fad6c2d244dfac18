/*
 * Gates and runs AppLovin SDK initialization, driven by activity resumes and by explicit showAd,
 * loadAd, setActivityState and scheduleReinit calls. Before initializing, those paths check
 * isReady, which refuses premium users and users without stored permission. They then call
 * tryInitialize, which allows one initialization at a time through the initializing flag and posts
 * performInitialize to a private background HandlerThread. Requests that arrive while one runs are
 * queued and replayed when it finishes. When the SDK reports completion, onInitialized sets ready
 * and posts the runnables queued by runWhenReady to the main thread. Consent choices and the
 * permission flag are stored in the "ad_preferences" SharedPreferences.
 */
package com.syvano.ads.applovin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleDefaults;
import com.syvano.core.LifecycleOwner;
import com.syvano.purchases.PurchasesManager;

import app.splash.ActivityLifecycleListener;
import app.splash.LifecycleDispatcher;
import app.prefs.PrefsErrorInfo;
import app.prefs.SharedPrefsWrapper;
import app.support2.AppUtils;
import app.support2.LimitedQueue;
import app.support2.PerformanceTimer;
import app.support2.ViewHelper;

import ads.AdHandler;
import ads.AdHandlerHolder;
import ads.AdStateListener;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppLovinAdRequestHandler extends AdHandler implements ActivityLifecycleListener, LifecycleCallbacks {
    /**
     * Runnables from runWhenReady that wait for onInitialized. The LimitedQueue is built with a
     * limit of 10. Access is guarded by synchronizing on this queue, and ready is read and written
     * inside the same lock.
     */
    private final Queue<Runnable> pendingRunnables = new LimitedQueue<>(10);
    /**
     * Deferred initialization requests made while an initialization was already running. The queue
     * is built with a limit of 3 and is drained on a background thread after each
     * performInitialize.
     */
    private final Queue<Runnable> pendingActivityRunnables = new LimitedQueue<>(3);

    /**
     * Set once the SDK initialization callback has run, and cleared by scheduleReinit. Because it
     * is changed under the pendingRunnables lock, a runnable is either posted directly or queued
     * before the flush.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * True from a successful compareAndSet in tryInitialize until the finally block of
     * performInitialize, so at most one initialization is posted at a time.
     */
    private final AtomicBoolean initializing = new AtomicBoolean(false);

    private final SharedPreferences prefs;

    private final Application application;

    /**
     * Background thread and handler that run performInitialize off the main thread; finalize quits
     * the thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    private AdStateListener listener;
    /**
     * Becomes true after performInitialize completes without throwing. This stops the
     * already-initialized branch from calling onInitialized a second time.
     */
    private boolean initialized = false;
    /**
     * Set by scheduleReinit on the caller's thread. It makes the next performInitialize take the
     * reinitialize branch, which clears it.
     */
    private boolean reinitialize = false;

    @SuppressLint("RestrictedApi")
    public AppLovinAdRequestHandler(Application application, AdStateListener listener) {
        this.application = application;
        this.listener = listener;

        // Holds personalized_ads and permission_accepted, the values that isReady, canShowAd and
        // hasPendingAd read.
        prefs = application.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);

        // Register MAX fullscreen ad block flags to reset automatically.
        SharedPreferences maxPrefs = application.getSharedPreferences("com.applovin.sdk.1", Context.MODE_PRIVATE);
        // Clears the flag once at startup. The listener registered below clears it again whenever
        // it is later written as true.
        maxPrefs.edit()
                .putBoolean("com.applovin.sdk.D4RB.fullscreen_ads_block_publisher_load_if_another_showing", false)
                .apply();

        // The listener is given the SDK's own preference file, so onPrefsChanged writes back into
        // the same store it observes.
        SharedPrefsWrapper.registerListener("com.applovin.sdk.1", info -> onPrefsChanged(maxPrefs, info));

        // Warn of duplicate instances.
        if (AdHandlerHolder.instance != null && AdHandlerHolder.instance != this && AppUtils.isDebuggable()) {
            Log.w("AdRequestHandler", "It is not advised to create multiple instances of this object. " +
                    "Use AdRequestHandler.getInstance() to get the existing instance if necessary.", new Throwable());
        }

        // Registers this object as the shared handler; a later instance overwrites it.
        AdHandlerHolder.instance = this;

        // Needed for onActivityResumed, which is what starts initialization when an activity comes
        // to the foreground.
        application.registerActivityLifecycleCallbacks(this);
        // Must run after prefs and listener are assigned, since it reads the listener and writes
        // into prefs.
        migratePersonalizedAds();
        // Creates the init thread eagerly, so handler and handlerThread exist by the time finalize
        // runs.
        getInitHandler();
    }

    /**
     * Empties pendingRunnables onto the main thread. Its only caller is onInitialized, which calls
     * it under the pendingRunnables lock after setting ready.
     */
    private void flushPendingRunnables() {
        AppUtils.drainQueueSafe(pendingRunnables, AppUtils::postToMain);
    }

    /**
     * Replays deferred initialization requests on a background thread. Each replay calls
     * tryInitialize with shouldWaitForLater false, so a replay that again finds an initialization
     * running is dropped rather than queued.
     */
    private void flushPendingActivityRunnables() {
        AppUtils.drainQueueSafe(pendingActivityRunnables, AppUtils::runInBackground);
    }

    /**
     * Creates the daemon HandlerThread on first use and reuses it afterwards. It is not
     * synchronized; the first call comes from the constructor.
     */
    private Handler getInitHandler() {
        if (handler == null) {
            handlerThread = new HandlerThread("BGNAds_InitializeHandlerThread");
            handlerThread.setDaemon(true);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        return handler;
    }

    /**
     * Moves the legacy "<package>_PERSONALIZED_ADS" flag from the default preferences into
     * ad_preferences. The old key is removed, so later launches skip this step.
     * permission_accepted becomes true when there is no listener or when listener.isLoaded()
     * returns true. Example: an old value of false with no listener gives personalized_ads=false
     * and permission_accepted=true.
     */
    private void migratePersonalizedAds() {
        SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(application);

        if (oldPrefs.contains(application.getPackageName() + "_PERSONALIZED_ADS")) {
            boolean canShowAds = listener == null || listener.isLoaded();

            boolean personalizedAds = oldPrefs.getBoolean(application.getPackageName() + "_PERSONALIZED_ADS", true);
            oldPrefs.edit().remove(application.getPackageName() + "_PERSONALIZED_ADS").apply();

            prefs.edit()
                    .putBoolean("personalized_ads", personalizedAds)
                    .putBoolean("permission_accepted", canShowAds)
                    .apply();
        }

    }

    private static void resetBlockFlag(SharedPreferences prefs, PrefsErrorInfo info) {
        prefs.edit().putBoolean(info.getKey(), false).apply();
    }

    /**
     * When any key containing the fullscreen block name changes to true, it is written back to
     * false one second later.
     */
    private static void onPrefsChanged(SharedPreferences prefs, PrefsErrorInfo info) {
        if (info.getKey().contains("fullscreen_ads_block_publisher_load_if_another_showing") && Boolean.TRUE.equals(info.getValue())) {
            AppUtils.runDelayed(1000L, () -> resetBlockFlag(prefs, info));
        }
    }

    /**
     * Used for replayed requests. It passes shouldWaitForLater=false, so a replay is never queued
     * a second time.
     */
    private void initializeFromActivity(Activity activity, boolean canShowAds) {
        tryInitialize(activity, canShowAds, false);
    }

    /**
     * Reports canShowAds to the listener, then sets ready and flushes the queue inside the same
     * lock that runWhenReady takes. This means no runnable can be queued after the flush and left
     * behind.
     */
    private void onInitialized(boolean canShowAds) {
        if (listener != null) {
            listener.setLoading(canShowAds);
        }
        synchronized (pendingRunnables) {
            ready.set(true);
            flushPendingRunnables();
        }
    }

    /**
     * Adapts the SDK completion callback to a plain Runnable; the configuration argument is not
     * used.
     */
    private static void runOnInitialized(Runnable r, AppLovinSdkConfiguration ignored) {
        r.run();
    }

    private static void runOnInitFallback(Runnable r, AppLovinSdkConfiguration ignored) {
        r.run();
    }

    /**
     * Runs on the init handler thread, and consent is passed to the SDK before any initialize
     * call. With canShowAds true, hasUserConsent is true and doNotSell is false. There are three
     * paths: a requested reinitialize, a first SDK initialize, or an SDK that is already
     * initialized. In the last case onInitialized runs directly, but only if this handler has not
     * completed an initialization before.
     */
    private void performInitialize(boolean canShowAds, Activity activity) {
        try {
            PerformanceTimer.start("adInitialize");

            AppLovinPrivacySettings.setDoNotSell(!canShowAds, application);
            AppLovinPrivacySettings.setHasUserConsent(canShowAds, application);

            Runnable onAdsInitialized = () -> onInitialized(canShowAds);

            // The activity's Application is used here, so the activity is needed only for this
            // lookup.
            AppLovinSdk ins = AppLovinSdk.getInstance(activity.getApplication());

            if (reinitialize) {
                reinitialize = false;

                if (!"max".equals(ins.getMediationProvider())) ins.setMediationProvider("max");
                ins.getSettings().setVerboseLogging(AppUtils.computeDebuggable(application));

                if (ins.isInitialized()) {
                    try {
                        // Reflective call to a non-public static SDK method with three null
                        // arguments. If it throws, the error is logged and the delayed ready
                        // callback below still runs.
                        Method method = AppLovinSdk.class.getDeclaredMethod("reinitializeAll", Boolean.class, Boolean.class, Boolean.class);
                        method.setAccessible(true);
                        method.invoke(null, (Object) null, (Object) null, (Object) null);
                    } catch (Exception err) {
                        Log.e("AdRequestHandler", "performInitializeInternal: Failed to call reinitialize method.", err);
                    }

                    // This path has no completion callback, so ready is signalled on the main
                    // thread after a fixed 3000 ms.
                    AppUtils.runOnMainDelayed(3000L, onAdsInitialized);
                } else {
                    AppLovinSdk.initializeSdk(activity.getApplication(), configuration -> runOnInitialized(onAdsInitialized, configuration));
                }
            } else if (!ins.isInitialized()) {
                ins.getSettings().setVerboseLogging(AppUtils.computeDebuggable(application));
                ins.setMediationProvider("max");

                AppLovinSdk.initializeSdk(activity.getApplication(), configuration -> runOnInitFallback(onAdsInitialized, configuration));
            } else {
                // Prevents a second onInitialized when a later pass finds the SDK already running.
                if (!initialized) {
                    ins.setMediationProvider("max");
                    onAdsInitialized.run();
                }
            }

            // Skipped when any step above throws, which leaves initialized false for the next
            // attempt.
            initialized = true;
        } catch (Exception firstErr) {
            if (AppUtils.isDebuggable()) {
                Log.e("AdRequestHandler", "Error happened while initializing ad networks.", firstErr);
            }
        } finally {
            PerformanceTimer.stop("adInitialize");
            // The flag is cleared before replaying queued requests, so a replay's compareAndSet
            // can succeed.
            initializing.set(false);
            flushPendingActivityRunnables();
        }
    }

    /**
     * Starts an initialization only if none is in progress. Otherwise, when shouldWaitForLater is
     * true, it stores a replay to run after the current one ends; when it is false, the request is
     * dropped.
     */
    private void tryInitialize(Activity activity, boolean canShowAds, boolean shouldWaitForLater) {
        if (initializing.compareAndSet(false, true)) {
            postInitialize(activity, canShowAds);
        } else if (shouldWaitForLater) {
            pendingActivityRunnables.offer(() -> initializeFromActivity(activity, canShowAds));
        }
    }

    private void postInitialize(Activity activity, boolean canShowAds) {
        getInitHandler().post(() -> performInitialize(canShowAds, activity));
    }

    private void savePersonalizedAds(boolean personalizedAds) {
        prefs.edit().putBoolean("personalized_ads", personalizedAds).apply();
    }

    /**
     * Returns the stored personalized-ads choice, defaulting to true when nothing is saved;
     * callers pass it on as canShowAds.
     */
    @Override
    public boolean hasPendingAd() {
        return prefs.getBoolean("personalized_ads", true);
    }

    /**
     * Defaults to false until loadAd or the migration stores an acceptance.
     */
    @Override
    public boolean canShowAd() {
        return prefs.getBoolean("permission_accepted", false);
    }

    void scheduleReinit(Activity activity) {
        // Do not reinitialize if waiting for ad sdk to initialize.
        if (initializing.get()) return;
        // Clearing ready makes runWhenReady queue runnables again until the reinitialized SDK
        // reports back. The request then goes through showAd, which still requires isReady.
        reinitialize = true;
        ready.set(false);
        showAd(activity);
    }

    /**
     * Once ready is set, runnables go straight to the main thread; before that they wait in
     * pendingRunnables. The lock pairs with onInitialized, so the check and the queueing happen
     * together.
     */
    @Override
    public void runWhenReady(Runnable runnable) {
        synchronized (pendingRunnables) {
            if (ready.get()) {
                AppUtils.postToMain(runnable);
            } else {
                pendingRunnables.offer(runnable);
            }
        }
    }

    /**
     * These LifecycleCallbacks methods forward to LifecycleDefaults, passing this handler as the
     * first argument.
     */
    @Override public void onDestroy(LifecycleOwner owner) {LifecycleDefaults.onDestroy(this, owner);}
    @Override public boolean onKeyEvent(LifecycleOwner owner, KeyEvent event) {return LifecycleDefaults.onKeyEvent(this, owner, event);}
    @Override public void onCreate(LifecycleOwner owner, Bundle savedInstanceState) {LifecycleDefaults.onCreate(this, owner, savedInstanceState);}
    @Override public void onResume(LifecycleOwner owner) {LifecycleDefaults.onResume(this, owner);}
    @Override public void onSaveInstanceState(LifecycleOwner owner, Bundle outState) {LifecycleDefaults.onSaveInstanceState(this, owner, outState);}

    /**
     * Stops the init thread when this object is garbage collected, discarding pending posts first.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    @Override public void onStart(LifecycleOwner owner) {LifecycleDefaults.onStart(this, owner);}
    @Override public void onPause(LifecycleOwner owner) {LifecycleDefaults.onPause(this, owner);}
    @Override public void onAttach(LifecycleOwner owner) {LifecycleDefaults.onAttach(this, owner);}
    @Override public void onWindowFocusChanged(LifecycleOwner owner, boolean hasFocus) {LifecycleDefaults.onWindowFocusChanged(this, owner, hasFocus);}
    @Override public void onViewCreated(LifecycleOwner owner) {LifecycleDefaults.onViewCreated(this, owner);}
    @Override public void onDetach(LifecycleOwner owner) {LifecycleDefaults.onDetach(this, owner);}
    @Override public void onDestroyView(LifecycleOwner owner) {LifecycleDefaults.onDestroyView(this, owner);}
    @Override public void onStop(LifecycleOwner owner) {LifecycleDefaults.onStop(this, owner);}
    @Override public void onRequestPermissionsResult(LifecycleOwner owner, int requestCode, String[] permissions, int[] grantResults) {LifecycleDefaults.onRequestPermissionsResult(this, owner, requestCode, permissions, grantResults);}

    /**
     * Activity callbacks other than resume forward to LifecycleDispatcher.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {LifecycleDispatcher.onActivityCreated(this, activity, savedInstanceState);}

    @Override
    public void onActivityDestroyed(Activity activity) {LifecycleDispatcher.onActivityDestroyed(this, activity);}

    @Override
    public void onActivityPaused(Activity activity) {LifecycleDispatcher.onActivityPaused(this, activity);}

    @Override
    public void onActivityResumed(Activity activity) {
        // isBlocked returns the ready flag, so resumes after initialization has completed do
        // nothing here.
        if (isBlocked()) return;

        // Skips activities that are finishing and those whose theme sets windowDisablePreview or
        // windowNoDisplay.
        boolean activityReady = !activity.isFinishing() && !ViewHelper.hasAttribute(activity, android.R.attr.windowDisablePreview) && !ViewHelper.hasAttribute(activity, android.R.attr.windowNoDisplay);

        if (activityReady && isReady()) {
            // Passes the stored personalized choice. A resume that arrives while an initialization
            // is running is queued for replay.
            tryInitialize(activity, hasPendingAd(), true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {LifecycleDispatcher.onActivitySaveInstanceState(this, activity, outState);}

    @Override
    public void onActivityStarted(Activity activity) {LifecycleDispatcher.onActivityStarted(this, activity);}

    @Override
    public void onActivityStopped(Activity activity) {LifecycleDispatcher.onActivityStopped(this, activity);}

    @Override public void onPostCreate(LifecycleOwner owner, Bundle savedInstanceState) {LifecycleDefaults.onPostCreate(this, owner, savedInstanceState);}
    @Override public void onActivityResult(LifecycleOwner owner, int requestCode, int resultCode, Intent data) {LifecycleDefaults.onActivityResult(this, owner, requestCode, resultCode, data);}
    @Override public void onViewStateRestored(LifecycleOwner owner, Bundle savedInstanceState) {LifecycleDefaults.onViewStateRestored(this, owner, savedInstanceState);}
    @Override public void onFinish(LifecycleOwner owner) {LifecycleDefaults.onFinish(this, owner);}
    @Override public void onLifecycleEnd(LifecycleOwner owner) {LifecycleDefaults.onLifecycleEnd(this, owner);}

    @Override
    public void showAd(Activity activity) {
        // Rewrites the current personalized value, which also stores the default of true when
        // nothing was saved yet.
        savePersonalizedAds(hasPendingAd());

        if (isReady()) {
            tryInitialize(activity, hasPendingAd(), true);
        }
    }

    @Override
    public boolean isBlocked() {
        return ready.get();
    }

    @Override
    public void loadAd(Activity activity) {
        // Consent is recorded before showAd so that the isReady check inside it passes.
        prefs.edit().putBoolean("permission_accepted", true).apply();

        showAd(activity);
    }

    @Override
    public void setActivityState(Activity activity, boolean canShowAds) {
        // Saved even when isReady fails, so the choice applies at the next initialization.
        savePersonalizedAds(canShowAds);

        if (isReady()) {
            tryInitialize(activity, canShowAds, true);
        }
    }

    @Override
    public boolean isReady() {
        // Premium is checked first. A false result stops every initialization path, because each
        // one checks isReady first.
        if (PurchasesManager.isPremiumActive()) {
            Log.i("BGNAdLoader", "The user is premium, not loading ads.");
            return false;
        }

        if (!prefs.getBoolean("permission_accepted", false)) {
            Log.i("BGNAdLoader", "Ad permissions are not accepted, not loading ads.");
            return false;
        }

        return true;
    }

}
