/*
 * Keeps purchased subscriptions and the subscription state in the "pref_subscription_data"
 * preferences, passed through AesCrypto, and lets the platform backup service copy that file
 * through a SharedPreferencesBackupHelper. All state is static. init starts validateBackupSetup in
 * the background, which checks the backup meta data key, opens the preferences, marks the agent
 * initialized, wakes threads blocked in waitForPrefs and asks for a restore. Readers and writers
 * call waitForPrefs first, writes run on background threads, and each commit signals
 * BackupManager.dataChanged. After a restore finishes, the preferences are reopened so that later
 * reads see the restored data.
 */
package com.syvano.manifest.backupagent;

import app.core.SubscriptionState;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.android.billingclient.api.Purchase;
import com.syvano.analytics.CrashReporter;
import com.syvano.core.FeatureSwitch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import app.support2.AppUtils;
import app.support2.Logger;

import app.network.AesCrypto;
import app.network.GsonHolder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Backup agent that backs up the subscription data kept in the "pref_subscription_data" preferences.
 * <p>
 * The manifest needs to declare this class as the backup agent and contain the backup meta data:
 * <code>
 * &lt;meta-data android:name=&quot;com.google.android.backup.api_key&quot; android:value=&quot;unused&quot; /&gt;
 * </code>
 * <p>
 * Without the key the backup is disabled; debuggable builds throw instead.
 */
@SuppressWarnings("unused")
public class BGNBackupAgent extends BackupAgentHelper {
    /**
     * Guards the preferences and the editor while they are opened, read or committed here, and
     * while the backup helper reads or writes the file, so backup and restore don't run in the
     * middle of a commit made by this class.
     */
    private static final Object subscriptionLock = new Object();
    /**
     * Monitor for the initializing and initialized flags; threads in waitForPrefs wait on it until
     * validateBackupSetup calls notifyAll.
     */
    private static final Object prefsLock = new Object();
    /**
     * Serializes the one-time load of productIds.
     */
    private static final Object productIdsLock = new Object();
    private static final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();
    private static final Type purchaseListType = new TypeToken<List<PurchaseInfo>>(){}.getType();
    /**
     * Order IDs kept in memory; removeSubscriptions and removeSubscriptionsInternal drop the IDs
     * of removed purchases, and clearSubscriptions empties the set.
     */
    private static final Set<String> purchaseTokens = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set to true when a restore is requested and back to false in restoreFinished, so only one
     * restore request is outstanding at a time.
     */
    private static final AtomicBoolean restoreInProgress = new AtomicBoolean(false);
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static Application application;
    private static Set<String> productIds;
    /**
     * Last state passed to setSubscriptionType; it is used only to skip saving a state equal to
     * the current one.
     */
    private static SubscriptionState subscriptionType = SubscriptionState.unknownForSubscriber();
    /**
     * Stays empty until init runs; isEnabled treats empty as disabled, so most public methods
     * return early before init.
     */
    private static String packageName = "";
    /**
     * initializing and initialized are read and written under prefsLock, apart from the first
     * check in waitForPrefs. allowBackup mirrors the manifest FLAG_ALLOW_BACKUP. backupEnabled
     * starts from the FeatureSwitch and is turned off when the backup key is missing.
     */
    private static boolean initializing, initialized, backupEnabled, allowBackup;

    /**
     * Only logs progress, except that restoreFinished clears restoreInProgress so a later
     * requestBackupRestore can start a new restore.
     */
    private static class SimpleRestoreObserver extends RestoreObserver {
        @Override
        public void onUpdate(int nowBeingRestored, String currentPackage) {
            super.onUpdate(nowBeingRestored, currentPackage);
            Logger.logVerbose("BGNBackupAgent", AppUtils.format("Backup restore onUpdate called with state %1$d on package: %2$s",
                    nowBeingRestored, currentPackage));
        }

        @Override
        public void restoreStarting(int totalPackages) {
            super.restoreStarting(totalPackages);
            Logger.logVerbose("BGNBackupAgent", AppUtils.format("Backup restore is starting with number of packages: %d",
                    totalPackages));
        }

        @Override
        public void restoreFinished(int error) {
            super.restoreFinished(error);
            restoreInProgress.set(false);
            Logger.logVerbose("BGNBackupAgent", AppUtils.format("Restore finished, success: %s", error == 0));
        }
    }

    /**
     * Stored form of a Purchase: the raw JSON and signature, which are exactly the two arguments
     * toPurchase needs to rebuild it.
     */
    @Keep
    private static class PurchaseInfo {
        @Expose @SerializedName("originalJson") private String originalJson;
        @Expose @SerializedName("signature") private String signature;

        public PurchaseInfo(String originalJson, String signature) {
            this.originalJson = originalJson;
            this.signature = signature;
        }

        @Override
        public String toString() {
            return gson.toJson(this);
        }
    }

    /**
     * Commits synchronously under subscriptionLock. If the editor hasn't been opened yet nothing
     * is written, but BackupManager is still told the data changed.
     */
    private static void storePreference(String key, String value) {
        synchronized (subscriptionLock) {
            if (prefsEditor != null) prefsEditor.putString(key, value).commit();
        }

        notifyBackupManager(false);
    }

    /**
     * Stores the enum name under key "b"; getSubscriptionType turns it back with
     * SubscriptionState.valueOf.
     */
    private static void saveSubscriptionType(SubscriptionState subscriptionState) {
        waitForPrefs();
        saveToPreferences("b", AesCrypto.encrypt(subscriptionState.name()));
    }

    @SuppressWarnings("unused")
    private static void removeSubscriptionsInternal(Collection<Purchase> subs) {
        // Rewrites the stored list without the given purchases, as matched by Purchase.equals, and
        // drops their order IDs from memory.
        List<Purchase> currentSubscriptions = getSubscriptions();
        if (currentSubscriptions != null) {
            currentSubscriptions.removeAll(subs);
            AppUtils.removeMappedSafe(purchaseTokens, subs, Purchase::getOrderId);
        }

        if (currentSubscriptions != null) {
            saveSubscriptions(currentSubscriptions);
        }
    }

    private static void requestRestore2() {
        notifyBackupManager(true);
    }

    private static PurchaseInfo toPurchaseInfo(Purchase p) {
        return new PurchaseInfo(p.getOriginalJson(), p.getSignature());
    }

    /**
     * Equality used when saving: an acknowledged and an unacknowledged copy of the same order ID
     * are both kept, while two acknowledged copies collapse to one.
     */
    private static boolean isSamePurchase(Purchase p1, Purchase p2) {
        return (p1.getOrderId().equals(p2.getOrderId()) && p1.isAcknowledged() == p2.isAcknowledged());
    }

    /**
     * Returns when disabled or before the editor exists. Otherwise the commit runs on a background
     * thread, so callers return before it is done.
     */
    private static void saveToPreferences (String key, String value) {
        if (!isEnabled()) return;
        if (prefsEditor == null) return;
        AppUtils.runInBackground(() -> storePreference(key, value));
    }

    /**
     * Ignored before init and for null. Only a change from the cached state triggers a background
     * save, so setting the same state twice writes once.
     */
    public static void setSubscriptionType(SubscriptionState type) {
        if (TextUtils.isEmpty(packageName))
            return;

        if (type != null && subscriptionType != type) {
            subscriptionType = type;
            AppUtils.runInBackground(() -> saveSubscriptionType(type));
        }
    }

    /**
     * Order IDs leave memory at once; the stored list is rewritten later in the background.
     */
    public static void removeSubscriptions(Collection<Purchase> subscriptions) {
        if (!isEnabled()) return;
        if (subscriptions.size() == 0) return;
        if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent", "removeSubscriptions: Called.", new Throwable());
        AppUtils.removeMappedSafe(purchaseTokens, subscriptions, Purchase::getOrderId);
        AppUtils.runInBackground(() -> removeSubscriptionsInternal(subscriptions));
    }

    /**
     * Signals that the data changed and asks for a restore, unless a restore is already in
     * progress.
     */
    public static void requestBackupRestore() {
        AppUtils.runInBackground(BGNBackupAgent::requestRestore2);
    }

    /**
     * Runs AppUtils.distinct with isSamePurchase, maps each purchase to a PurchaseInfo, serializes
     * the list to JSON, passes it through AesCrypto.encrypt and stores it under key "a".
     */
    private static void saveSubscriptions(Collection<Purchase> subscriptions) {
        List<PurchaseInfo> subscriptionsList = new ArrayList<>();
        String subscriptionsData;

        AppUtils.distinct(subscriptions, BGNBackupAgent::isSamePurchase);
        AppUtils.mapInto(subscriptions, subscriptionsList, BGNBackupAgent::toPurchaseInfo);
        subscriptionsData = AesCrypto.encrypt(gson.toJson(subscriptionsList));
        waitForPrefs();
        saveToPreferences("a", subscriptionsData);
    }

    /**
     * Blocks a background caller while validateBackupSetup is still running. It returns at once on
     * the main thread, which is logged in debuggable builds, and it also returns at once before
     * init or after setup has finished. The unlocked check avoids taking the monitor in the usual
     * case, and the check is repeated under prefsLock before waiting.
     */
    private static void waitForPrefs() {
        if (AppUtils.isMainThread()) {
            if (AppUtils.isDebuggable())
                Logger.logErrorWithThrowable("BGNBackupAgent", "waitForPrefs called from main thread.", new Throwable());
            return;
        }
        if (initializing && !initialized) { // In order to avoid unnecessary lock.
            synchronized (prefsLock) {
                if (initializing && !initialized)
                    try { prefsLock.wait(); } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * Initializes the agent; the preferences are loaded in the background.
     */
    @SuppressLint("CommitPrefEdits")
    public static void init(Context context) {
        // Only an Application context sets the debuggable flag, the Application used for restore
        // requests, and allowBackup.
        if (context instanceof Application) {
            AppUtils.initDebuggable(context);
            application = (Application) context;
            allowBackup = (((Application) context).getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
        }

        // The check-and-set under prefsLock lets only the first call go on to start the setup.
        // Backup is on unless the context is a FeatureSwitch whose feature is off.
        synchronized (prefsLock) {
            if (initializing || initialized) return;
            initializing = true;
            backupEnabled = !(context instanceof FeatureSwitch) || ((FeatureSwitch) context).isFeatureOn();
        }

        if (context.getApplicationContext() != context) {
            context = context.getApplicationContext();
        }

        // Setting packageName is what makes isEnabled return true.
        packageName = context.getPackageName();

        if (prefs == null || prefsEditor == null) {
            Context appContext = context;
            AppUtils.runInBackground(() -> validateBackupSetup(appContext));
        }

        // Usually still false here because the setup runs asynchronously; validateBackupSetup
        // loads the product IDs itself when it finishes.
        boolean isInitialized;
        synchronized (prefsLock) {
            isInitialized = initialized;
        }
        if (isInitialized) initProductIds();
    }

    /**
     * Any Throwable from BackupManager is swallowed. With withRestore, a restore is requested only
     * if an Application is known and restoreInProgress was false, so two quick calls send one
     * request.
     */
    private static void notifyBackupManager(boolean withRestore) {
        try {
            BackupManager.dataChanged(packageName);
            if (withRestore) {
                if (application != null && !restoreInProgress.getAndSet(true)) {
                    new BackupManager(application).requestRestore(new SimpleRestoreObserver());
                } else {
                    Logger.logVerbose("BGNBackupAgent", "Backup restore is already called and in progress.");
                }
            }
        } catch (Throwable ignored) {
            // Ignored.
        }
    }

    /**
     * Clears the subscription preferences for the application and also removes the subscription
     * information data from the memory.
     */
    public static void clearSubscriptions() {
        if (!isEnabled()) return;
        if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent", "clearSubscribeInformation: Called.", new Throwable());
        purchaseTokens.clear();
        waitForPrefs();
        saveToPreferences("a", null);
    }

    /**
     * Loads the set stored under key "c" once. A missing or empty value yields an empty set. If
     * the value decrypts to an empty string or the JSON parse throws, productIds stays null and
     * the next call tries again.
     */
    private static Set<String> loadProductIds() {
        synchronized (productIdsLock) {
            if (productIds == null) {
                String productStr;
                waitForPrefs();
                productStr = prefs != null ? prefs.getString("c", "") : "";

                if (!TextUtils.isEmpty(productStr)) {
                    productStr = AesCrypto.decrypt(productStr);

                    if (!TextUtils.isEmpty(productStr)) {
                        Set<String> ids;

                        try {
                            Type idSetType = new TypeToken<Set<String>>(){}.getType();
                            ids = GsonHolder.compactGson.fromJson(productStr, idSetType);
                            productIds = new HashSet<>();
                            productIds.addAll(ids);
                        } catch (Exception ignored) {}
                    }
                } else {
                    productIds = new HashSet<>();
                }

                productIdsLock.notifyAll();
            }
        }

        return productIds;
    }

    /**
     * Decrypts the state name stored under key "b". When stored subscriptions exist, the list is
     * sorted by purchase time and the latest one is attached through withPurchase; for example,
     * with times 100 and 250 the one at 250 is attached. When disabled or when nothing is stored,
     * unknownForSubscriber is returned.
     */
    public static SubscriptionState getSubscriptionType() {
        if (!isEnabled()) {
            return SubscriptionState.unknownForSubscriber();
        }

        waitForPrefs();
        String typeStr;

        synchronized (subscriptionLock) {
            typeStr = prefs.getString("b", "");
        }

        if (!TextUtils.isEmpty(typeStr)) {
            SubscriptionState type = SubscriptionState.valueOf(AesCrypto.decrypt(typeStr));
            List<Purchase> subscriptions = getSubscriptions();

            if (subscriptions != null && subscriptions.size() > 0) {
                Collections.sort(subscriptions, new Comparator<Purchase>() {
                    @Override
                    public int compare(Purchase o1, Purchase o2) {
                        return Long.compare(o1.getPurchaseTime(), o2.getPurchaseTime());
                    }
                });

                type.withPurchase(subscriptions.get(subscriptions.size() - 1));
            }

            return type;
        }

        return SubscriptionState.unknownForSubscriber();
    }

    /**
     * Gets a list of purchases saved inside the preferences, if they exist or an
     * empty list if they don't
     * @return The list of purchases.
     */
    public static List<Purchase> getSubscriptions() {
        // Returns an immutable empty list when disabled or when the stored data is corrupted, and
        // a new ArrayList otherwise, so callers that change the result must handle both.
        if (!isEnabled()) {
            if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent", "getSubscriptions: Returning empty list from condition 1.");
            return Collections.emptyList();
        }

        List<PurchaseInfo> purchaseInfoList;
        List<Purchase> retList = new ArrayList<>();
        String subscriptionString;
        waitForPrefs();

        synchronized (subscriptionLock) {
            subscriptionString = prefs.getString("a", "");
        }

        // A missing key "a" is returned as an empty mutable list without touching the stored data.
        if (TextUtils.isEmpty(subscriptionString)) {
            if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent", "getSubscriptions: Returning empty list from condition 2.");
            return retList;
        }

        purchaseInfoList = gson.fromJson(AesCrypto.decrypt(subscriptionString), purchaseListType);
        if (purchaseInfoList == null)
            purchaseInfoList = new ArrayList<>();

        AppUtils.mapInto(new LinkedHashSet<>(purchaseInfoList), retList, BGNBackupAgent::toPurchase);
        // toPurchase returns null for any entry the Purchase constructor rejects. One such entry
        // clears all stored subscriptions and the order ID set.
        if (retList.contains(null)) {
            if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent", "getSubscriptions: Returning empty list from condition 3.");
            clearSubscriptions();
            return Collections.emptyList();
        }

        // The merge rule here is the same order ID and the same auto-renewing flag, unlike
        // isSamePurchase, which is used when saving.
        AppUtils.distinct(retList, BGNBackupAgent::isSamePurchaseId);

        if (retList.size() == 0) {
            if (AppUtils.isDebuggable()) Log.w("BGNBackupAgent", "getSubscriptions: Returning empty list from condition 4.");
        }

        return retList;
    }

    private static void loadPrefsAsync(Context context, boolean subscriptionRelated) {
        AppUtils.runInBackground(() -> loadSharedPrefs(context, subscriptionRelated));
    }

    private static void initProductIds() {
        loadProductIds();
    }

    /**
     * True only after init has set packageName and while backupEnabled holds; validateBackupSetup
     * can turn it off.
     */
    private static boolean isEnabled() {
        return !TextUtils.isEmpty(packageName) && backupEnabled;
    }

    private static Purchase toPurchase(PurchaseInfo info) {
        try {
            return new Purchase(info.originalJson, info.signature);
        } catch (JSONException e) {
            Logger.logVerboseWithThrowable("BGNBackupAgent", "Error while parsing subscription info.", e);
        }

        return null;
    }

    private static boolean isSamePurchaseId(Purchase p1, Purchase p2) {
        return p1.getOrderId().equals(p2.getOrderId()) && p1.isAutoRenewing() == p2.isAutoRenewing();
    }

    @SuppressWarnings({"ThrowInsideCatchBlock", "all"})
    private static void validateBackupSetup(Context context) {
        if (isEnabled()) {
            synchronized (subscriptionLock) {
                String apiKey = "";
                boolean keyValue = false, invalidKeyValue = false;
                try {
                    PackageManager pkgManager = context.getPackageManager();
                    PackageInfo info = pkgManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    apiKey = info.applicationInfo.metaData.getString("com.google.android.backup.api_key", "");

                    if (TextUtils.isEmpty(apiKey))
                        keyValue = AppUtils.isDebuggable();
                    else if (!"unused".equals(apiKey))
                        invalidKeyValue = AppUtils.isDebuggable();
                } catch (Exception e) {
                    if (AppUtils.isDebuggable())
                        Logger.logErrorWithThrowable("BGNBackupAgent", "Exception while initializing backup agent.", e);
                }
                if (keyValue)
                    throw new IllegalStateException("The application must contain the backup metadata key. For more information, check com.syvano.manifest.backupagent.BGNBackupAgent. You can also disable the backup by overriding \"isBackupRequired\" in the BGNApplication class and returning false.");
                if (invalidKeyValue)
                    throw new IllegalArgumentException("The recent update regarding to Android Backup Service requires the \"unused\" value to be used. Please remove the metadata value in the AndroidManifest.xml of the project and let the library implement it.");
                if (TextUtils.isEmpty(apiKey)) {
                    CrashReporter.logException(new IllegalStateException("Backup key is not found in AndroidManifest, backup is disabled."));
                    backupEnabled = false;
                }
                loadPrefsAsync(context, false);
            }
        }

        // This is reached whether or not the setup above ran, so threads blocked in waitForPrefs
        // are released even when the agent is disabled.
        synchronized (prefsLock) {
            initialized = true;
            initializing = false;
            prefsLock.notifyAll();
        }

        // A restore is requested only when backup is still on after the key check.
        if (backupEnabled) requestBackupRestore();
        initProductIds();
    }

    @SuppressLint("CommitPrefEdits")
    private static void loadSharedPrefs(Context context, boolean subscriptionRelated) {
        synchronized (subscriptionLock) {
            prefs = context.getSharedPreferences("pref_subscription_data", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            if (subscriptionRelated)
                getSubscriptions();
        }
    }

    private void reloadPrefs() {
        loadPrefsAsync(getBaseContext(), true);
    }

    /**
     * Holding subscriptionLock keeps the helper from reading the file while storePreference
     * commits.
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        Logger.logVerbose("BGNBackupAgent", "Backup started.");
        synchronized (subscriptionLock) {
            super.onBackup(oldState, data, newState);
        }
        Logger.logVerbose("BGNBackupAgent", "Backup finished.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper key "subscription_backup" identifies this file's data in the backup set, so
        // restoring the data depends on this key and file name.
        addHelper("subscription_backup", new SharedPreferencesBackupHelper(getBaseContext(), "pref_subscription_data"));
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Logger.logVerbose("BGNBackupAgent", "Restore started.");
        synchronized (subscriptionLock) {
            super.onRestore(data, appVersionCode, newState);
        }
        Logger.logVerbose("BGNBackupAgent", "Restore finished.");
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        Logger.logVerbose("BGNBackupAgent", "On restoration finished callback.");
        AppUtils.runInBackground(this::reloadPrefs);
    }
}
