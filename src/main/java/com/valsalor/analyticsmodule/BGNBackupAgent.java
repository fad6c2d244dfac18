/*
 * Keeps the app's stored purchases and subscription plan in the "pref_subscription_data"
 * SharedPreferences file, which the agent registers with Android Backup, and asks BackupManager to
 * back it up or restore it. init records the package name and backup flags, marks initialization
 * as running and schedules an InitTask. initializeBackup checks the manifest backup key, sets
 * initialized and wakes threads blocked in waitForPrefs, which the load and save paths call before
 * touching prefs. Purchases are stored under key "a" as an encoded JSON list of original-JSON and
 * signature pairs, and the plan under key "b" as its encoded name. prefsLock guards prefs and the
 * editor, and the backup framework's own reads and writes of the file also run under it.
 */
package com.valsalor.analyticsmodule;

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
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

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

public class BGNBackupAgent extends BackupAgentHelper {
    /**
     * Set while a restore started by requestBackup(true) is in flight, so at most one restore is
     * requested at a time.
     */
    private static final AtomicBoolean restoreRunning;
    private static final Type purchaseListType;
    private static final Gson gson;
    static final Object prefsLock;
    static final Object waitLock;
    /**
     * Keys, taken through PurchaseKeyExtractor, of purchases already queued for saving;
     * savePurchases skips a list whose keys are all here.
     */
    static final Set<String> pendingPurchases;
    private static String packageName;
    /**
     * initializing and initialized are changed under waitLock; init sets initializing, and
     * initializeBackup sets initialized and clears initializing.
     */
    static boolean initialized;
    static boolean initializing;
    private static Application application;
    /**
     * Starts from BackupCapable.isBackupRequired in init and is turned off by initializeBackup
     * when the manifest backup key is empty.
     */
    static boolean backupEnabled;
    private static boolean allowBackup;
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;
    private static SubscriptionPlan currentPlan;

    /**
     * Like the other guarded entry points, returns silently before init has set a package name,
     * when backup is off, or while the editor is not loaded; the write itself runs on a background
     * task.
     */
    static void saveStringAsync(String key, String toEncode) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled || prefsEditor == null) return;
        MathUtils.runAsync(new SaveStringTask(key, toEncode));
    }

    /**
     * Nothing is scheduled when the given plan is the same object as currentPlan.
     */
    static void updatePlanAsync(SubscriptionPlan subscriptionPlan) {
        if (!TextUtils.isEmpty(packageName) && backupEnabled && subscriptionPlan != null && currentPlan != subscriptionPlan)
            MathUtils.runAsync(new UpdatePlanTask(subscriptionPlan));
    }

    /**
     * Copies the collection into a new list before it is handed to savePurchases and its task.
     */
    static void updatePurchases(Collection<Purchase> allPurchases) {
        savePurchases(new ArrayList<>(allPurchases));
    }

    private static void savePurchases(List<Purchase> allPurchases) {
        // Skips empty lists and lists that MathUtils.containsAll finds already covered by
        // pendingPurchases, so the same purchases reported twice do not schedule a second save.
        if (TextUtils.isEmpty(packageName) || !backupEnabled || allPurchases.size() == 0 || MathUtils.containsAll(pendingPurchases, allPurchases, PurchaseKeyExtractor.INSTANCE)) {
            return;
        }
        // Keys are recorded before the task runs, so a repeated call that arrives while the save
        // is still pending is also skipped.
        MathUtils.copyTo(allPurchases, pendingPurchases, PurchaseKeyExtractor.INSTANCE);
        MathUtils.runAsync(new SavePurchasesTask(allPurchases));
    }

    static void mergePurchases(Collection<Purchase> allPurchases) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled || allPurchases.size() == 0) return;
        // Dropping these keys from pendingPurchases lets a later savePurchases call with the same
        // purchases schedule a save again.
        MathUtils.removeMatching(pendingPurchases, allPurchases, PurchaseKeyExtractor.INSTANCE);
        MathUtils.runAsync(new MergePurchasesTask(allPurchases));
    }

    public static void notifyListeners() {
        MathUtils.runAsync(NotifyTask.INSTANCE);
    }

    /**
     * Passes the purchases through PurchaseMapper, collects PurchaseInfo entries through
     * PurchaseCollector, serialises the list as JSON, encodes it and stores it under "a",
     * replacing the whole stored list.
     */
    static void persistPurchases(Collection<Purchase> justPurchases) {
        final List<PurchaseInfo> res = new ArrayList<>();

        MathUtils.apply(justPurchases, PurchaseMapper.INSTANCE);
        MathUtils.copyTo(justPurchases, res, PurchaseCollector.INSTANCE);

        String encoded = StringCodec.encode(gson.toJson(res));
        // saveStringAsync drops the write while prefsEditor is still null, so this first waits for
        // initialization to finish.
        waitForPrefs();
        saveStringAsync("a", encoded);
    }

    static void waitForPrefs() {
        // Never blocks the main thread: it returns at once, logging a warning with a stack trace
        // in debuggable builds, so main-thread callers may read prefs before they are loaded.
        if (MathUtils.isMainThread()) {
            if (BGNMessagingService.isDebuggable())
                Logger.warn(BGNBackupAgent.class.getSimpleName(), "waitForPrefs called from main thread.", new Throwable());
            return;
        }

        // The outer check skips the lock once initialization is done. The recheck under waitLock
        // prevents waiting after initializeBackup has already called notifyAll, which would block
        // with no later wake-up. An interrupt just ends the wait early.
        if (initializing && !initialized) {
            synchronized (waitLock) {
                if (initializing && !initialized) {
                    try {
                        waitLock.wait();
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            }
        }
    }

    /**
     * Always marks the package's backup data as changed. With requestRestore it also asks for a
     * restore unless one is already running. Any Throwable is swallowed.
     */
    static void requestBackup(boolean requestRestore) {
        try {
            BackupManager.dataChanged(packageName);
            if (!requestRestore) return;
            // getAndSet tests and claims the flag in one step. restoreFinished clears it again.
            if (application == null || restoreRunning.getAndSet(true)) {
                Logger.info(BGNBackupAgent.class.getSimpleName(), "Backup restore is already called and in progress.");
                return;
            }
            new BackupManager(application).requestRestore(new RestoreObserver() {
                @Override
                public void onUpdate(int nowBeingRestored, String currentPackage) {
                    super.onUpdate(nowBeingRestored, currentPackage);
                    Logger.info(BGNBackupAgent.class.getSimpleName(), MathUtils.format("Backup restore onUpdate called with state %1$d on package: %2$s", nowBeingRestored, currentPackage));
                }

                @Override
                public void restoreFinished(int error) {
                    super.restoreFinished(error);
                    // Clearing the flag lets the next requestBackup(true) start a new restore; an
                    // error code of 0 is logged as success.
                    restoreRunning.set(false);
                    Logger.info(BGNBackupAgent.class.getSimpleName(), MathUtils.format("Restore finished, success: %s", error == 0));
                }

                @Override
                public void restoreStarting(int numPackages) {
                    super.restoreStarting(numPackages);
                    Logger.info(BGNBackupAgent.class.getSimpleName(), MathUtils.format("Backup restore is starting with number of packages: %d", numPackages));
                }
            });
        } catch (Throwable e) {
            //ignore
        }
    }

    private static void flushPrefs() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled || prefsEditor == null)
            return;
        MathUtils.runAsync(FlushPrefsTask.INSTANCE);
    }

    /**
     * Forgets every queued purchase key, then waits for initialization and schedules
     * FlushPrefsTask.
     */
    static void clearPurchases() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled) return;
        pendingPurchases.clear();
        waitForPrefs();
        flushPrefs();
    }

    /**
     * Returns the default plan when backup is off, prefs are not loaded or nothing is stored under
     * "b". Otherwise it decodes the stored name and applies the newest stored purchase: purchase
     * times 100, 300, 200 sort to 100, 200, 300, so the purchase at 300 is applied.
     */
    static SubscriptionPlan loadPlan() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return SubscriptionPlan.defaultPlan();

        waitForPrefs();
        String stored;
        synchronized (prefsLock) {
            stored = prefs != null ? prefs.getString("b", "") : "";
        }
        if (TextUtils.isEmpty(stored)) return SubscriptionPlan.defaultPlan();
        SubscriptionPlan plan = SubscriptionPlan.valueOf(
                StringCodec.decode(stored));

        List<Purchase> latestPurchases = loadPurchases();
        if (latestPurchases != null && latestPurchases.size() > 0) {
            Collections.sort(latestPurchases, new Comparator<Purchase>() {
                @Override
                public int compare(Purchase lhs, Purchase rhs) {
                    return Long.compare(lhs.getPurchaseTime(), rhs.getPurchaseTime());
                }
            });
            plan.applyPurchase(latestPurchases.get(latestPurchases.size() - 1));
        }

        return plan;
    }

    /**
     * Returns null when backup is off, the preferences are not loaded yet or the stored data is
     * unreadable, and an empty list when
     * nothing is stored.
     */
    static List<Purchase> loadPurchases() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled) return null;

        waitForPrefs();

        List<Purchase> result = new ArrayList<>();

        String storedJson;
        synchronized (prefsLock) {
            if (prefs == null) return null;
            storedJson = prefs.getString("a", "");
        }
        // An empty or missing "a" value means nothing was saved, so an empty list is returned, not
        // null.
        if (TextUtils.isEmpty(storedJson)) return result;

        List<PurchaseInfo> purchaseList = gson.fromJson(StringCodec.decode(storedJson), purchaseListType);
        if (purchaseList == null) purchaseList = new ArrayList<>();
        // Removing possible duplicates
        LinkedHashSet<PurchaseInfo> withoutDups = new LinkedHashSet<>(purchaseList);
        // PurchaseFilter fills result from the de-duplicated entries. A null entry in the result
        // clears all stored purchases and returns null, the unreadable-data case in the Javadoc.
        MathUtils.copyTo(withoutDups, result, PurchaseFilter.INSTANCE);
        if (result.contains(null)) {
            clearPurchases();
            return null;
        }

        MathUtils.apply(result, PurchaseSorter.INSTANCE);

        return result;
    }

    /**
     * Returns false both when nothing is stored and when loadPurchases returns null.
     */
    public static boolean hasPurchases() {
        List<Purchase> tempPurchases = loadPurchases();
        return tempPurchases != null && tempPurchases.size() > 0;
    }

    @SuppressLint("CommitPrefEdits")
    static void init(Context context) {
        // This block runs on every call, so application and allowBackup are refreshed even when
        // the once-only check below returns.
        if (context instanceof Application) {
            BGNMessagingService.initDebugMode(context);
            application = (Application) context;
            allowBackup = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
        }

        synchronized (waitLock) {
            // The initializing and initialized check under waitLock lets only the first call go
            // on; later calls return here.
            if (initializing || initialized) return;
            initializing = true;

            // Backup is enabled only when the context implements BackupCapable and reports that
            // backup is required.
            boolean backupRequired = context instanceof BackupCapable && ((BackupCapable) context).isBackupRequired();
            backupEnabled = backupRequired;
        }

        Context appCtx = context.getApplicationContext() != context ?
                context.getApplicationContext() : context;
        packageName = appCtx.getPackageName();
        // The InitTask is scheduled only while prefs or the editor is missing.
        if (prefs == null || prefsEditor == null) MathUtils.runAsync(new InitTask(appCtx));
    }

    static void scheduleRestore(Context context, boolean after) {
        MathUtils.runAsync(new ScheduleRestoreTask(context, after));
    }

    public static boolean isAllowBackup() {
        return allowBackup;
    }

    public static boolean isBackupEnabled() {
        return backupEnabled;
    }

    /**
     * Clears every key and commits synchronously under prefsLock, then marks backup data changed
     * without asking for a restore. prefsEditor must already be loaded.
     */
    static void clearStoredPrefs() {
        synchronized (prefsLock) {
            prefsEditor.clear().commit();
        }
        requestBackup(false);
    }

    /**
     * Returns null when the stored original JSON cannot be parsed.
     */
    static Purchase toPurchase(PurchaseInfo info) {
        try {
            return new Purchase(info.originalJson, info.signature);
        } catch (JSONException e) {
            Logger.error(BGNBackupAgent.class.getSimpleName(), "Error while parsing subscription info.", e);
            return null;
        }
    }

    /**
     * Two stored purchases match when order IDs are equal and both have the same auto-renewing
     * state.
     */
    static boolean isSameStoredPurchase(Purchase first, Purchase second) {
        return first.getOrderId().equals(second.getOrderId()) && first.isAutoRenewing() == second.isAutoRenewing();
    }

    // Checks the backup key in the manifest, then loads the stored preferences and releases waiting threads.
    static void initializeBackup(Context context) {
        // In a debuggable build, an empty key throws IllegalStateException and any key other than
        // "unused" throws IllegalArgumentException. In a non-debuggable build, an empty key is
        // reported and backup is turned off, and other keys pass.
        if (backupEnabled) {
            synchronized (prefsLock) {
                String apiKey = "";
                boolean missingKey;
                boolean wrongKey;
                try {
                    // 128 is PackageManager.GET_META_DATA, which makes the package info carry the
                    // manifest meta-data.
                    Bundle metaData = context.getPackageManager().getPackageInfo(context.getPackageName(), 128).applicationInfo.metaData;
                    apiKey = metaData.getString("com.google.android.backup.api_key", "");
                    if (TextUtils.isEmpty(apiKey)) {
                        missingKey = BGNMessagingService.isDebuggable();
                        wrongKey = false;
                    } else if (!"unused".equals(apiKey)) {
                        wrongKey = BGNMessagingService.isDebuggable();
                        missingKey = false;
                    } else {
                        missingKey = false;
                        wrongKey = false;
                    }
                } catch (Exception e) {
                    if (BGNMessagingService.isDebuggable()) {
                        Logger.warn(BGNBackupAgent.class.getSimpleName(), "Exception while initializing backup agent.", e);
                    }
                    missingKey = false;
                    wrongKey = false;
                }
                if (missingKey) {
                    throw new IllegalStateException("The application must contain the backup metadata key. For more information, check com.valsalor.analyticsmodule.BGNSubscriberBackupAgent. You can also disable the backup by overriding \"isBackupRequired\" in the BGNApplication class and returning false.");
                }
                if (wrongKey) {
                    throw new IllegalArgumentException("The recent update regarding to Android Backup Service requires the \"unused\" value to be used. Please remove the metadata value in the AndroidManifest.xml of the project and let the library implement it.");
                }
                if (TextUtils.isEmpty(apiKey)) {
                    MathUtils.reportException(new IllegalStateException("Backup key is not found in AndroidManifest, backup is disabled."));
                    backupEnabled = false;
                }
                // Schedules a restore on a background task while prefsLock is still held.
                scheduleRestore(context, false);
            }
        }
        // Runs even when backup is disabled, so every thread waiting in waitForPrefs is released.
        synchronized (waitLock) {
            initialized = true;
            initializing = false;
            waitLock.notifyAll();
        }
        // Listeners are notified only if backup is still enabled after the key check.
        if (backupEnabled) {
            notifyListeners();
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. With loadStored it reads the purchase list once, which
     * clears the store if an entry cannot be converted.
     */
    static void loadPrefs(Context context, boolean loadStored) {
        synchronized (prefsLock) {
            prefs = context.getSharedPreferences("pref_subscription_data", 0);
            prefsEditor = prefs.edit();
            if (loadStored) {
                loadPurchases();
            }
        }
    }

    /**
     * Writes synchronously under prefsLock. It skips the write when the editor is not loaded, but
     * still marks backup data changed.
     */
    static void saveString(String key, String value) {
        synchronized (prefsLock) {
            SharedPreferences.Editor editor = prefsEditor;
            if (editor != null) {
                editor.putString(key, value).commit();
            }
        }
        requestBackup(false);
    }

    /**
     * Stores the plan's encoded name under "b", the key loadPlan reads.
     */
    static void savePlan(SubscriptionPlan plan) {
        waitForPrefs();
        saveStringAsync("b", StringCodec.encode(plan.name()));
    }

    /**
     * Does nothing when loadPurchases returns null. Otherwise it appends, records the keys as
     * pending and rewrites the whole list.
     */
    static void addPurchases(List<Purchase> purchases) {
        List<Purchase> stored = loadPurchases();
        if (stored != null) {
            stored.addAll(purchases);
            MathUtils.copyTo(stored, pendingPurchases, PurchaseKeyExtractor.INSTANCE);
            persistPurchases(stored);
        }
    }

    /**
     * Does nothing when loadPurchases returns null. Otherwise it removes the purchases, forgets
     * their pending keys and rewrites the list.
     */
    static void removePurchases(Collection<Purchase> purchases) {
        List<Purchase> stored = loadPurchases();
        if (stored != null) {
            stored.removeAll(purchases);
            MathUtils.removeMatching(pendingPurchases, purchases, PurchaseKeyExtractor.INSTANCE);
            persistPurchases(stored);
        }
    }

    static void requestBackupAndRestore() {
        requestBackup(true);
    }

    static PurchaseInfo toPurchaseInfo(Purchase purchase) {
        return new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Two purchases match when order IDs are equal and both have the same acknowledged state.
     */
    static boolean isSamePurchase(Purchase first, Purchase second) {
        return first.getOrderId().equals(second.getOrderId()) && first.isAcknowledged() == second.isAcknowledged();
    }

    @Keep
    static class PurchaseInfo {

        @SerializedName("originalJson")
        @Expose
        private String originalJson;
        @SerializedName("signature")
        @Expose
        private String signature;

        public PurchaseInfo(String originalJson, String signature) {
            super();
            this.originalJson = originalJson;
            this.signature = signature;
        }

        @Override
        public String toString() {
            return gson.toJson(this);
        }
    }

    static {
        // Configures the shared Gson to serialise only fields marked @Expose.
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // The TypeToken keeps the generic List<PurchaseInfo> type so fromJson builds PurchaseInfo
        // elements.
        purchaseListType = new TypeToken<List<PurchaseInfo>>() {
        }.getType();
        prefsLock = new Object();
        waitLock = new Object();
        // Synchronized because callers and background tasks both change it.
        pendingPurchases = Collections.synchronizedSet(new HashSet<>());
        restoreRunning = new AtomicBoolean(false);

        currentPlan = SubscriptionPlan.defaultPlan();
        packageName = "";
        initializing = false;
        initialized = false;
        backupEnabled = false;
        allowBackup = false;
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        Logger.info(BGNBackupAgent.class.getSimpleName(), "Backup started.");
        // Holding prefsLock while the framework reads the file keeps saveString and
        // clearStoredPrefs commits from running during the read.
        synchronized (prefsLock) {
            super.onBackup(oldState, data, newState);
        }
        Logger.info(BGNBackupAgent.class.getSimpleName(), "Backup finished.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Backs up the same preference file that loadPrefs opens, under the helper key
        // "subscription_backup".
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(getBaseContext(), "pref_subscription_data");
        addHelper("subscription_backup", helper);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Logger.info(BGNBackupAgent.class.getSimpleName(), "Restore started.");
        synchronized (prefsLock) {
            super.onRestore(data, appVersionCode, newState);
        }
        Logger.info(BGNBackupAgent.class.getSimpleName(), "Restore finished.");
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        Logger.info(BGNBackupAgent.class.getSimpleName(), "On restoration finished callback.");
        // Post-restore work runs on a background task, not in the callback.
        MathUtils.runAsync(new RestoreFinishedTask(this));
    }

    private void restoreFromBase() {
        scheduleRestore(getBaseContext(), true);
    }

    /**
     * Schedules a restore task with after set to true, using this agent's base context.
     */
    public void restore() {
        restoreFromBase();
    }
}
