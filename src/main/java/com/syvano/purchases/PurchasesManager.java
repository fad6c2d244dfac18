package com.syvano.purchases;

import app.core.ActivityHolder;
import app.core.ItemSource;
import app.core.NavTarget;
import app.core.PremiumActivity2;
import app.core.PremiumStatus;
import app.core.PurchaseListener;
import app.core.SubscriptionState;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import billing.BillingLifecycleHost;
import app.base.ManagedScreen;
import contracts.PriceFormatter;
import app.base.PurchaseStateListener;
import app.base.SubscriptionStatus;

import client.BillingHelper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.analytics.AnalyticsManager;
import com.syvano.core.BaseApplication;
import com.syvano.core.LifecycleOwner;
import com.syvano.core.debugpanel.DebugPanelSettings;
import com.syvano.manifest.backupagent.BGNBackupAgent;

import dispatch.BillingDispatcher;
import dispatch.DefaultBillingDispatcher;

import app.support2.AppUtils;
import app.support2.BillingTask;
import app.support2.Logger;
import app.support2.DeviceUtils;
import app.support2.PerformanceTimer;
import app.support2.RateLimiter;

import app.prefs.NoOpSharedPreferences;

import ui.Toasts;

import format.SkuFormatter;

import tracking.ActivityTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static hub for billing state. It owns the single BillingHelper and follows activities and
 * fragments through lifecycle callbacks to know when billing is needed. It also keeps the current
 * SubscriptionStatus, stores premium flags in the default SharedPreferences and fans changes out
 * to registered listeners through the helper's dispatcher. Everything is static, so state lasts as
 * long as the process.
 */
public class PurchasesManager {
    private static Application application;
    private static BillingTask checkStateTask;
    private static BillingTask subscriptionCheckTask;
    private static BillingTask clientStartTask;

    private static BillingHelper billingManager;

    /**
     * Both are set from marker files by checkPurchaseFiles. ignorePurchases overrides every other
     * premium source in isPremiumActive and isRestorable. activePurchases forces premium on and
     * also short-circuits the two preference reads.
     */
    public static volatile boolean ignorePurchases = false;
    public static volatile boolean activePurchases = false;

    static boolean toastEnabled = true;

    private static SharedPreferences preferences;

    private static String subscriptionPrefKey;
    private static String freePremiumPrefKey;

    // Preference key bytes, decoded on first use
    private static final byte[] freePremiumKeyBytes = new byte[]{0x68, 0x61, 0x73, 0x5f, 0x73, 0x75, 0x62, 0x73, 0x63, 0x72, 0x69, 0x70, 0x74, 0x69, 0x6f, 0x6e};
    /**
     * Both keys are decoded once and cached. subscriptionKeyBytes backs setPremiumPreference and
     * isInGracePeriod; freePremiumKeyBytes backs setFreePremiumPreference and
     * isPremiumPreferenceSet.
     */
    private static final byte[] subscriptionKeyBytes = new byte[]{0x68, 0x61, 0x73, 0x5f, 0x69, 0x6e, 0x5f, 0x61, 0x70, 0x70, 0x5f, 0x70, 0x75, 0x72, 0x63, 0x68, 0x61, 0x73, 0x65};

    private static final Map<String, Long> eventTimestamps = new HashMap<>();
    private static final Map<String, Purchase> purchasesByToken = new LinkedHashMap<>();
    private static final Set<String> subscriptionEvents = new LinkedHashSet<>();
    private static final Set<String> pendingAccountHoldSkus = new HashSet<>();
    /**
     * Class names of started activities, and describeObject strings of tracked fragments, that
     * asked for a billing client. When a set empties and no listener remains, the cached billing
     * state is dropped.
     */
    private static final Set<String> activeActivityNames = new HashSet<>();
    private static final Set<String> activeFragmentNames = new HashSet<>();
    private static final Set<String> premiumSkus = new HashSet<>();
    private static final Set<String> syncSkus = Collections.synchronizedSet(new HashSet<>());
    /**
     * fragmentListeners holds listener fragments and activities, plus listeners added without
     * isListenAllChanges; activityListeners holds the listen-all ones. Each set is guarded by
     * synchronizing on the set itself.
     */
    private static final Set<PurchaseStateListener> fragmentListeners = new LinkedHashSet<>();
    private static final Set<PurchaseStateListener> activityListeners = new LinkedHashSet<>();
    private static final Set<ItemSource> acknowledgeListeners = new HashSet<>();
    private static final Set<WeakReference<View>> viewReferences = new HashSet<>();

    /**
     * Monitor for reading and checking billingManager.
     */
    private static final Object lock = new Object();

    /**
     * When set, a CANCELED status is treated as ended rather than still running.
     */
    private static final AtomicBoolean canceledFlag = new AtomicBoolean(false);
    private static final AtomicBoolean restoreFlag = new AtomicBoolean(false);
    private static final AtomicBoolean purchaseFlag = new AtomicBoolean(false);

    private static final int[] flagValues = {1, 2, 4, 16, 8};

    private static volatile SkuFormatter skuFormatterDefault = SkuFormatter.create();
    private static volatile SkuFormatter skuFormatterCompact = SkuFormatter.create();
    private static volatile SkuFormatter skuFormatterLong = SkuFormatter.create();
    private static volatile SkuFormatter skuFormatterShort = SkuFormatter.create();
    private static volatile SkuFormatter skuFormatterFallback = SkuFormatter.create();

    /**
     * Last snapshot sent by dispatchPurchasesUpdated; an equal new snapshot is dropped.
     * manageSubscriptionStatus sets it to null to force the next dispatch.
     */
    private static volatile SubscriptionSnapshot lastNotifiedState = null;

    static volatile String lastSkuPrice = "";
    static volatile String lastSkuId = "";

    private static volatile String versionName = "";
    private static volatile String cachedEventSummary = "";

    private static volatile boolean subscriptionChecked = false;
    private static volatile boolean billingChecked = false;

    private static volatile boolean suppressSync = false;
    private static volatile boolean suppressDispatch = false;
    private static volatile boolean suppressRestore = false;

    static volatile boolean buyInProgress = false;
    private static volatile boolean pendingPurchase = false;
    /**
     * When true, durations resolve to years, months or weeks and use plural strings. When false
     * only whole months count, and getLocalizedPrice divides the price by the unit count.
     */
    private static volatile boolean yearlyUnits = true;

    private static volatile boolean pendingSync = false;
    private static volatile boolean pendingDispatch = false;
    private static volatile boolean pendingRestore = false;
    private static volatile boolean startupComplete = false;
    private static boolean graceNotified = false;
    private static boolean accountHoldNotified = false;
    private static boolean pausedNotified = false;
    private static boolean expiredNotified = false;

    private static volatile long lastBillingCheck = 0L;
    private static volatile long lastSubscriptionCheck = 0L;
    private static volatile long lastStateCheck = 0L;
    private static volatile long lastRetryTime = 0L;
    private static volatile long lastVerifyTime = 0L;

    private static volatile int retryCount = 0;

    private static volatile boolean pendingVerify = false;
    private static volatile boolean pendingStart = false;
    private static volatile boolean pendingRefresh = false;

    /**
     * currentStatus is what the status queries read; lastStatus is what manageSubscriptionStatus
     * compares against. They can differ: a cancelled subscription with canceledFlag set reads as
     * NO_SUBSCRIPTIONS while lastStatus stays CANCELED, and unknown states record lastStatus as
     * UNKNOWN.
     */
    private static SubscriptionStatus currentStatus = SubscriptionState.unknownForSubscriber();
    private static SubscriptionStatus lastStatus = SubscriptionState.UNKNOWN;

    private static NavTarget navTarget = NavTarget.DRAWER;
    private static ScheduledFuture<?> scheduledCheck = null;
    private static final AtomicInteger pendingOperations = new AtomicInteger(0);
    private static final AtomicBoolean operationRunning = new AtomicBoolean(false);
    private static final List<Purchase> pendingPurchases = new ArrayList<>();

    /**
     * Both round to at most two decimals. The US copy rounds values that Double.valueOf must parse
     * back, which needs a '.' separator; the local copy formats text shown to the user.
     */
    private static final DecimalFormat localDecimalFormat;
    private static final DecimalFormat usDecimalFormat;

    /**
     * Registered recursively on each AppCompatActivity's support fragment manager. It mirrors the
     * activity callbacks for fragments: billing setup, tracked fragment names, the ActivityHolder
     * screen stack and the listener set.
     */
    private static final FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        // Both casts assume the fragment implements PurchaseStateListener; callers check that
        // first.
        private static void addToSet(Fragment fragment, Set set) {
            set.add((PurchaseStateListener) fragment);
        }

        private static void removeFromSet(Fragment fragment, Set set) {
            set.remove((PurchaseStateListener) fragment);
        }

        // Drops the fragment from the listener set and the screen stack. When it was the last
        // tracked billing screen and no listener remains, a refresh is posted to the front of the
        // queue and the check flags and helper cache are reset at once.
        private void checkFragmentEnd(Fragment fragment) {
            if (fragment instanceof PurchaseStateListener)
                runOnListeners(fragmentListeners, set -> removeFromSet(fragment, set));
            if (fragment instanceof ManagedScreen) ActivityHolder.remove((ManagedScreen) fragment);
            if (shouldInitializeBilling(fragment) && activeFragmentNames.size() == 0 && !hasActiveListeners()) {
                dispatchPurchasesFetch();
                resetCheckVariables();
                resetBillingCache();
            }
        }

        private void setApplicationFromContext(Fragment fragment) {
            if (fragment.getContext() != null && fragment.getContext().getApplicationContext() instanceof Application) {
                PurchasesManager.startClientSetup((Application) fragment.getContext().getApplicationContext());
            }
        }

        // A listener fragment also forces a verify check, so state is fresh when it appears.
        @Override
        public void c(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            super.c(fm, f, savedInstanceState);
            if (shouldInitializeBilling(f))
                setApplicationFromContext(f);
            setApplicationFromFragment(f);

            if (f instanceof PurchaseStateListener) PurchasesManager.ensureVerifyCheck();
        }

        @Override
        public void d(FragmentManager fm, Fragment f) {
            super.d(fm, f);
            // Several lifecycle ends call checkFragmentEnd for the same fragment; removing a
            // fragment already gone from the listener set has no effect.
            checkFragmentEnd(f);
        }

        @Override
        public void e(FragmentManager fm, Fragment f) {
            super.e(fm, f);
            checkFragmentEnd(f);
        }

        @Override
        public void f(FragmentManager fm, Fragment f) {
            super.f(fm, f);
            setApplicationFromFragment(f);
        }

        @Override
        public void i(FragmentManager fm, Fragment f) {
            super.i(fm, f);
            if (shouldInitializeBilling(f))
                setApplicationFromContext(f);
        }

        @Override
        public void k(FragmentManager fm, Fragment f) {
            super.k(fm, f);
            if (shouldInitializeBilling(f)) {
                // The same describeObject string must be produced again later for the removal to
                // match.
                activeFragmentNames.add(AppUtils.describeObject(f));
                setApplicationFromContext(f);
            }
            if (f instanceof ManagedScreen) ActivityHolder.push((ManagedScreen) f);
            if (f instanceof PurchaseStateListener) {
                runOnListeners(fragmentListeners, set -> addToSet(f, set));
                PurchasesManager.dispatchPurchasesReady();
            }
        }

        @Override
        public void l(FragmentManager fm, Fragment f) {
            super.l(fm, f);
            // During a configuration change the name is kept, so recreating the activity does not
            // look like the last billing screen leaving.
            boolean dueToConfigurationChange = f.getActivity() != null && f.getActivity().isChangingConfigurations();
            if (!dueToConfigurationChange && shouldInitializeBilling(f))
                activeFragmentNames.remove(AppUtils.describeObject(f));
            setApplicationFromFragment(f);
        }

        @Override
        public void n(FragmentManager fm, Fragment f) {
            super.n(fm, f);
            checkFragmentEnd(f);
        }
    };
    private static final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        private static void removeActivity(Activity activity, Set set) {
            set.remove(activity);
        }

        private static void addActivity(Activity activity, Set set) {
            set.add((PurchaseStateListener) activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (shouldInitializeBilling(activity)) PurchasesManager.startClientSetup(activity.getApplication());
            if (activity instanceof AppCompatActivity) {
                FragmentActivity fragmentActivity = (AppCompatActivity) activity;
                // Unregistering first keeps repeated creations from registering the callbacks
                // twice; true extends them to nested child fragment managers.
                fragmentActivity.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
                fragmentActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true);
            }
            PurchasesManager.setApplicationIfMissing(activity.getApplication());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (shouldInitializeBilling(activity)) {
                // Keyed by class name, so two live instances of one activity class share a single
                // entry and stopping either removes it.
                activeActivityNames.add(activity.getClass().getName());
                PurchasesManager.startClientSetup(activity.getApplication());
            }
            if (activity instanceof ManagedScreen) ActivityHolder.push((ManagedScreen) activity);
            if (activity instanceof PurchaseStateListener) {
                // Activities are added to fragmentListeners, the same set as fragments.
                runOnListeners(fragmentListeners, set -> addActivity(activity, set));
                PurchasesManager.dispatchPurchasesReady();

                PurchasesManager.runStartedChecks();
            }
            PurchasesManager.setApplicationIfMissing(activity.getApplication());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (shouldInitializeBilling(activity)) PurchasesManager.startClientSetup(activity.getApplication());
            PurchasesManager.setApplicationIfMissing(activity.getApplication());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            PurchasesManager.setApplicationIfMissing(activity.getApplication());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!activity.isChangingConfigurations() && shouldInitializeBilling(activity))
                activeActivityNames.remove(activity.getClass().getName());
            PurchasesManager.setApplicationIfMissing(activity.getApplication());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity instanceof PurchaseStateListener)
                AppUtils.runSynchronized(fragmentListeners, set -> removeActivity(activity, set));
            if (activity instanceof AppCompatActivity)
                ((AppCompatActivity) activity).getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
            if (!activity.isChangingConfigurations() && shouldInitializeBilling(activity))
                activeActivityNames.remove(activity.getClass().getName());
            // Same teardown as checkFragmentEnd, here for the last billing activity.
            if (shouldInitializeBilling(activity) && activeActivityNames.size() == 0 && !hasActiveListeners()) {
                dispatchPurchasesFetch();
                resetCheckVariables();
                resetBillingCache();
            }
        }
    };

    static {
        // The casts rely on NumberFormat.getInstance returning a DecimalFormat for these locales.
        NumberFormat localFormat = NumberFormat.getInstance(Locale.getDefault());
        NumberFormat usFormat = NumberFormat.getInstance(Locale.US);
        localDecimalFormat = (DecimalFormat) localFormat;
        localDecimalFormat.applyPattern("#.##");
        usDecimalFormat = (DecimalFormat) usFormat;
        usDecimalFormat.applyPattern("#.##");
    }

    /**
     * Reads two marker files from the app's files directory. "ignorepurchases" turns premium off;
     * "activatepurchasesforbgnapps" turns it on, but only on debuggable builds. If both exist,
     * ignore wins. Called only from a non-forced initialize, so later file changes need a restart.
     */
    private static void checkPurchaseFiles(Context c) {
        File filesDir = c.getFilesDir();
        if (filesDir != null) {
            ignorePurchases = new File(filesDir, "ignorepurchases").exists();
            activePurchases = AppUtils.isDebuggable() && new File(filesDir, "activatepurchasesforbgnapps").exists();
            if (ignorePurchases) {
                activePurchases = false;
                Logger.logVerbose("BGNPurchasesManager", "Found ignore purchases file, disabling active purchases.");
                showToastIfEnabled(c, "Ignore purchases file detected, premium features are disabled");
            } else if (activePurchases) {
                Logger.logVerbose("BGNPurchasesManager", "Found purchases file, force enabling premium features.");
                showToastIfEnabled(c, "Purchases file detected, premium features are force enabled.");
            } else {
                Logger.logVerbose("BGNPurchasesManager", "Ignore purchases file not found.");
            }
        }
    }

    /**
     * The handlers below share one pattern. A preference is written and dispatchPurchasesUpdated
     * is sent only when alwaysDispatch is set or the stored flag does not already hold the target
     * value. dispatchUpdatedPurchases is always sent.
     */
    static void handleInAppPurchase(boolean alwaysDispatch) {
        if (alwaysDispatch || !isInGracePeriod()) {
            PurchasesManager.setPremiumPreference(true);
            PurchasesManager.dispatchPurchasesUpdated(false, true);
        }
        PurchasesManager.dispatchUpdatedPurchases(false, true);
    }

    static void handleFreePremium() {
        if (!isPremiumPreferenceSet()) {
            PurchasesManager.setFreePremiumPreference(true);
            PurchasesManager.dispatchPurchasesUpdated(false, true);
        }
        PurchasesManager.dispatchUpdatedPurchases(false, true);
    }

    static void handleSubscribed(boolean alwaysDispatch) {
        if (alwaysDispatch || !isPremiumPreferenceSet()) {
            PurchasesManager.setFreePremiumPreference(true);
            PurchasesManager.dispatchPurchasesUpdated(false, true);
        }
        PurchasesManager.dispatchUpdatedPurchases(false, true);
    }

    static void resetPremiumPreferences(boolean alwaysDispatch) {
        if (alwaysDispatch || isInGracePeriod()) {
            PurchasesManager.setPremiumPreference(false);
            PurchasesManager.dispatchPurchasesUpdated(false, PurchasesManager.isPremiumPreferenceSet());
        }
        PurchasesManager.dispatchUpdatedPurchases(false, PurchasesManager.isPremiumPreferenceSet());
    }

    static void applyPremiumState(boolean alwaysDispatch) {
        if (alwaysDispatch || isPremiumPreferenceSet()) {
            PurchasesManager.setFreePremiumPreference(false);
            PurchasesManager.dispatchPurchasesUpdated(false, isInGracePeriod());
        }
        PurchasesManager.dispatchUpdatedPurchases(false, isInGracePeriod());
    }

    static void clearPremiumState() {
        if (isPremiumPreferenceSet()) {
            PurchasesManager.setFreePremiumPreference(false);
            PurchasesManager.dispatchPurchasesUpdated(false, isInGracePeriod());
        }
        PurchasesManager.dispatchUpdatedPurchases(false, isInGracePeriod());
    }

    /**
     * Never deduplicated; forced and dispatchValue only appear in the debug log. Notifies
     * activityListeners once any visible verify dialog has closed.
     */
    static void dispatchUpdatedPurchases(boolean forced, boolean dispatchValue) {
        if (!isInitialized()) {
            return;
        }

        if (ignorePurchases) {
            Logger.logWarning("BGNPurchasesManager", "Skipping dispatching updated purchases, ignore purchases file exists. Kill the app and restart again to listen for actual changes.");
            return;
        }

        if (AppUtils.isDebuggable()) {
            Logger.logDebug("BGNPurchasesManager", "Dispatching always purchases updated with value: " + dispatchValue, AppUtils.isDebuggable() ? new Throwable() : null);
        }

        getEventHandler().post(PurchasesManager::notifyPurchasesUpdatedDelayed);
    }

    /**
     * Deduplicated through SubscriptionSnapshot; notifies fragmentListeners. Has no effect before
     * the helper is initialized or while ignorePurchases is set.
     */
    static void dispatchPurchasesUpdated(boolean forced, boolean dispatchValue) {
        if (!isInitialized()) {
            return;
        }

        if (ignorePurchases) {
            Logger.logWarning("BGNPurchasesManager", "Skipping dispatching updated purchases, ignore purchases file exists. Kill the app and restart again to listen for actual changes.");
            return;
        }

        // The snapshot also reads the grace, account hold, paused and premium-UI states, so the
        // same arguments still count as a change when those move.
        SubscriptionSnapshot newSnapshot = SubscriptionSnapshot.of(forced, dispatchValue);

        if (AppUtils.safeEquals(lastNotifiedState, newSnapshot)) {
            // Nothing changed. Skip.
            return;
        }

        lastNotifiedState = newSnapshot;

        if (AppUtils.isDebuggable()) {
            Logger.logInfo("BGNPurchasesManager", "Dispatching purchases updated with value: " + dispatchValue);
        }

        getEventHandler().post(PurchasesManager::notifyPurchasesUpdatedAfterDialog);
    }

    /**
     * Only fragmentListeners count here; listen-all listeners in activityListeners do not keep
     * billing alive.
     */
    static boolean hasActiveListeners() {
        boolean hasListeners;
        synchronized (fragmentListeners) {
            hasListeners = fragmentListeners.size() > 0;
        }
        if (hasListeners) {
            return true;
        }
        return ActivityTracker.getInstance().hasActiveScreens();
    }

    /**
     * A null listener, a detached host, or a finishing or destroyed activity are all invalid.
     */
    static boolean isActivityValid(PurchaseListener listener) {
        return listener != null && listener.isActivityValid() && !listener.asActivity().isDestroyed() && !listener.asActivity().isFinishing() && !listener.asActivity().getSupportFragmentManager().M0();
    }

    /**
     * Clears the three notified flags, so the next account hold, grace or paused status notifies
     * screens again.
     */
    static void resetFlags() {
        setFragmentFlag(false);
        setActivityFlag(false);
        setFragmentSubscriptionFlag(false);
    }

    /**
     * ignorePurchases beats everything. Otherwise any one source grants premium, including a
     * pending purchase, grace period or account hold.
     */
    public static boolean isPremiumActive() {
        return !ignorePurchases && (activePurchases || isPurchasePending() || isPremiumPreferenceSet() || isInGracePeriod() || isAccountHold());
    }

    public static boolean isVerifyDialogShowing() {
        return AppUtils.mapNonNullOr(ActivityHolder.getForegroundActivity(500L), Boolean.FALSE, PurchasesManager::isVerifyDialogVisible);
    }

    private static boolean shouldInitializeBilling(Object obj) {
        return obj instanceof BillingLifecycleHost && ((BillingLifecycleHost) obj).shouldInitializeBillingClient();
    }

    private static String getSubscriptionPrefKey() {
        if (subscriptionPrefKey == null) subscriptionPrefKey = AppUtils.bytesToString(subscriptionKeyBytes);
        return subscriptionPrefKey;
    }

    private static String getFreePremiumPrefKey() {
        if (freePremiumPrefKey == null)
            freePremiumPrefKey = AppUtils.bytesToString(freePremiumKeyBytes);
        return freePremiumPrefKey;
    }

    /**
     * Called by every status query; see ensureSubscriptionStatus for why it is rate-limited.
     */
    private static void ensureStatus() {
        ensureSubscriptionStatus(false);
    }

    /**
     * Also clears ignorePurchases, so the marker-file override stays off until the next non-forced
     * initialize reads the files again.
     */
    public static void resetCheckVariables() {
        ignorePurchases = false;
        subscriptionChecked = false;
        billingChecked = false;
        checkStateTask = null;
        lastStatus = SubscriptionState.UNKNOWN;
        Logger.logVerbose("BGNPurchasesManager", "Check variables have been reset.");
    }

    static void resetBillingCache() {
        runWithBillingManager(PurchasesManager::clearCache);
    }

    private static void clearCache(BillingHelper helper) {
        helper.clearCache();
    }

    public static SkuDetails getSkuDetails(String sku) {
        return runWithBillingManagerResult(helper -> getSkuDetailsByName(sku, helper));
    }

    public static boolean isSkuOwned() {
        if (!isInitialized()) return false;
        return premiumSkus.contains(AnalyticsManager.getStoredAdvertisingId(null));
    }

    public static boolean isTrialAvailable() {
        return AppUtils.mapIfInstanceOr(getApplication(), PremiumStatus.class, Boolean.FALSE, PremiumStatus::isTrialActive);
    }

    /**
     * Any unit other than D, W or Y, including M, counts as 30 days. Before initialization it
     * returns 0, making every period 0 days.
     */
    private static int getDaysPerUnit(char c) {
        if (!isInitialized()) return 0;
        switch (c) {
            case 'D':
                return 1;
            case 'W':
                return 7;
            case 'Y':
                return 365;
        }

        return 30;
    }

    /**
     * Example in a US locale: (4.99, "USD") gives "USD 4.99"; a locale with a decimal comma gives
     * "USD 4,99". Returns empty before initialization.
     */
    public static String formatPrice(double price, String currency) {
        if (!isInitialized()) return "";
        return currency + " " + localDecimalFormat.format(price);
    }

    /**
     * The first non-null context fixes the cached instance. A null context with nothing cached
     * gets a fresh NoOpSharedPreferences, which is not cached.
     */
    public static SharedPreferences getPreferences(Context context) {
        if (preferences != null) return preferences;
        if (context == null) return new NoOpSharedPreferences();
        return preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Index 4 is the index buyWithNoSubscription uses; 1 and 8 below match buyWithOneTime and
     * buyWithSubscription.
     */
    public static String getSubscriptionLabel() {
        return withBillingHelper(helper -> getSkuField(4, helper), "");
    }

    public static String getPurchaseLabel() {
        return withBillingHelper(helper -> getSkuField(1, helper), "");
    }

    public static String getCurrencyLabel() {
        return withBillingHelper(helper -> getSkuField(8, helper), "");
    }

    /**
     * BaseApplication's instance takes precedence; the stored field is only a fallback.
     */
    public static synchronized Application getApplication() {
        if (BaseApplication.getInstance() != null) {
            return BaseApplication.getInstance();
        }

        return application;
    }

    /**
     * Only the first application is kept; later calls change nothing once one is known.
     */
    public static synchronized void setApplicationIfMissing(Application app) {
        if (PurchasesManager.getApplication() == null) {
            PurchasesManager.application = app;
        }
    }

    public static synchronized void setApplicationFromFragment(Fragment f) {
        if (PurchasesManager.getApplication() == null && f != null && f.getContext() != null && f.getContext().getApplicationContext() instanceof Application) {
            PurchasesManager.application = (Application) f.getContext().getApplicationContext();
        }
    }

    /**
     * Missing details or an empty d() fall back to R.string.g with no arguments. The listed ids
     * take trialDays as a format argument. Example: "P3M" gives 90 days and 3 units, so R.string.h
     * or R.string.d with 3.
     */
    public static String getPriceTextWithDuration(Context c, SkuDetails skuDetails, boolean showMonthly) {

        if (!isInitialized()) return "";

        if (skuDetails == null || TextUtils.isEmpty(skuDetails.getSubscriptionPeriod())) {
            return c.getString(R.string.g);
        }

        String subscriptionPeriod = skuDetails.getSubscriptionPeriod();

        int trialDays = getTrialDays(subscriptionPeriod);
        int totalDays = getDurationDays(subscriptionPeriod);
        int getSubscriptionPeriod = getDurationStringRes(totalDays, showMonthly);

        if (getSubscriptionPeriod == R.string.d || getSubscriptionPeriod == R.string.h
                || getSubscriptionPeriod == R.string.b || getSubscriptionPeriod == R.string.f
                || getSubscriptionPeriod == R.string.l || getSubscriptionPeriod == R.string.i
                || getSubscriptionPeriod == R.string.n || getSubscriptionPeriod == R.string.k) {
            return c.getString(getSubscriptionPeriod, trialDays);
        }

        return c.getString(getSubscriptionPeriod);
    }

    public static String getPriceText(Context context, SkuDetails details) {
        return getPriceTextWithDuration(context, details, true);
    }

    public static String getPriceLabelForSku(Context context, SkuDetails details) {
        return getFormattedPrice(context, details, false);
    }

    public static String getFormattedPrice(Context c, SkuDetails skuDetails, boolean getUpperCase) {
        if (!isInitialized()) return "";

        String formattedPrice;

        if (skuDetails == null || TextUtils.isEmpty(skuDetails.getSubscriptionPeriod())) {
            // The fallback passes a fixed literal as the price argument of R.string.w0.
            formattedPrice = c.getString(R.string.w0, "\u20ba56.99");
        } else {
            formattedPrice = getPriceString(c, skuDetails.getPriceCurrencyCode(), skuDetails.getSubscriptionPeriod(), skuDetails.getPriceAmountMicros());
        }

        if (getUpperCase) formattedPrice = formattedPrice.toUpperCase();

        return formattedPrice;
    }

    public static String getPriceString(Context c, String currency, String subscriptionPeriod, double priceMicrosUnit) {
        return getLocalizedPrice(c, currency, subscriptionPeriod, priceMicrosUnit, false);
    }

    /**
     * Divides by one million and rounds to two decimals. Whole amounts are lowered by one cent:
     * 5000000 gives 5.0, shown as 4.99, while 4990000 stays 4.99. info must not be null.
     */
    public static String getPriceForSku(SkuDetails info) {
        double unitPrice = info.getPriceAmountMicros() / 1e6;
        double roundForm = Double.valueOf(usDecimalFormat.format(unitPrice));

        if (roundForm == (int) roundForm) {
            roundForm = roundForm - 0.01;
        }

        return PurchasesManager.formatPrice(roundForm, info.getPriceCurrencyCode());
    }

    /**
     * With yearlyUnits false, 29990000 over "P3M" gives 29.99 / 3 = 9.9967. That rounds to 10, a
     * whole amount, so 9.99 is shown. With yearlyUnits true the full amount is shown. unitOnly
     * returns just the formatted amount, without a duration string.
     */
    public static String getLocalizedPrice(Context c, String currency, String subscriptionPeriod, double priceMicrosUnit, boolean unitOnly) {
        int totalDays = PurchasesManager.getDurationDays(subscriptionPeriod);
        int trialDays = PurchasesManager.getTrialDays(subscriptionPeriod);

        double unitPrice = PurchasesManager.getTrialDays(subscriptionPeriod);
        if (PurchasesManager.yearlyUnits)
            unitPrice = priceMicrosUnit / 1e6;
        else
            unitPrice = priceMicrosUnit / (unitPrice * 1e6);

        double roundForm = Double.valueOf(PurchasesManager.usDecimalFormat.format(unitPrice));

        if (roundForm == (int) roundForm) {
            roundForm = roundForm - 0.01;
        }

        if (!unitOnly) {
            int getSubscriptionPeriod = PurchasesManager.getTrialDuration(totalDays);

            // Trial-message ids take the unit count as a second argument after the price.
            if (PurchasesManager.isFreeTrialMessage(getSubscriptionPeriod)) {
                return c.getString(getSubscriptionPeriod, PurchasesManager.formatPrice(roundForm, currency), trialDays);
            } else {
                return c.getString(getSubscriptionPeriod, PurchasesManager.formatPrice(roundForm, currency));
            }
        } else {
            return PurchasesManager.formatPrice(roundForm, currency);
        }
    }

    private static boolean isFreeTrialMessage(int messageRes) {
        return messageRes == R.string.v0 || messageRes == R.string.x0 || messageRes == R.string.z0 || messageRes == R.string.n;
    }

    /**
     * Trims first; null, empty and the literal "null" are ignored. The set keeps first-insertion
     * order and drops duplicates, which fixes the order of getEventSummary.
     */
    public static void addSubscriptionEvent(String event) {
        if (event != null)
            event = event.trim();

        if (!TextUtils.isEmpty(event)) {
            if (event.equals("null")) {
                if (AppUtils.isDebuggable())
                    Logger.logErrorWithThrowable("BGNPurchasesManager", "Not adding \"null\" event.", new Throwable());
            } else {
                subscriptionEvents.add(event);
                if (AppUtils.isDebuggable())
                    Logger.logVerbose("BGNPurchasesManager", "Subscription tracking event after append of " + event + ": " + getEventSummary());
            }
        }
    }

    public static void removeSubscriptionEvent(String event) {
        if (!TextUtils.isEmpty(event)) {
            subscriptionEvents.remove(event);
            if (AppUtils.isDebuggable())
                Logger.logVerbose("BGNPurchasesManager", "Subscription tracking event after remove of " + event + ": " + getEventSummary());
        }
    }

    public static void clearSubscriptionEvents() {
        subscriptionEvents.clear();
        cachedEventSummary = "";
    }

    /**
     * Joins events with "_": adding "a" then "b" gives "a_b". The cached summary is used only in
     * debug builds and only when non-empty.
     */
    public static String getEventSummary() {
        if (AnalyticsManager.isDebugBuild() && !TextUtils.isEmpty(cachedEventSummary)) {
            return cachedEventSummary;
        }

        return TextUtils.join("_", subscriptionEvents);
    }

    /**
     * Returns a unit count, not days: "P1Y" gives 1, "P6M" gives 6 and "P2W" gives 2. Returns 1
     * before initialization.
     */
    public static int getTrialDays(String subscriptionPeriod) {
        if (!isInitialized()) return 1;
        return getTrialDaysForUnit(getDurationDays(subscriptionPeriod));
    }

    /**
     * The year check divides by 360, so any total from 360 up counts as at least one year. Units
     * are tried in the order year, month, week, then raw days.
     */
    private static int getTrialDaysForUnit(int days) {
        if (!isInitialized()) return 1;
        int monthCount = days / 30;
        int yearCount = yearlyUnits ? days / 360 : 0;
        int weekCount = yearlyUnits ? days / 7 : 0;

        if (yearCount > 0) return yearCount;
        if (monthCount > 0) return monthCount;
        if (weekCount > 0) return weekCount;
        return days;
    }

    /**
     * Picks a singular or plural string id for the largest whole unit. "P1Y" (365) gives A0, "P6M"
     * (180) gives x0, "P1W" (7) gives y0 and "P3D" gives v0. Returns -1 before initialization and
     * w0 for zero days.
     */
    private static int getTrialDuration(int days) {
        if (!isInitialized()) return -1;
        int monthCount = days / 30;
        int yearCount = yearlyUnits ? days / 360 : 0;
        int weekCount = yearlyUnits ? days / 7 : 0;

        if (yearCount >= 1)
            return yearCount != 1 && yearlyUnits ? R.string.B0 : R.string.A0;
        if (monthCount >= 1)
            return monthCount != 1 && yearlyUnits ? R.string.x0 : R.string.w0;
        if (weekCount >= 1)
            return weekCount != 1 && yearlyUnits ? R.string.z0 : R.string.y0;

        if (days > 0)
            return (days != 1 && yearlyUnits) ? R.string.v0 : R.string.u0;

        return R.string.w0;
    }

    /**
     * Years also start at 360 days; showMonthly picks between two string families.
     */
    private static int getDurationStringRes(int totalDays, boolean showMonthly) {
        if (!isInitialized()) return -1;
        int monthCount = totalDays / 30;
        int yearCount = totalDays / 360;

        if (yearCount >= 1) {
            return showMonthly ? R.string.j : R.string.m;
        }

        if (monthCount >= 1) {
            if (monthCount == 1) {
                return showMonthly ? R.string.g : R.string.c;
            } else {
                return showMonthly ? R.string.h : R.string.d;
            }
        }

        if (totalDays >= 1) {
            if (monthCount == 1) {
                return showMonthly ? R.string.e : R.string.a;
            } else {
                return showMonthly ? R.string.f : R.string.b;
            }
        }

        return showMonthly ? R.string.g : R.string.c;
    }

    /**
     * Reads digit and unit pairs, so each count must be a single digit. "P1M" gives 30, "P1W"
     * gives 7 and "P1Y6M" gives 365 + 180 = 545. Input not starting with 'P' gives 1. Once
     * initialized, a null period throws NullPointerException.
     */
    public static int getDurationDays(String period) {
        if (!isInitialized()) return 1;
        int length = period.length();
        int i = 1;
        int result = 0;

        // ISO 8601 period such as "P1M": digit and unit pairs after the leading 'P'
        if (period.length() > 1 && period.charAt(0) == 'P') {
            while (i + 1 < length) {
                int number = Character.getNumericValue(period.charAt(i));
                result += number * getDaysPerUnit(period.charAt(i + 1));
                i += 2;
            }
        } else {
            result = i;
        }

        return result;
    }

    /**
     * Each query first runs ensureStatus, which may post a reconciliation task, then reads
     * currentStatus as it is now.
     */
    public static boolean isAccountHold() {
        ensureStatus();
        return currentStatus == SubscriptionState.ACCOUNT_HOLD;
    }

    public static boolean isPaused() {
        ensureStatus();
        return currentStatus == SubscriptionState.PAUSED;
    }

    public static boolean isGracePeriod() {
        ensureStatus();
        return currentStatus == SubscriptionState.GRACE_PERIOD;
    }

    /**
     * A CANCELED status stays "not expired" until canceledFlag is set; any other status follows
     * isActive.
     */
    public static boolean isCanceledNotExpired() {
        ensureStatus();
        if (currentStatus == SubscriptionState.CANCELED) {
            return !canceledFlag.get();
        }
        return currentStatus.isActive();
    }

    /**
     * Like isCanceledNotExpired, but preference-flagged states also count.
     */
    public static boolean isPurchasePending() {
        ensureStatus();
        if (currentStatus == SubscriptionState.CANCELED) {
            return !canceledFlag.get();
        }
        return currentStatus.isCancellable() || currentStatus.isActive();
    }

    public static boolean hasFreeTrial() {
        return withBillingHelper(helper -> isFreeTrialActive(helper), Boolean.FALSE);
    }

    public static boolean isTrialEligible() {
        return withBillingHelper(helper -> isSubscriptionActive(helper), Boolean.FALSE);
    }

    public static boolean isInitialized() {
        return withBillingHelper(helper -> isConnectedState(helper), Boolean.FALSE);
    }

    public static boolean isClientReady() {
        return withBillingHelper(helper -> isSubscriptionValid(helper), Boolean.FALSE);
    }

    public static boolean isFreePremiumAllowed() {
        return true;
    }

    /**
     * Reads the key written by setFreePremiumPreference. Returns false before initialization;
     * activePurchases makes it true without reading.
     */
    public static boolean isPremiumPreferenceSet() {
        if (!isInitialized()) return false;
        return activePurchases || isPreferencesReady() && preferences.getBoolean(getFreePremiumPrefKey(), false);
    }

    /**
     * Requires an initialized helper and preferences already cached by getPreferences. Until then,
     * flag reads return false and writes are skipped.
     */
    private static boolean isPreferencesReady() {
        if (isInitialized()) {
            SharedPreferences preferences = PurchasesManager.preferences;
            if (preferences != null && preferences.edit() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keep the write before manageSubscriptionStatus. The nested handleInAppPurchase skips writing
     * and re-entering here only because isInGracePeriod already reads the new value. Enabling also
     * clears the account-hold SKUs.
     */
    static void setPremiumPreference(boolean isEnabled) {
        if (!isInitialized()) return;
        if (isPreferencesReady()) {
            preferences.edit().putBoolean(getSubscriptionPrefKey(), isEnabled).apply();
        }

        if (isEnabled) {
            pendingAccountHoldSkus.clear();
            manageSubscriptionStatus(SubscriptionState.IN_APP_PURCHASE);
        }
    }

    public static boolean isInGracePeriod() {
        if (!isInitialized()) return false;
        return activePurchases || isPreferencesReady() && preferences.getBoolean(getSubscriptionPrefKey(), false);
    }

    static void setFreePremiumPreference(boolean isEnabled) {
        if (!isInitialized()) return;
        if (isPreferencesReady()) {
            preferences.edit().putBoolean(getFreePremiumPrefKey(), isEnabled).apply();
        }
    }

    /**
     * Forces initialize with the helper already set; does nothing if none is set.
     */
    public static void startFreePremiumCheck(Application application) {
        runWithBillingManager(helper -> reinitialize(helper));
    }

    private static void reinitialize(BillingHelper helper) {
        initialize(true, helper);
    }

    /**
     * Any error while checking counts as the file being present.
     */
    static boolean hasPreventSubprocessFile(Context c) {
        try {
            File tempFile = new File(c.getFilesDir(), "workmanagerpreventsubprocess.txt");
            return tempFile.exists();
        } catch (Throwable throwable) {
            return true;
        }
    }

    /**
     * At most one start task is pending at a time. The task looks up the helper when it runs, so
     * it does nothing if none is set by then.
     */
    static void startClientSetup(Application app) {
        getPreferences(app);

        if (!getEventHandler().isScheduled(clientStartTask) && !getEventHandler().isQueued(clientStartTask)) {
            clientStartTask = new BillingTask(7) {
                private static void startClient(BillingHelper helper) {
                    helper.startConnection();
                }

                @Override
                public void execute() {
                    PurchasesManager.runWithBillingManager(helper -> startClient(helper));
                }
            };

            getEventHandler().submit(false, clientStartTask);
        }
    }

    public static void buyWithSubscription(PurchaseListener listener) {
        openBuyScreen(listener, 8);
    }

    public static void buyWithNoSubscription(PurchaseListener listener) {
        openBuyScreen(listener, 4);
    }

    public static void buyWithOneTime(PurchaseListener listener) {
        openBuyScreen(listener, 1);
    }

    /**
     * When details are missing and the helper is not initialized, the request is dropped, at most
     * triggering a free-premium check. Otherwise the task is queued even without details, and
     * SkuPurchaseTask reads them again when it runs.
     */
    private static void openBuyScreen(PurchaseListener listener, int skuIndex) {
        SkuDetails details = runWithBillingManagerResult(helper -> getSkuDetailsForIndex(skuIndex, helper));

        SkuPurchaseTask buyTask = new SkuPurchaseTask(3, skuIndex, listener);

        if (details == null) {
            Logger.logWarning("BGNPurchasesManager", "Sku details is null while trying to open buy screen. Adding to pending queue.");
            if (!isInitialized()) {
                if (hasFreeTrial() && listener.isActivityValid()) {
                    startFreePremiumCheck(listener.asActivity().getApplication());
                }

                return;
            }
        } else {
            Logger.logVerbose("BGNPurchasesManager", "Opening dialog for subscription ID: " + details.getSku());
        }

        getEventHandler().enqueue(true, buyTask);
    }

    /**
     * Listeners with isListenAllChanges go to activityListeners and receive
     * dispatchUpdatedPurchases; others go to fragmentListeners. Either kind gets onPurchasesReady
     * at once, with an unmodifiable copy, if the client is ready or any purchase is cached.
     */
    public static void addStateListener(PurchaseStateListener listener) {
        if (listener == null) {
            throw new NullPointerException("You cannot add a null state listener.");
        }

        Map<String, Purchase> purchaseMap = withBillingHelper(helper -> getPurchasesMap(helper), new HashMap<>());
        List<Purchase> purchaseList = Collections.unmodifiableList(new ArrayList<>(purchaseMap.values()));

        if (listener.isListenAllChanges()) {
            synchronized (activityListeners) {
                activityListeners.add(listener);
            }

            if (isClientReady() || !purchaseList.isEmpty()) {
                listener.onPurchasesReady(purchaseList);
            }
        } else {
            synchronized (fragmentListeners) {
                fragmentListeners.add(listener);
            }

            if (isClientReady() || !purchaseList.isEmpty()) {
                listener.onPurchasesReady(purchaseList);
            }
        }
    }

    /**
     * With isRemoveAllInstances, every registered listener of the same class or a subclass is
     * removed from both sets; otherwise only this exact instance is removed. A null listener
     * removes only a null entry.
     */
    public static void removeStateListener(PurchaseStateListener listener) {
        synchronized (fragmentListeners) {
            if (listener != null && listener.isRemoveAllInstances()) {
                AppUtils.removeIfMatching(fragmentListeners, receivedListener -> PurchasesManager.isSameListenerClass(listener, receivedListener));
            } else {
                fragmentListeners.remove(listener);
            }
        }

        synchronized (activityListeners) {
            if (listener != null && listener.isRemoveAllInstances()) {
                AppUtils.removeIfMatching(activityListeners, receivedListener -> PurchasesManager.isSameListenerClassForActivity(listener, receivedListener));
            } else {
                activityListeners.remove(listener);
            }
        }
    }

    public static void addAcknowledgeListener(ItemSource acknowledgeListener) {
        if (acknowledgeListener == null) {
            throw new NullPointerException("You cannot add a null acknowledgement listener.");
        }

        synchronized (acknowledgeListeners) {
            acknowledgeListeners.add(acknowledgeListener);
        }
    }

    public static void removeAcknowledgeListener(ItemSource acknowledgeListener) {
        synchronized (acknowledgeListeners) {
            acknowledgeListeners.remove(acknowledgeListener);
        }
    }

    static void setFragmentSubscriptionFlag(boolean pausedNotified) {
        PurchasesManager.pausedNotified = pausedNotified;
    }

    static void setActivityFlag(boolean graceNotified) {
        PurchasesManager.graceNotified = graceNotified;
    }

    static void setFragmentFlag(boolean accountHoldNotified) {
        PurchasesManager.accountHoldNotified = accountHoldNotified;
    }

    /**
     * Shown through the dispatcher; any exception from showing the toast is dropped.
     */
    private static void showToastIfEnabled(Context context, CharSequence text) {
        if (PurchasesManager.toastEnabled) {
            getEventHandler().post(() -> showToast(context, text));
        }
    }

    private static void showToast(Context context, CharSequence text) {
        try {
            Toasts.makeText(context, text, 1).show();
        } catch (Exception ignored) {}
    }

    static String getPriceLabel(String sku) {
        if (!isInitialized()) return "";
        return PriceFormatter.formatLabel(runWithBillingManagerResult(helper -> getSkuPosition(sku, helper)));
    }

    /**
     * Central status transition. It stores newStatus, updates the premium preferences for its
     * family of states and tells screens about account hold, grace period or pause. It then
     * persists the state through BGNBackupAgent and dispatches a state change. Handlers are
     * skipped while a verify dialog is showing, but the status is still stored.
     */
    public static void manageSubscriptionStatus(SubscriptionStatus newStatus) {
        int listenerCount = activityListeners.size();
        boolean checkSubscription = true;
        boolean hasListeners = listenerCount > 0;
        SubscriptionStatus oldStatus = lastStatus;
        boolean dispatchEvent;
        // An unchanged, non-transient status whose preference and active flags already match needs
        // a reason to dispatch: listen-all listeners exist, or the application itself reports
        // premium or trial. Any other call dispatches.
        if (oldStatus == newStatus && newStatus.isCancellable() == isPremiumPreferenceSet()
                && newStatus.isActive() == isPremiumActive() && !newStatus.isPaused()) {
            SubscriptionStatus previousStatus = lastStatus;
            dispatchEvent = (previousStatus != null && previousStatus.isPaused()) || hasListeners
                    || (getApplication() instanceof PremiumStatus
                    && (((PremiumStatus) getApplication()).isPremium() || ((PremiumStatus) getApplication()).isTrialActive()));
        } else {
            dispatchEvent = true;
        }
        // True on a real change or any transient status; passed to the handlers as alwaysDispatch.
        boolean dispatchStateChanged = lastStatus != newStatus || newStatus.isPaused();

        if (AppUtils.isDebuggable()) {
            Logger.logInfo("BGNPurchasesManager",
                    String.format("manageSubscriptionStatus called with status: %1$s, oldStatus: %2$s should dispatch: %3$s, isDifferent: %4$s",
                            newStatus, lastStatus, Boolean.valueOf(dispatchEvent), Boolean.valueOf(dispatchStateChanged)),
                    new Throwable());
        }

        // Clearing the snapshot makes the next dispatchPurchasesUpdated go out even if nothing it
        // captures has moved.
        if (dispatchEvent) lastNotifiedState = null;

        currentStatus = newStatus;
        lastStatus = newStatus;
        // May be null; only the account hold branch checks it.
        Purchase purchase = newStatus.getPurchase();

        if (SubscriptionState.ACCOUNT_HOLD.equals(newStatus)) {
            if (purchase != null) {
                pendingAccountHoldSkus.add(purchase.getSignature());
                if (!isVerifyDialogShowing() && dispatchEvent) applyPremiumState(dispatchStateChanged);
                if (dispatchEvent && !accountHoldNotified) {
                    // Screens are told only while accountHoldNotified is false; the handler checks
                    // again when it runs.
                    ActivityHolder.runOnActivity(false, screen -> handlePurchaseForFragments(purchase, screen));
                }
            }
        } else if (SubscriptionState.GRACE_PERIOD.equals(newStatus)) {
            if (!graceNotified) {
                ActivityHolder.runOnActivity(false, screen -> handlePurchaseForActivities(purchase, screen));
            }

            if (!isVerifyDialogShowing() && dispatchEvent) handleSubscribed(dispatchStateChanged);
        } else if (SubscriptionState.IN_APP_PURCHASE.equals(newStatus)) {
            graceNotified = false;
            pausedNotified = false;
            accountHoldNotified = false;

            if (!isVerifyDialogShowing() && dispatchEvent) handleInAppPurchase(dispatchStateChanged);
        } else if (SubscriptionState.SUBSCRIBED.equals(newStatus) || SubscriptionState.FREE_TRIAL.equals(newStatus) || SubscriptionState.FREE_TRIAL_PAUSE_INITIATED.equals(newStatus) || SubscriptionState.SUBSCRIBED_PAUSE_INITIATED.equals(newStatus)) {
            graceNotified = false;
            pausedNotified = false;
            accountHoldNotified = false;

            // Active subscription states always rewrite the flag, regardless of
            // dispatchStateChanged.
            if (!isVerifyDialogShowing() && dispatchEvent) handleSubscribed(true);
        } else if (SubscriptionState.CANCELED.equals(newStatus)) {
            graceNotified = false;
            pausedNotified = false;
            accountHoldNotified = false;

            if (!isVerifyDialogShowing()) {
                // currentStatus becomes NO_SUBSCRIPTIONS but lastStatus stays CANCELED. Queries
                // then see an ended subscription, while the next CANCELED call compares as
                // unchanged.
                if (canceledFlag.get()) {
                    currentStatus = SubscriptionState.NO_SUBSCRIPTIONS.withPurchase(purchase);
                    applyPremiumState(dispatchStateChanged);
                } else if (dispatchEvent) {
                    handleSubscribed(dispatchStateChanged);
                }
            }
        } else if (SubscriptionState.PAUSED.equals(newStatus)) {
            if (dispatchEvent && !pausedNotified) {
                ActivityHolder.runOnActivity(false, screen -> handlePurchaseForPaused(purchase, screen));
            }

            if (!isVerifyDialogShowing() && dispatchEvent) applyPremiumState(dispatchStateChanged);
        } else if (SubscriptionState.EXPIRED.equals(newStatus) || SubscriptionState.REVOKED.equals(newStatus) || SubscriptionState.CANCELED_SYSTEM.equals(newStatus)) {
            graceNotified = false;
            pausedNotified = false;
            accountHoldNotified = false;

            // Removes just this purchase from the backup; a null purchase is passed as a
            // one-element list holding null.
            BGNBackupAgent.removeSubscriptions(Collections.singletonList(purchase));

            if (!isVerifyDialogShowing() && dispatchEvent) applyPremiumState(true);
        } else if (SubscriptionState.NO_SUBSCRIPTIONS.equals(newStatus)) {
            graceNotified = false;
            pausedNotified = false;
            accountHoldNotified = false;

            BGNBackupAgent.clearSubscriptionState();

            if (!isVerifyDialogShowing() && dispatchEvent) {
                // If the application still reports premium with a state, that state replaces
                // newStatus, so the backup save and dispatch below use it instead.
                if (getApplication() instanceof PremiumStatus) {
                    PremiumStatus premiumStatus = (PremiumStatus) getApplication();
                    if (premiumStatus.isPremium() && premiumStatus.getSubscriptionState() != null) {
                        currentStatus = premiumStatus.getSubscriptionState();
                        lastStatus = premiumStatus.getSubscriptionState();
                        newStatus = premiumStatus.getSubscriptionState();

                        if (premiumStatus.isTrialActive()) {
                            handleFreePremium();
                        } else {
                            clearPremiumState();
                        }
                    } else {
                        // Each flag is cleared before the handler that dispatches, so the
                        // dispatched values already reflect the cleared state.
                        setFreePremiumPreference(false);
                        applyPremiumState(dispatchStateChanged);
                        setPremiumPreference(false);
                        resetPremiumPreferences(dispatchStateChanged);
                    }
                } else {
                    setFreePremiumPreference(false);
                    applyPremiumState(dispatchStateChanged);
                    setPremiumPreference(false);
                    resetPremiumPreferences(dispatchStateChanged);
                }
            }
        } else {
            // Covers any state not matched above. checkSubscription decides whether preferences
            // may be changed.
            boolean hasTrialOrFreePremium;
            if (isTrialEligible()) {
                hasTrialOrFreePremium = withBillingHelper(helper -> isFreeTrialPurchased(helper), Boolean.FALSE);
                // Without a connection or a purchase to go by, the stored flags are left as they
                // are.
                if (!DeviceUtils.hasInternetConnection(getApplication()) || newStatus.getPurchase() == null) {
                    checkSubscription = false;
                }
            } else if (hasFreeTrial()) {
                hasTrialOrFreePremium = false;
            } else {
                // isFreePremiumAllowed always returns true, so this branch treats the user as
                // premium but never rewrites the flags.
                hasTrialOrFreePremium = isFreePremiumAllowed();
                checkSubscription = false;
            }

            graceNotified = false;
            pausedNotified = false;
            accountHoldNotified = false;

            if (getApplication() instanceof PremiumStatus) {
                PremiumStatus premiumStatus = (PremiumStatus) getApplication();
                if (premiumStatus.isPremium() && premiumStatus.getSubscriptionState() != null) {
                    currentStatus = premiumStatus.getSubscriptionState();
                    lastStatus = premiumStatus.getSubscriptionState();
                    newStatus = premiumStatus.getSubscriptionState();

                    if (premiumStatus.isTrialActive()) {
                        handleFreePremium();
                    } else {
                        clearPremiumState();
                    }
                } else {
                    if (AppUtils.isDebuggable())
                        Logger.logDebug("BGNPurchasesManager", "Unknown subscription state detected.", new Throwable());

                    if (hasFreeTrial()) {
                        Logger.logVerbose("BGNPurchasesManager", "Billing client is failed to initialize and free premium is not detected. Removing premium features.");

                        // lastStatus becomes UNKNOWN while currentStatus carries the more specific
                        // value.
                        currentStatus = SubscriptionState.UNKNOWN_FREE.withPurchase(null);
                        lastStatus = SubscriptionState.UNKNOWN;

                        applyPremiumState(dispatchStateChanged);
                        resetPremiumPreferences(dispatchStateChanged);
                    } else if (hasTrialOrFreePremium) {
                        currentStatus = SubscriptionState.UNKNOWN_PREMIUM.withPurchase(null);
                        lastStatus = SubscriptionState.UNKNOWN;

                        if (checkSubscription) {
                            handleSubscribed(false);
                        }
                    } else {
                        currentStatus = SubscriptionState.UNKNOWN_FREE.withPurchase(null);
                        lastStatus = SubscriptionState.UNKNOWN;

                        if (checkSubscription) {
                            applyPremiumState(false);
                        }
                    }
                }
            } else if (AppUtils.isDebuggable()) {
                Logger.logDebug("BGNPurchasesManager", "Unknown subscription state detected.", new Throwable());
            }
        }

        // Only concrete SubscriptionState values are persisted.
        if (newStatus instanceof SubscriptionState) {
            BGNBackupAgent.saveSubscriptionState((SubscriptionState) newStatus);
        }

        // oldStatus is the value captured on entry, even when newStatus was replaced above.
        if (dispatchEvent) dispatchStateChanged(oldStatus, newStatus);
    }

    static void startVerifyCheck(boolean forced) {
        startSubscriptionCheck(forced, false);
    }

    /**
     * Calls on the main thread are always forced. A forced, non-restore call leaves an already
     * scheduled check in place instead of replacing it.
     */
    static void startSubscriptionCheck(boolean forced, boolean restore) {
        if (!isInitialized()) return;

        if (AppUtils.isMainThread()) forced = true;

        if (forced && !restore && getEventHandler().isScheduled(subscriptionCheckTask)) {
            return;
        }

        subscriptionCheckTask = new BillingTask(1, true) {
            private void startOn(BillingHelper helper) {
                helper.checkSubscriptions(this);
            }

            @Override
            public void execute() {
                PurchasesManager.runWithBillingManager(helper -> startOn(helper));
            }
        };
        getEventHandler().scheduleTask(false, forced, subscriptionCheckTask);
    }

    /**
     * The debug panel's show-ads setting overrides premium.
     */
    public static boolean shouldShowPremiumUi() {
        if (DebugPanelSettings.isShowAds())
            return false;

        return PurchasesManager.isPremiumActive();
    }

    /**
     * Adds owned SKUs and the application's trial state to the sources isPremiumActive uses. A
     * preference-only premium counts only outside account hold and while not expired.
     */
    public static boolean isRestorable() {
        return !ignorePurchases && (activePurchases || (PurchasesManager.isPremiumPreferenceSet() && !isAccountHold() && isCanceledNotExpired()) || PurchasesManager.isInGracePeriod() || PurchasesManager.isSkuOwned() || PurchasesManager.isTrialAvailable());
    }

    private static void ensureVerifyCheck() {
        startVerifyCheck(true);
    }

    /**
     * Searches for a BGNVerifyDialog fragment only on a started host, or on a screen whose host is
     * detached. A null screen gives false.
     */
    public static boolean isVerifyDialogVisible(ManagedScreen activity) {
        if (activity != null && activity.asActivity() != null && activity.asActivity().getSupportFragmentManager() != null && (!activity.isActivityValid() || activity.asActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))) {
            return AppUtils.containsInstanceSafe(activity.asActivity().getSupportFragmentManager().getFragments(), BGNVerifyDialog.class);
        }

        return false;
    }

    /**
     * The limiter entry is recorded on entry and released on every exit, so a nested call made
     * while one is running returns at once.
     */
    private static void ensureFreePremiumEnded(boolean forced) {
        if (RateLimiter.isLimitReached("ensureFreePremiumEnded")) return;
        RateLimiter.recordWithLimit("ensureFreePremiumEnded", 1);

        if (!isFreePremiumAllowed()) {
            Logger.logVerbose("BGNPurchasesManager", "No need to try to remove premium features. Premium features are not granted.");
            RateLimiter.decrement("ensureFreePremiumEnded");
            return;
        }

        final SubscriptionState freeStatus = SubscriptionState.unknownForSubscriber();

        BillingTask freeLifecycleTask = new BillingTask(9) {
            @Override
            public void execute() {
                if (PurchasesManager.getApplication() == null) return;

                if (isClientReady()) {
                    ensureVerifyCheck();
                } else {
                    Logger.logVerbose("BGNPurchasesManager", "Ending free premium, the manager is not initialized and free premium is disabled.");

                    // Clearing lastStatus makes manageSubscriptionStatus see a change and
                    // dispatch.
                    if (forced) lastStatus = null;
                    manageSubscriptionStatus(freeStatus);
                }
            }
        };

        if (forced) {
            getEventHandler().scheduleTask(false, true, freeLifecycleTask);
            getEventHandler().cancelTask(freeLifecycleTask);
            getEventHandler().scheduleRepeat(false, true, freeLifecycleTask);
            getEventHandler().cancelTask(freeLifecycleTask);
        }

        RateLimiter.decrement("ensureFreePremiumEnded");
    }

    /**
     * Uses the same limiter pattern as ensureFreePremiumEnded, and every status query passes
     * through here. Before the startup task has restored the saved status, it only guarantees that
     * currentStatus is non-null.
     */
    private static void ensureSubscriptionStatus(boolean forced) {
        if (RateLimiter.isLimitReached("ensureSubscriptionStatus")) return;
        RateLimiter.recordWithLimit("ensureSubscriptionStatus", 1);

        if (currentStatus == null) currentStatus = SubscriptionState.unknownForSubscriber();

        if (!startupComplete) {
            RateLimiter.decrement("ensureSubscriptionStatus");
            return;
        }

        BillingTask statusLifecycleTask = new BillingTask(10) {
            @Override
            public void execute() {
                // Only unknown or no-subscription states are checked against the application's own
                // premium report. A premium report posts its state to the front of the queue; a
                // non-premium one ends free premium.
                if (currentStatus == SubscriptionState.UNKNOWN || currentStatus == SubscriptionState.NO_SUBSCRIPTIONS) {
                    Application app = PurchasesManager.getApplication();
                    if (app != null && app instanceof PremiumStatus) {
                        PremiumStatus premium = (PremiumStatus) app;

                        if (premium.isPremium()) {
                            SubscriptionStatus status = premium.getSubscriptionState();
                            if (status != null && lastStatus != status) {
                                // Skipped when lastStatus already equals that state, so it is not
                                // applied twice.
                                getEventHandler().postFront(new BillingTask(8) {
                                    @Override
                                    public void execute() {
                                        manageSubscriptionStatus(status);
                                    }
                                });
                            }
                        } else {
                            ensureFreePremiumEnded(forced);
                        }
                    }
                }
            }
        };
        if (forced) {
            getEventHandler().retry(false, statusLifecycleTask);
            getEventHandler().cancelTask(statusLifecycleTask);
            getEventHandler().postDelayed(false, statusLifecycleTask);
            getEventHandler().cancelTask(statusLifecycleTask);
        }

        RateLimiter.decrement("ensureSubscriptionStatus");
    }

    /**
     * Posts a helper refresh to the front of the queue; does nothing when no helper is set.
     */
    static void dispatchPurchasesFetch() {
        getEventHandler().postFront(() -> refreshBillingState());
    }

    private static void refreshBillingClient(BillingHelper helper) {
        helper.refresh();
    }

    /**
     * Nothing is posted when no purchase is cached. The list is copied now, not when the listeners
     * run.
     */
    public static void dispatchPurchasesReady() {
        if (!isInitialized()) {
            return;
        }

        Map<String, Purchase> purchaseMap = runWithBillingManagerResult(helper -> getPurchasesMapFromState(helper));
        if (purchaseMap == null) {
            return;
        }

        if (purchaseMap.size() > 0) {
            final List<Purchase> purchaseList = new ArrayList<>(purchaseMap.values());

            Logger.logVerbose("BGNPurchasesManager", "Dispatching purchases ready.");
            getEventHandler().post(() -> notifyPurchasesReady(purchaseList));
        }
    }

    static void dispatchStateChanged(SubscriptionStatus oldValue, SubscriptionStatus newValue) {
        Logger.logVerbose("BGNPurchasesManager", "Dispatching purchase state changed to: " + newValue);
        getEventHandler().post(() -> notifyStateChanged(oldValue, newValue));
    }

    /**
     * Synchronizes on the collection itself, the same monitor the add, remove and copy methods
     * use.
     */
    private static <T> void runOnListeners(T listeners, ValueAction<T> consumer) {
        synchronized (listeners) {
            consumer.run(listeners);
        }
    }

    /**
     * Works on a copy taken under the lock, so listeners may add or remove themselves from inside
     * the callback. Only fragmentListeners receive state changes.
     */
    private static void notifyStateChanged(SubscriptionStatus oldValue, SubscriptionStatus newValue) {
        final Set<PurchaseStateListener> listeners = copyStateListeners();

        AppUtils.forEachNonNullSafe(listeners, stateListener -> notifyStateListener(oldValue, newValue, stateListener));
    }

    private static void notifyStateListener(SubscriptionStatus oldValue, SubscriptionStatus newValue, PurchaseStateListener stateListener) {
        stateListener.onPurchaseStateChanged(oldValue, newValue);
    }

    private static void notifyPurchasesUpdated() {
        for (PurchaseStateListener listener : copyActivityListeners()) {
            listener.onPurchasesUpdated();
        }
    }

    private static void notifyPurchasesUpdatedInner() {
        for (PurchaseStateListener listener : copyStateListeners()) {
            listener.onPurchasesUpdated();
        }
    }

    private static void notifyPurchasesUpdatedDelayed() {
        runAfterVerifyDialog(PurchasesManager::notifyPurchasesUpdated);
    }

    private static void notifyPurchasesUpdatedAfterDialog() {
        runAfterVerifyDialog(PurchasesManager::notifyPurchasesUpdatedInner);
    }

    // Defers the runnable until a visible verify dialog is gone
    private static void runAfterVerifyDialog(Runnable runnable) {
        if (!isVerifyDialogShowing()) {
            runnable.run();
            return;
        }

        // Without a foreground screen, or when no added dialog can take the callback, the runnable
        // runs now. On every path it runs exactly once.
        ManagedScreen screen = ActivityHolder.getForegroundActivity(500L);
        if (screen == null) {
            runnable.run();
            return;
        }

        boolean shown = screen.isActivityValid() && AppUtils.mapNonNullOr((BGNVerifyDialog) AppUtils.firstInstance(screen.asActivity().getSupportFragmentManager().getFragments(), BGNVerifyDialog.class), Boolean.FALSE, v -> PurchasesManager.showVerifyDialog(runnable, v));
        if (!shown) {
            runnable.run();
        }
    }

    /**
     * A dialog not yet added cannot report its dismissal, so the caller runs the notification
     * immediately instead.
     */
    private static Boolean showVerifyDialog(Runnable notifyUiRunnable, BGNVerifyDialog v) {
        if (v.isAdded()) {
            v.addLifecycleCallbacks(new VerifyDialogListener(v, notifyUiRunnable));
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    private static void notifyPurchasesReady(List purchaseList) {
        for (PurchaseStateListener listener : copyStateListeners()) {
            if (listener instanceof LifecycleOwner && !((LifecycleOwner) listener).isAlive()) {
                continue;
            }

            listener.onPurchasesReady(purchaseList);
        }
    }

    private static Set<PurchaseStateListener> copyStateListeners() {
        synchronized (fragmentListeners) {
            return pruneDeadListeners(new LinkedHashSet<>(fragmentListeners));
        }
    }

    private static Set<PurchaseStateListener> copyActivityListeners() {
        synchronized (activityListeners) {
            return pruneDeadListeners(new LinkedHashSet<>(activityListeners));
        }
    }

    /**
     * Mutates and returns the given set. Callers pass a copy, so dead owners stay registered in
     * the real sets.
     */
    private static <T> Set<T> pruneDeadListeners(Set<T> set) {
        Iterator<T> iterator = set.iterator();
        while (iterator.hasNext()) {
            T value = iterator.next();
            if (value instanceof LifecycleOwner) {
                if (!((LifecycleOwner) value).isAlive()) {
                    iterator.remove();
                }
            }
        }

        return set;
    }

    /**
     * The three handlers re-check their notified flag when ActivityHolder runs them.
     */
    private static void handlePurchaseForFragments(Purchase purchase, ManagedScreen managedScreen) {
        if (!accountHoldNotified && managedScreen instanceof PurchaseListener) {
            ((PurchaseListener) managedScreen).onAccountHold(purchase);
        }
    }

    private static void handlePurchaseForActivities(Purchase purchase, ManagedScreen managedScreen) {
        if (!graceNotified && managedScreen instanceof PurchaseListener) {
            ((PurchaseListener) managedScreen).onGracePeriod(purchase);
        }
    }

    private static void handlePurchaseForPaused(Purchase purchase, ManagedScreen managedScreen) {
        if (!pausedNotified && managedScreen instanceof PurchaseListener) {
            ((PurchaseListener) managedScreen).onSubscriptionPaused(purchase);
        }
    }

    static <Result> Result runWithBillingManagerResult(AppUtils.Mapper<BillingHelper, Result> mapper) {
        return withBillingHelper(mapper, null);
    }

    /**
     * The helper is read under the lock but used outside it, so a slow helper call does not block
     * other readers.
     */
    private static void runWithBillingManager(AppUtils.Consumer<BillingHelper> consumer) {
        BillingHelper helper;
        synchronized (lock) {
            helper = billingManager;
        }
        if (helper != null) {
            consumer.run(helper);
        }
    }

    /**
     * A null mapper result also falls back to defaultValue, so Boolean queries answer FALSE when
     * the helper has no answer.
     */
    static <Result> Result withBillingHelper(AppUtils.Mapper<BillingHelper, Result> mapper, Result defaultValue) {
        BillingHelper helper;
        synchronized (lock) {
            helper = billingManager;
        }
        if (helper == null) {
            return defaultValue;
        }
        Result result = mapper.apply(helper);
        return result != null ? result : defaultValue;
    }

    private static Boolean isSubscriptionActive(BillingHelper helper) {
        return helper.isSubscriptionActive();
    }

    private static Boolean isFreeTrialActive(BillingHelper helper) {
        return helper.isFreeTrialActive();
    }

    private static Boolean isFreeTrialPurchased(BillingHelper helper) {
        return helper.isFreeTrialPurchased();
    }

    private static boolean hasBillingManager() {
        synchronized (lock) {
            return billingManager != null;
        }
    }

    private static SkuDetails getSkuDetailsByName(String sku, BillingHelper helper) {
        return helper.getSkuDetails(sku == null ? "" : sku);
    }

    private static String getSkuField(int skuIndex, BillingHelper helper) {
        return helper.getSkuField(skuIndex);
    }

    private static Map getPurchasesMap(BillingHelper helper) {
        return helper.getPurchases();
    }

    private static Integer getSkuPosition(String sku, BillingHelper helper) {
        return helper.getSkuPosition(sku);
    }

    private static BillingDispatcher getEventsManager(BillingHelper helper) {
        return helper.getDispatcher();
    }

    /**
     * Falls back to DefaultBillingDispatcher until a helper is set. It uses the stored application
     * field directly, not getApplication.
     */
    static BillingDispatcher getEventHandler() {
        BillingDispatcher taskManager = runWithBillingManagerResult(helper -> getEventsManager(helper));
        return taskManager == null ? DefaultBillingDispatcher.getInstance(PurchasesManager.application) : taskManager;
    }

    private static void initializeBillingClient(BillingHelper helper) {
        helper.initialize();
    }

    private static void startBillingInitialization() {
        runWithBillingManager(helper -> initializeBillingClient(helper));
    }

    private static Boolean isConnectedState(BillingHelper helper) {
        return helper.isInitialized();
    }

    /**
     * True for the same class or any subclass of the receiver's class.
     */
    private static boolean isSameListenerClass(PurchaseStateListener receiver, PurchaseStateListener a2) {
        return receiver.getClass().isInstance(a2);
    }

    private static boolean isSameListenerClassForActivity(PurchaseStateListener activity, PurchaseStateListener a2) {
        return activity.getClass().isInstance(a2);
    }

    private static SkuDetails getSkuDetailsForIndex(int skuIndex, BillingHelper helper) {
        return helper.getSkuDetailsForType(skuIndex);
    }

    private static Boolean isSubscriptionValid(BillingHelper helper) {
        return helper.isSubscriptionValid();
    }

    private static void endBillingConnection(BillingHelper helper) {
        helper.endConnection();
    }

    private static void refreshBillingState() {
        runWithBillingManager(PurchasesManager::refreshBillingClient);
    }

    static void runStartedChecks() {
        runWithBillingManager(PurchasesManager::endBillingConnection);
    }

    private static Map getPurchasesMapFromState(BillingHelper helper) {
        return helper.getPurchases();
    }

    /**
     * The helper's application must implement PremiumActivity2, or IllegalArgumentException is
     * thrown. A non-forced call returns early once a helper is set or initialized. The helper is
     * stored before any task is submitted, because getEventHandler finds the dispatcher through
     * it.
     */
    private static void initialize(boolean forced, BillingHelper helper) {
        if (!(helper.getApplication() instanceof PremiumActivity2))
            throw new IllegalArgumentException("The application class of the app must extend from BGNPurchaseApplication or the application class must implement BGNPurchaseApplicationInterface.");

        if (!forced && isInitialized() && isClientReady()) {
            if (AppUtils.isDebuggable())
                Logger.logVerbose("BGNPurchasesManager", "Client is ready, skipping initialization again.");
            return;
        }

        if (!forced && (isInitialized() || hasBillingManager())) {
            if (AppUtils.isDebuggable())
                Logger.logVerbose("BGNPurchasesManager", "Client is initialized, skipping initialization again.");
            return;
        }

        Application app = helper.getApplication();

        setApplicationIfMissing(app);
        Application.ActivityLifecycleCallbacks callbacks = activityCallbacks;
        // Unregistering first keeps repeated initialization from delivering each activity callback
        // twice.
        app.unregisterActivityLifecycleCallbacks(callbacks);
        app.registerActivityLifecycleCallbacks(callbacks);

        billingManager = helper;
        // Keeps ensureSubscriptionStatus from acting until the startup task restores the saved
        // status.
        startupComplete = false;

        // Load preferences
        getPreferences(app);
        AppUtils.initDebuggable(app);

        navTarget = navTarget;

        getEventHandler().submit(true, () -> startBillingInitialization());

        getEventHandler().submit(true, new BillingTask(6) {
            @Override
            public void execute() {
                PerformanceTimer.start("BGNPurchasesManager-startup");

                // Restored before startupComplete is set, so the forced status check below works
                // on the saved state.
                currentStatus = BGNBackupAgent.getSubscriptionType();
                startupComplete = true;
                ensureSubscriptionStatus(true);
                // Seeds the snapshot from the restored status, so the first
                // dispatchPurchasesUpdated fires only on a real difference.
                lastNotifiedState = SubscriptionSnapshot.of(false, currentStatus.isActive());

                // Marker files and the version name are read only on a non-forced start.
                if (!forced) {
                    checkPurchaseFiles(app);

                    try {
                        versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                        // versionName is never left null.
                        if (versionName == null) versionName = "";
                    } catch (Exception e) {
                        Logger.logErrorWithThrowable("BGNPurchasesManager", "Horrible exception while trying to fetch version name.", e);
                    }
                }

                startClientSetup(app);

                if (AppUtils.isDebuggable()) {
                    PerformanceTimer.stop("BGNPurchasesManager-startup");
                }
            }
        });
    }

    /**
     * Value object used to drop repeated dispatchPurchasesUpdated calls. It captures the two
     * arguments plus status queries at construction: trialFlag holds isGracePeriod(),
     * accountHoldFlag holds isAccountHold() and gracePeriodFlag holds isPaused().
     */
    private static class SubscriptionSnapshot {
        private boolean premiumFlag, create, freePremiumFlag, buyEnabledFlag, trialFlag, accountHoldFlag, gracePeriodFlag;

        private SubscriptionSnapshot(boolean premiumFlag, boolean create) {
            this.premiumFlag = premiumFlag;
            this.create = create;
            this.freePremiumFlag = PurchasesManager.isFreePremiumAllowed();
            this.buyEnabledFlag = PurchasesManager.shouldShowPremiumUi();
            this.trialFlag = PurchasesManager.isGracePeriod();
            this.accountHoldFlag = PurchasesManager.isAccountHold();
            this.gracePeriodFlag = PurchasesManager.isPaused();
        }

        private static SubscriptionSnapshot of(boolean premiumFlag, boolean create) {
            return new SubscriptionSnapshot(premiumFlag, create);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SubscriptionSnapshot)) return false;

            SubscriptionSnapshot that = (SubscriptionSnapshot) o;

            if (premiumFlag != that.premiumFlag) return false;
            if (create != that.create) return false;
            if (freePremiumFlag != that.freePremiumFlag) return false;
            if (buyEnabledFlag != that.buyEnabledFlag) return false;
            if (trialFlag != that.trialFlag) return false;
            if (accountHoldFlag != that.accountHoldFlag) return false;
            return gracePeriodFlag == that.gracePeriodFlag;
        }

        /**
         * Uses the same seven fields as equals.
         */
        @Override
        public int hashCode() {
            int result = (premiumFlag ? 1 : 0);
            result = 31 * result + (create ? 1 : 0);
            result = 31 * result + (freePremiumFlag ? 1 : 0);
            result = 31 * result + (buyEnabledFlag ? 1 : 0);
            result = 31 * result + (trialFlag ? 1 : 0);
            result = 31 * result + (accountHoldFlag ? 1 : 0);
            result = 31 * result + (gracePeriodFlag ? 1 : 0);
            return result;
        }
    }

    private interface ValueAction<T> {
        void run(T value);
    }
}
