/*
 * Application base class that publishes itself as a static instance, wraps its base context with a
 * locale chosen by the subclass, and records version details on a background thread during
 * attachBaseContext. onCreate then initializes the shared SDKs through runWhenReady, and the
 * tracker registered there backs currentBaseActivity and getActivity. getSharedPreferences is
 * final and sends every lookup through SharedPrefsWrapper. Each startActivity and startActivities
 * override lets the blockers in activityBlockers silently cancel a launch. Subclasses supply
 * getAppName and usesLocaleOverride and must call super in the @CallSuper methods.
 */
package com.syvano.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.debugpanel.DebugPanelSettings;
import com.syvano.core.provider.CrossPromotionManager;

import app.network.NetworkConfig;
import app.prefs.ConsentProvider;
import app.prefs.PrefsChangeNotifier;
import app.prefs.SharedPrefsWrapper;
import crosspromotion.CrossPromotionRecord;
import startup.StartupTasks;
import app.support2.AppUtils;
import v4.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BaseApplication extends Application implements ConsentProvider, FeatureSwitch, EventListener, ActivityProvider {
    /**
     * Assigned in onCreate, so getInstance returns null during attachBaseContext and at any point
     * before onCreate runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static BaseApplication instance = null;
    /**
     * Static copy of usesLocaleOverride taken in attachBaseContext; isContextAttached reports this
     * value.
     */
    private static boolean localeOverrideUsed = false;
    /**
     * Single slot: registerCallback overwrites it, the owning activity's destroy clears it, and
     * deliverPendingPermission feeds it the app name while it is set.
     */
    private AppUtils.Consumer<String> permissionCallback;

    private String installSource = "";
    /**
     * Thread-safe queue for runWhenReady work that is deferred while isReady is false;
     * prepareStartup posts its drain to the main thread.
     */
    private final Queue<Runnable> pendingTasks = new LinkedBlockingQueue<>();
    private final List<ProviderInfo> providers = new ArrayList<>();
    private final List<ActivityBlocker> activityBlockers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ActivityTracker activityTracker = new ActivityTracker();

    /**
     * When true, getSharedPreferences returns the platform preferences without the wrapper;
     * prepareStartup resets it to false.
     */
    private boolean prefsRedirectDisabled = false;
    /**
     * Written by the background recordVersionInfo task and read by getDebugInfo.
     */
    private boolean updatedSinceInstall = false;
    private Boolean cachedFlag = null;

    public static BaseApplication getInstance() {
        return instance;
    }

    static boolean isContextAttached() {
        return localeOverrideUsed;
    }

    /**
     * Returns the application name.
     *
     * @return The application name.
     */
    public abstract String getAppName();

    /**
     * Sets updatedSinceInstall only when lastUpdateTime is after firstInstallTime and the stored
     * version_code is missing or differs. Example: installed at 1000, updated at 5000, stored code
     * 12, current 13 gives true; on the next launch the stored code is 13, so the result is false.
     * If lastUpdateTime is not after firstInstallTime the result is false whatever is stored.
     * Preferences come from the given base context, so they bypass this class's
     * getSharedPreferences override, and any exception leaves the flag false.
     */
    private void recordVersionInfo(@NonNull Context appContext) {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            SharedPreferences preferences = appContext.getSharedPreferences("version_preferences", Context.MODE_PRIVATE);

            int versionCode = packageInfo.versionCode;
            long installTime = packageInfo.firstInstallTime;
            long updateTime = packageInfo.lastUpdateTime;
            updatedSinceInstall = updateTime > installTime && (!preferences.contains("version_code") || preferences.getInt("version_code", 0) != versionCode);

            // commit blocks until the values are written; this runs on the background thread
            // started in attachBaseContext.
            preferences.edit()
                    .putInt("version_code", versionCode)
                    .putLong("first_install_time", installTime)
                    .putLong("last_update_time", updateTime)
                    .commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lets the fallback lambda in getSharedPreferences reach the platform implementation instead
     * of this class's override.
     */
    private SharedPreferences getSharedPreferencesSuper(String name, int mode) {
        return super.getSharedPreferences(name, mode);
    }

    /**
     * Runs on the main looper through the post in prepareStartup, handing the queued Runnables to
     * AppUtils.drainQueueSafe.
     */
    private void runPendingTasks() {
        AppUtils.drainQueueSafe(pendingTasks, Runnable::run);
    }

    /**
     * Callback for CrossPromotionManager.loadCrossPromotion. It acts only on a new record and only
     * once third-party analytics are initialized, then stores the campaign name of the record's
     * target package as the installed_from_app user property. Exceptions from the lookup or from
     * analytics are swallowed.
     */
    private void trackInstallSource(boolean newRecord, CrossPromotionRecord record) {
        if (newRecord && BgnAnalytics.isThirdPartyInitialized()) {
            try {
                String cpName = CrossPromotionManager.getCampaignName(record.targetPackage());
                BgnAnalytics.setUserProperty(this, "installed_from_app", cpName);
                Log.i("BGNApplication", "The application is installed with " + cpName + " cross promotion.");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deferred by initSdks until analytics report initialized, so trackInstallSource is not wired
     * up before that point.
     */
    private void registerInstallSourceListener() {
        CrossPromotionManager.loadCrossPromotion(this, this::trackInstallSource);
    }

    /**
     * Runs from onCreate after instance is set; it registers the activity tracker that getActivity
     * and currentBaseActivity read.
     */
    private void initSdks() {
        StartupTasks.initialize(this);
        SharedPrefsWrapper.initialize(this);
        PrefsChangeNotifier.initialize(this);
        NetworkConfig.setApplication(this);
        AppUtils.initDebuggable(this);
        Prefs.init(this);
        DebugPanelSettings.init(this);
        registerActivityLifecycleCallbacks(activityTracker);
        BgnAnalytics.runWhenInitialized(this, this::registerInstallSourceListener);
    }

    public abstract boolean usesLocaleOverride();

    /**
     * This helper and the three below each ask the blocker about the intent alone, so options
     * bundles never reach shouldBlockStartActivity.
     */
    private static boolean isBlockedForIntents(Intent intent, ActivityBlocker blocker) {
        return blocker.shouldBlockStartActivity(intent);
    }

    private static boolean isBlockedForIntentsBundle(Intent intent, ActivityBlocker blocker) {
        return blocker.shouldBlockStartActivity(intent);
    }

    private static boolean isBlockedForIntent(Intent intent, ActivityBlocker blocker) {
        return blocker.shouldBlockStartActivity(intent);
    }

    private static boolean isBlockedForIntentWithBundle(Intent intent, ActivityBlocker blocker) {
        return blocker.shouldBlockStartActivity(intent);
    }

    /**
     * Takes a raw Consumer so it can serve as the method reference passed to AppUtils.ifNotNull in
     * deliverPendingPermission.
     */
    private void deliverAppName(AppUtils.Consumer c) {
        c.run(getAppName());
    }

    /**
     * The LifecycleAdapter clears the callback on the activity's onDestroy. It also clears it on
     * the first of onRelease, onDestroyView or onFinish, because that adapter routes those events
     * to onDestroy.
     */
    public final void registerCallback(@NonNull BgnBaseActivity activity, AppUtils.Consumer<String> callback) {
        permissionCallback = callback;
        activity.addLifecycleCallbacks(new LifecycleAdapter<BgnBaseActivity>() {
            @Override
            public void onDestroy(BgnBaseActivity o) {
                permissionCallback = null;
            }
        });
    }

    public final BgnBaseActivity currentBaseActivity() {
        return activityTracker.getCurrentActivity();
    }

    /**
     * Text shown in the debug panel: app name, package, version and whether the app was updated.
     */
    public String getDebugInfo() {
        // Example result is three lines such as Notes (org.sample.notes), Version: 2.1 (21),
        // Updated since install: false; if the package lookup throws, the Version line is left
        // out.
        String info = getAppName() + " (" + getPackageName() + ")";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            info += "\nVersion: " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (Exception ignored) {
        }
        return info + "\nUpdated since install: " + updatedSinceInstall;
    }

    /**
     * Delivers the debug info again each time the activity resumes, until it is destroyed.
     */
    public final void observeDebugInfo(@NonNull BgnBaseActivity activity, AppUtils.Consumer<String> observer) {
        activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {
            @Override
            public void onResume(BgnBaseActivity owner) {
                observer.run(getDebugInfo());
            }
        });
    }

    /**
     * Called from attachBaseContext before the base context is attached, and MultiDex.install has
     * to run before classes from secondary dex files load. The queue drain is posted to the main
     * looper, so it runs on a later loop turn rather than inside this call.
     */
    public final void prepareStartup(Context context) {
        MultiDex.install(context);
        prefsRedirectDisabled = false;
        mainHandler.post(this::runPendingTasks);
    }

    /**
     * Fixed at true, so runWhenReady runs each task immediately on the calling thread.
     */
    public final boolean isReady() {
        return true;
    }

    @CallSuper
    public void removeActivityBlocker(ActivityBlocker blocker) {
        activityBlockers.remove(blocker);
    }

    /**
     * Does nothing when no callback is registered.
     */
    public final void deliverPendingPermission() {
        AppUtils.ifNotNull(permissionCallback, this::deliverAppName);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void attachBaseContext(Context base) {
        // Order matters here. Version recording starts on a background thread with the raw base
        // context, prepareStartup runs next, and usesLocaleOverride is read before
        // super.attachBaseContext. A subclass implementation therefore cannot rely on this
        // Application's own context being attached yet.
        AppUtils.runInBackground(() -> this.recordVersionInfo(base));
        prepareStartup(base);
        localeOverrideUsed = usesLocaleOverride();
        super.attachBaseContext(LocaleUtils.applyLocale(base, localeOverrideUsed));
    }

    @Override
    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return activityTracker.getCurrentActivity();
    }

    /**
     * There are three paths. With redirection disabled it returns the platform preferences. If the
     * mode has MODE_MULTI_PROCESS set, or SharedPrefsWrapper lists the name for multi-process use,
     * it returns the wrapper's multi-process preferences, with the platform ones as the fallback
     * supplier. Otherwise it returns the platform preferences wrapped with flag false. Example:
     * MODE_PRIVATE (0) has no multi-process bit, so only the wrapper's name check can redirect it.
     */
    @Override
    public final SharedPreferences getSharedPreferences(String name, int mode) {
        if (prefsRedirectDisabled) {
            return super.getSharedPreferences(name, mode);
        }
        boolean redirected = (mode & Context.MODE_MULTI_PROCESS) != 0;
        redirected = redirected || SharedPrefsWrapper.shouldUseMultiProcess(getPackageName(), name);
        if (redirected) {
            return SharedPrefsWrapper.getMultiProcessPreferences(this, name, () -> getSharedPreferencesSuper(name, mode));
        }
        return SharedPrefsWrapper.wrap(this, name, super.getSharedPreferences(name, mode), false);
    }

    /**
     * The event name joins the key and the suffix with no separator, so key night_mode gives
     * night_modedebug_property_changed. Only currentValue is sent, as user_choice.
     */
    @Override
    public void onEvent(String preferenceKey, boolean previousValue, boolean currentValue) {
        BgnAnalytics.newEventForKey(this, preferenceKey + "debug_property_changed").addParam("user_choice", currentValue).send();
    }

    @Override
    public boolean isFeatureOn() {
        // Always on for this application.
        return true;
    }

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // isReady is true, so initSdks runs synchronously before onCreate returns.
        runWhenReady(this::initSdks);
    }

    @CallSuper
    @Override
    public void startActivities(Intent[] intents) {
        // One blocked intent cancels the whole batch: nothing is started and no error is raised.
        for (Intent intent : intents) {
            if (AppUtils.anyMatchingReversed(activityBlockers, a -> isBlockedForIntents(intent, a)))
                return;
        }

        super.startActivities(intents);
    }

    @CallSuper
    @Override
    public void startActivity(Intent intent) {
        // A blocked launch returns silently without calling super.
        if (AppUtils.anyMatchingReversed(activityBlockers, a -> isBlockedForIntent(intent, a)))
            return;

        super.startActivity(intent);
    }

    /**
     * Tasks queued here while not ready run later on the main thread through runPendingTasks.
     */
    public final void runWhenReady(Runnable r) {
        if (isReady()) {
            r.run();
        } else {
            pendingTasks.offer(r);
        }
    }

    @CallSuper
    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Blockers see only the intent; options are passed to super unchanged.
        if (AppUtils.anyMatchingReversed(activityBlockers, a -> isBlockedForIntentWithBundle(intent, a)))
            return;

        super.startActivity(intent, options);
    }

    @CallSuper
    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        for (Intent intent : intents) {
            if (AppUtils.anyMatchingReversed(activityBlockers, a -> isBlockedForIntentsBundle(intent, a)))
                return;
        }

        super.startActivities(intents, options);
    }
}
