/*
 * Sets up the app process. onCreate prepares preferences, the ad loader, the debug panel,
 * background cleanup, the crash handler and activity tracking, then calls initOnce, which starts
 * analytics and licensing and creates the remote-config and consent handlers. Remote-config reads
 * and listener calls go through serviceManager, which stays null until initOnce runs. Lifecycle
 * callbacks fill activitiesByKey and startedActivityCount, which back finishAllActivities and
 * isAnyActivityStarted. Privacy preferences decide the ad networks' consent flags, whether
 * analytics may use third parties and whether ads load.
 */
package com.valsalor.netoptimizer;

import app.core.BaseActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.syvano.ads.applovin.AppLovinAdRequestHandler;
import com.syvano.ads.applovin.ApplovinMaxAdLoaderBuilder;
import com.syvano.ads.applovin.ApplovinNativeAdViewBuilder;
import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.crosspromotions.CrossPromotionLauncher;
import com.syvano.core.debugpanel.DebugPanelSettings;
import com.syvano.core.debugpanel.items.BGNButtonDebugItem;
import com.valsalor.netoptimizer.utils.alertdialog.PrivacyPrefs;

import app.support.ResumedActivityCounter;
import app.support.OverlayStateManager;

import app.consent.ConsentHandler;

import app.support2.AppUtils;
import app.support2.MutableValue;
import app.support2.OptionalValue;
import app.support2.TextAccumulator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ads.AdHandler;
import ads.AdStateListener;
import ads.AdManager;

import app.splash.ConfigListener;
import app.splash.RemoteConfigHandler;
import app.splash.RemoteConfigSource;
import app.splash.SplashAdManager;

import app.license.LicenseManager;

import app.splash.ActivityLifecycleListener;
import app.splash.LifecycleDispatcher;

import app.network.NetworkConfig;

import purchase.RevenueCatPurchaseManager;

import piemods.Protect;

import v4.Prefs;
import startup.StartupTasks;

import v2.ServiceInitializer;

import startup.StartupHelper;

import config.ConfigKeys;

public class NetOptimizer extends BaseActivity implements RemoteConfigSource, AdStateListener
{
    private final MutableValue<Boolean> foregroundState = new MutableValue<>(true);
    /**
     * Keyed by AppUtils.describeObject of each activity; entries are added on create and removed
     * on destroy, so it holds the activities still alive.
     */
    private final Map<String, Activity> activitiesByKey = new HashMap<>();
    /**
     * Null until initOnce; methods that reach it through AppUtils helpers fall back to a no-op or
     * a null value before then.
     */
    private RemoteConfigHandler serviceManager;
    private ConsentHandler helperManager;
    /**
     * Set once by initOnce; initSdks does nothing while it is false.
     */
    private boolean initialized = false;
    /**
     * Count of started activities minus stopped ones, floored at zero.
     */
    private int startedActivityCount = 0;
    /**
     * Set when an activity is created from a connection-change launch, cleared by
     * resetConnectionChangeFlag once the scan it asked for has started.
     */
    private boolean connectionChangeFlag = false;

    /**
     * Static helpers give the lambdas below a fixed shape taking the handler as an argument.
     */
    private static FirebaseRemoteConfigValue lookup(String key, RemoteConfigHandler service)
    {
        return service.getValue(key);
    }

    private static void attachListener(ConfigListener listener, RemoteConfigHandler service)
    {
        service.addListener(listener);
    }

    /**
     * The key is ignored; the signature matches the entry callback of AppUtils.forEachEntrySafe.
     */
    private static void finishActivity(String key, Activity activity)
    {
        activity.finish();
    }

    private static void detachListener(ConfigListener listener, RemoteConfigHandler service)
    {
        service.removeListener(listener);
    }

    static
    {
        Protect.initDcc();
    }

    /**
     * Handler in place before installCrashHandler; every crash that is not swallowed is passed on
     * to it.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Id of the thread that ran installCrashHandler; crashes on that thread are never swallowed.
     */
    private long mainThreadId;

    @Override
    public String getAppName()
    {
        TextAccumulator accumulator = new TextAccumulator();
        AppLovinPrivacySettings.hasUserConsent(this);
        return accumulator.toString();
    }

    public void removeListener(ConfigListener listener)
    {
        // Does nothing before initOnce has created serviceManager.
        AppUtils.ifNotNull(serviceManager, svc -> detachListener(listener, svc));
    }

    @Override
    public boolean usesLocaleOverride()
    {
        return false;
    }

    @Override
    public void addListener(ConfigListener listener)
    {
        AppUtils.ifNotNull(serviceManager, svc -> attachListener(listener, svc));
    }

    @Override
    public boolean isFailed()
    {
        return serviceManager.isFailed();
    }

    @Override
    public boolean isActivated()
    {
        return AppUtils.mapNonNullOr(serviceManager, null, RemoteConfigHandler::isActivated);
    }

    @Override
    public void setLoading(boolean consent)
    {
        // A new options object replaces any earlier one before the consent strings are written, so
        // each call leaves only its own GDPR and CCPA values.
        AdColony.setAppOptions(new AdColonyAppOptions());
        if (consent)
        {
            AppLovinPrivacySettings.setHasUserConsent(true, this);
            if (AdColony.getAppOptions() != null)
            {
                AdColony.getAppOptions().setPrivacyConsentString(AdColonyAppOptions.GDPR, "1");
                AdColony.getAppOptions().setPrivacyConsentString(AdColonyAppOptions.CCPA, "1");
            }
        }
        else
        {
            AppLovinPrivacySettings.setHasUserConsent(false, this);
            if (AdColony.getAppOptions() != null)
            {
                AdColony.getAppOptions().setPrivacyConsentString(AdColonyAppOptions.GDPR, "0");
                AdColony.getAppOptions().setPrivacyConsentString(AdColonyAppOptions.CCPA, "0");
            }
        }
    }

    @Override
    public boolean isLoaded()
    {
        return PrivacyPrefs.shouldShowPrivacyDialog();
    }

    @Override
    public FirebaseRemoteConfigValue getValue(String key)
    {
        // Answers null for every key until initOnce has created serviceManager.
        return AppUtils.mapNonNullOr(serviceManager, null, svc -> lookup(key, svc));
    }

    @Override
    public boolean isPrivacyAccepted()
    {
        return PrivacyPrefs.isPrivacyAccepted();
    }

    public void cleanUpLogsAsync()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // On a background thread, trims this app's external "al" files folder to a 10240
                // KB (10 MB) budget, oldest files first.
                trimOldFiles(new File(Environment.getExternalStorageDirectory(),
                        "Android/data/" + getPackageName() + "/files/al"), 10240);
            }
        }).start();
    }

    public boolean isTestModeEnabled()
    {
        return false;
    }

    @Override
    public boolean isThirdPartySdksDisabled()
    {
        return !PrivacyPrefs.isThirdPartySdksAllowed();
    }

    @Override
    public void onEvent(String event, boolean previousValue, boolean currentValue)
    {
        super.onEvent(event, previousValue, currentValue);
        Log.i("NetOptimizer", "onDebugPropertyChanged: " + event);
    }

    public void updateAnalyticsState()
    {
        // Runs as the analytics initialized listener and again after consent; StartupHelper runs
        // only when privacy and third-party SDKs are both accepted.
        final boolean allowed = PrivacyPrefs.isPrivacyAcceptedWithSdks();
        BgnAnalytics.setThirdPartyEnabled(this, allowed);
        if (allowed)
        {
            StartupHelper.prepare();
            StartupHelper.initialize(this);
        }
    }

    /**
     * Only the files directly inside the folder count; subfolders are neither measured nor
     * deleted. For example, with 12000 KB present and 10240 KB allowed, the excess is 1760 KB, so
     * the oldest files whose sizes add up to at least that much are deleted.
     */
    private void trimOldFiles(File file, long maxAllowedKb)
    {
        if (file == null || !file.exists())
        {
            return;
        }

        File[] arr = file.listFiles();

        if (arr == null)
        {
            return;
        }

        long totalSizeOfDirKb = totalSizeKb(arr);

        // Trimming starts when the total reaches the limit, not only when it goes past it.
        if (maxAllowedKb <= totalSizeOfDirKb)
        {
            int timesDeleted = 0;
            arr = sortByLastModified(arr);

            // Turns the excess in KB into the number of oldest files to remove.
            int amountOfFiles = countFilesWithinSize(arr, totalSizeOfDirKb - maxAllowedKb);

            for (final File fileToDelete : arr)
            {
                if (fileToDelete.isFile())
                {
                    try
                    {
                        // The result of delete is not checked, so timesDeleted counts attempts,
                        // not successes.
                        fileToDelete.delete();
                        timesDeleted++;
                    }
                    catch (Exception ignored)
                    {
                    }

                    if (timesDeleted >= amountOfFiles)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Deletes children before their folder. A missing file gives false, and once one deletion
     * fails, the && skips the remaining children and the folder itself.
     */
    public static boolean deleteRecursively(File file)
    {
        if (!file.exists())
        {
            return false;
        }

        boolean result = true;

        File[] arr;
        if (file.isDirectory() && (arr = file.listFiles()) != null)
        {
            for (final File child : arr)
            {
                result = result && deleteRecursively(child);
            }
        }

        return result && file.delete();
    }

    /**
     * Counts files from the front of the array until their total bytes reach maxSizeKb * 1024. For
     * example, with sizes of 1000 KB and 900 KB and a 1760 KB limit, the total is 1000 KB after
     * one file and 1900 KB after two, so the count is 2.
     */
    private int countFilesWithinSize(File[] arr, long maxSizeKb)
    {
        long sizeOfFiles = 0;
        int counter = 0;
        if (arr != null)
        {
            for (final File child : arr)
            {
                if (child.isFile())
                {
                    sizeOfFiles += child.length();
                    counter++;
                }

                // Checked even after a directory, so a limit of zero stops before any file is
                // counted.
                if (sizeOfFiles >= maxSizeKb * 1024)
                {
                    break;
                }
            }
        }

        return counter;
    }

    /**
     * Reorders the array in place, comparing only pairs that are both files, so older files move
     * toward the front; the same array is returned. The nested loops make this quadratic in the
     * number of entries.
     */
    private File[] sortByLastModified(File[] arr)
    {
        if (arr == null)
        {
            return null;
        }

        File temp;
        for (int i = 0; i < arr.length; i++)
        {
            for (int j = 0; j < i; j++)
            {
                if (arr[i].isFile() && arr[j].isFile() && (arr[i].lastModified() <= arr[j].lastModified()))
                {
                    temp = arr[i];
                    arr[i] = arr[j];
                    arr[j] = temp;
                }
            }
        }
        return arr;
    }

    /**
     * Integer division rounds down, so 2047 bytes count as 1 KB.
     */
    private long totalSizeKb(File[] arr)
    {
        long size = 0;

        if (arr != null)
        {
            for (final File child : arr)
            {
                if (child.isFile())
                {
                    size += child.length();
                }
            }
        }

        return size / 1024;
    }

    /**
     * Must run on the thread that is to count as the main thread, since it records the current
     * thread's id; onCreate calls it.
     */
    private void installCrashHandler()
    {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        mainThreadId = Thread.currentThread().getId();
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) ->
        {
            handleUncaughtException(thread, exception);
        });
    }

    // Swallows the known Play services "Results have already been set" crash on background threads.
    private void handleUncaughtException(Thread thread, Throwable exception)
    {
        if (exception != null && thread.getId() != mainThreadId && (exception.getStackTrace() != null && exception.getStackTrace().length > 0))
        {
            StackTraceElement[] traces = exception.getStackTrace();
            for (final StackTraceElement elem : traces)
            {
                if (elem.toString().contains("com.google.android.gms"))
                {
                    if (exception.getMessage() != null && exception.getMessage().contains("Results have already been set"))
                    {
                        return;
                    }
                }
            }
        }
        // Any other exception goes to the earlier handler; if there was none, it ends here.
        if (defaultExceptionHandler != null)
        {
            defaultExceptionHandler.uncaughtException(thread, exception);
        }
    }

    private void initSdks()
    {
        // Returns until initOnce has set the flag, so the calls from onLowMemory and onTrimMemory
        // do nothing before then.
        if (!initialized)
        {
            return;
        }
        BgnAnalytics.newInitBuilder(this, "NO", "NetOptimizer").setFlurryKey("YOUR_ANALYTICS_API_KEY")
                .setInitializedListener(this::updateAnalyticsState).setCrashlyticsEnabled(true).initialize();

        LicenseManager.init(this,
                "YOUR_LICENSE_PUBLIC_KEY").check(true, null);
        BgnAnalytics.setClipboardEnabled(true);
        // The "first_open" event is sent once per install: the stored flag blocks it on every
        // later run.
        if (!Prefs.getBoolean(this, "firstOpen", false))
        {
            BgnAnalytics.newEventForKey(this, "first_open").send();
            Prefs.putBoolean(this, "firstOpen", true);
        }
    }

    @Override
    public void onCreate()
    {
        // Both preference stores are set up first, because later steps in this method, through
        // initOnce and initSdks, read them.
        Prefs.init(this);
        PrivacyPrefs.init(this);
        super.onCreate();

        androidx.emoji2.text.EmojiCompat.init(this);

        // The native ad view maps each ad field to a layout view; the price and secondary price
        // both go to the same text view.
        ApplovinMaxAdLoaderBuilder.create(this,
                "YOUR_LICENSE_PUBLIC_KEY")
                .viewFactory(ApplovinNativeAdViewBuilder.create(R.layout.app_home_ads_layout).iconViewId(R.id.ad_icon_image_view)
                        .titleViewId(R.id.ad_title_text_view).bodyViewId(R.id.ad_body_text_view).callToActionViewId(R.id.ad_cta_button)
                        .advertiserViewId(R.id.ad_advertiser_text_view).mediaViewId(R.id.ad_media_content_view)
                        .optionsViewId(R.id.ad_options_view).ratingViewId(R.id.ad_stars_rating_bar).priceViewId(R.id.ad_price_text_view)
                        .secondaryPriceViewId(R.id.ad_price_text_view).backgroundViewId(R.id.ad_background_view).build())
                .adHandler(new AppLovinAdRequestHandler(this, this))
                .banner("YOUR_PRIMARY_AD_UNIT_ID").interstitial("YOUR_SECONDARY_AD_UNIT_ID")
                .nativeAd("YOUR_TERTIARY_AD_UNIT_ID").build();

        // Adds a debug panel button that opens the AppLovin mediation debugger.
        DebugPanelSettings.addPanelItem(new BGNButtonDebugItem(v -> openMediationDebugger(v)).setLabel("Open applovin debugger"));

        OverlayStateManager.registerLifecycle(this);
        AppUtils.setWebViewDataSuffix(this);
        ResumedActivityCounter.register(this);
        ServiceInitializer.init(this);

        // Removes the "anrlogs" and "jsontraces" folders off the main thread, ignoring any error.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    deleteRecursively(new File(getFilesDir(), "anrlogs"));
                    deleteRecursively(new File(getFilesDir(), "jsontraces"));
                }
                catch (Exception ignored)
                {
                }
            }
        }).start();

        StartupTasks.initialize(this);
        // Clears this stored flag on every process start.
        Prefs.putBoolean(this, "com.example.netoptimizer.RETURN_CONNECTED_ACTIVE", false);
        // The crash handler is installed before initOnce, so crashes during SDK setup already go
        // through it.
        installCrashHandler();
        initOnce();

        registerActivityLifecycleCallbacks(new ActivityLifecycleListener()
        {
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
                LifecycleDispatcher.onActivitySaveInstanceState(this, activity, outState);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                activitiesByKey.put(AppUtils.describeObject(activity), activity);
                // Records that a connection-change launch is waiting, which makes
                // isConnectionCheckSuppressed true until resetConnectionChangeFlag.
                if (activity.getIntent() != null && activity.getIntent().getBooleanExtra("isCalledFromConnectionChange", false))
                {
                    connectionChangeFlag = true;
                }
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                LifecycleDispatcher.onActivityResumed(this, activity);
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
                LifecycleDispatcher.onActivityPaused(this, activity);
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                startedActivityCount++;
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                // The floor keeps an unmatched stop from driving the count below zero.
                startedActivityCount = Math.max(0, startedActivityCount - 1);
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                activitiesByKey.remove(AppUtils.describeObject(activity));
            }
        });
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // If analytics is still not configured, setup is tried again here; initSdks itself returns
        // unless initOnce has run.
        if (!BgnAnalytics.isConfigured())
        {
            initSdks();
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Same retry as in onLowMemory.
        if (!BgnAnalytics.isConfigured())
        {
            initSdks();
        }
    }

    public void onTrackedActivity(Activity activity)
    {
    }

    public void finishAllActivities()
    {
        // The map is cleared at once, because finish only asks each activity to close and their
        // destroy callbacks arrive later.
        AdManager.destroy();
        AppUtils.forEachEntrySafe(activitiesByKey, NetOptimizer::finishActivity);
        activitiesByKey.clear();
    }

    /**
     * Runs its body only once per process. The flag is set before initSdks, which would otherwise
     * return early.
     */
    public void initOnce()
    {
        if (initialized)
        {
            return;
        }
        initialized = true;

        initSdks();

        RevenueCatPurchaseManager.INSTANCE.initialize(this, "YOUR_PURCHASES_API_KEY", "Premium");

        NetworkConfig.setFlag(true);

        // Remote-config reads answer defaults until this line has run.
        serviceManager = new RemoteConfigHandler(this);
        helperManager = new ConsentHandler(this);

        SplashAdManager.init(this);

        CrossPromotionLauncher.setProgressColor(Color.WHITE);
    }

    public ConsentHandler getHelper()
    {
        return helperManager;
    }

    public void onConsentCompleted()
    {
        updateAnalyticsState();
    }

    /**
     * While a connection-change launch waits for its scan, new connection changes raise no prompt.
     */
    public boolean isConnectionCheckSuppressed()
    {
        return connectionChangeFlag;
    }

    public void resetConnectionChangeFlag()
    {
        connectionChangeFlag = false;
    }

    /**
     * The ad permission is given here, as on accepting the privacy note, and the ad SDK starts;
     * not before the privacy terms are accepted (the setup wizard's agree).
     */
    public void initializeAds(Activity activity)
    {
        // Nothing loads when privacy is not accepted or when no AdHandler instance exists.
        if (isPrivacyAccepted())
        {
            AppUtils.ifNotNull(AdHandler.getInstance(), handler -> handler.loadAd(activity));
        }
    }

    public boolean isAdsInitialized()
    {
        return AdManager.isInitialized();
    }

    public boolean isAnyActivityStarted()
    {
        // True while at least one activity is between onStart and onStop.
        return startedActivityCount > 0;
    }

    public boolean isPremiumActive()
    {
        // Premium only when the remote value read as a long is exactly 1. For example, a value of
        // 2 gives false, and a missing value or a null before initOnce falls back to 0, which
        // gives false.
        return OptionalValue.of(getValue(ConfigKeys.premiumKey()))
                .map(FirebaseRemoteConfigValue::asLong).orElse(0L) == 1L;
    }

    /**
     * The Void argument is unused; the signature only matches the debug button's callback.
     */
    private void openMediationDebugger(Void v)
    {
        AppLovinSdk.getInstance(this).showMediationDebugger();
    }
}
