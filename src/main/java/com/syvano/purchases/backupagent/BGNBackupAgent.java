/*
 * Keeps a copy of the app's purchases, their order IDs and the subscription state in a private
 * SharedPreferences file that Android's backup service saves and restores through a
 * SharedPreferencesBackupHelper. init starts initialization on a background thread; until it
 * finishes, waitForPrefs blocks callers that are off the main thread on restoreLock. Values are
 * stored under key "a" (the purchase list as JSON), "b" (the state name) and "c" (the set of order
 * IDs), each passed through StringCodec. Writes go through savePrefAsync on background threads and
 * notify BackupManager, while pendingPurchaseIds tracks order IDs already queued for merging so
 * repeated saves are skipped. After a system restore, the preferences are reopened and the
 * purchases reloaded.
 */
package com.syvano.purchases.backupagent;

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
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.android.billingclient.api.Purchase;
import com.syvano.analytics.ErrorReporter;
import com.syvano.core.BGNAppInterface;
import com.syvano.purchases.SubscriptionState;
import com.syvano.utils.BGNUtils;
import com.syvano.webservice.StringCodec;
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

import app.support2.Logger;

import org.json.JSONException;

import app.network.GsonHolder;

public class BGNBackupAgent extends BackupAgentHelper {
    /**
     * Assigned by loadPrefs under prefsLock and null until that asynchronous load runs; while the
     * editor is null, savePrefAsync and savePref skip writing.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * prefsLock guards preference access and the backup and restore passes; restoreLock guards the
     * initializing and ready flags and is the monitor that waitForPrefs waits on.
     */
    private static final Object prefsLock = new Object();
    private static final Object restoreLock = new Object();
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Type purchaseListType = new TypeToken<List<PurchaseInfo>>() {}.getType();
    /**
     * Order IDs already scheduled for merging; mergeAndSave returns early when every ID in a batch
     * is already here.
     */
    private static final Set<String> pendingPurchaseIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set while a requested restore runs, so that a second request does not start another; cleared
     * in restoreFinished.
     */
    private static final AtomicBoolean restoreInProgress = new AtomicBoolean(false);
    /**
     * Filled lazily by loadPurchaseIds and extended by savePurchaseIds; null until the first
     * successful load.
     */
    private static Set<String> cachedPurchaseIds;
    /**
     * The last state passed to setSubscriptionState, used only to skip saving a state that has not
     * changed.
     */
    private static SubscriptionState subscriptionState = SubscriptionState.defaultState();
    private static Application application;
    private static String packageName = "";
    private static boolean backupInitializing = false;
    private static boolean backupReady = false;
    private static boolean backupEnabled = false;

    /**
     * Set in init from the FLAG_ALLOW_BACKUP bit of the application info, and returned by
     * isLargeHeap.
     */
    private static boolean largeHeap = false;

    /**
     * Stored form of a Purchase: its original JSON and signature, which is enough for toPurchase
     * to rebuild it.
     */
    @Keep
    private static class PurchaseInfo {
        public PurchaseInfo(String originalJson, String signature) {
            this.originalJson = originalJson;
            this.signature = signature;
        }

        @Expose
        @SerializedName("originalJson")
        private String originalJson;

        @Expose
        @SerializedName("signature")
        private String signature;

        @Override
        public String toString() {
            return gson.toJson(this);
        }
    }

    /**
     * Dedupe test used by savePurchaseInfos: two purchases with equal order IDs count as one
     * unless their acknowledged flags differ.
     */
    private static boolean isSameOrder(Purchase p1, Purchase p2) {
        return p1.getOrderId().equals(p2.getOrderId()) && p1.isAcknowledged() == p2.isAcknowledged();
    }

    /**
     * Dedupe test used by loadPurchases: two purchases count as one when they have the same order
     * ID and the same auto-renewing flag.
     */
    private static boolean isSamePurchase(Purchase p1, Purchase p2) {
        return p1.getOrderId().equals(p2.getOrderId()) && p1.isAutoRenewing() == p2.isAutoRenewing();
    }

    /**
     * First marks the backup data as changed; with requestRestore it also starts a restore unless
     * one is already in progress. Any Throwable is swallowed, so a failure here never reaches the
     * caller.
     */
    private static void notifyBackupManager(boolean requestRestore) {
        try {
            BackupManager.dataChanged(packageName);

            if (requestRestore) {
                // getAndSet claims the in-progress flag atomically, so when two callers race only
                // one of them requests a restore.
                if (application != null && !restoreInProgress.getAndSet(true)) {
                    BackupManager backupManager = new BackupManager(application);
                    backupManager.requestRestore(new RestoreObserver() {
                        @Override
                        public void onUpdate(int nowBeingRestored, String currentPackage) {
                            super.onUpdate(nowBeingRestored, currentPackage);
                            Logger.logDebug("BGNBackupAgent", BGNUtils.format("Backup restore onUpdate called with state %1$d on package: %2$s", nowBeingRestored, currentPackage));
                        }

                        @Override
                        public void restoreFinished(int error) {
                            super.restoreFinished(error);
                            // Clears the flag so a later requestRestore2 can start a new restore;
                            // an error code of 0 is logged as success.
                            restoreInProgress.set(false);
                            Logger.logDebug("BGNBackupAgent", BGNUtils.format("Restore finished, success: %s", error == 0));
                        }

                        @Override
                        public void restoreStarting(int numPackages) {
                            super.restoreStarting(numPackages);
                            Logger.logDebug("BGNBackupAgent", BGNUtils.format("Backup restore is starting with number of packages: %d", numPackages));
                        }
                    });
                } else {
                    Logger.logDebug("BGNBackupAgent", "Backup restore is already called and in progress.");
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on a background thread started by init. When backup is active it validates the manifest
     * backup key and schedules the preference load. It then marks initialization finished, wakes
     * any thread blocked in waitForPrefs, and requests a restore if backup is still enabled.
     */
    private static void initializeBackup(Context context) {
        String backupKey = "";
        boolean missingBackupKey = false;
        boolean requiredBackupKey = false;
        // Check the backup metadata in AndroidManifest.xml.
        if (isBackupActive()) {
            synchronized (prefsLock) {
                try {
                    ApplicationInfo ai = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
                    backupKey = ai.metaData.getString("com.google.android.backup.api_key", "");
                    // With logging on, an empty key throws IllegalStateException and a non-empty
                    // key other than "unused" throws IllegalArgumentException; with logging off,
                    // neither case throws.
                    missingBackupKey = TextUtils.isEmpty(backupKey) && BGNUtils.isLoggingEnabled();
                    requiredBackupKey = !TextUtils.isEmpty(backupKey) && !"unused".equals(backupKey) && BGNUtils.isLoggingEnabled();
                } catch (Exception e) {
                    if (BGNUtils.isLoggingEnabled())
                        Logger.logErrorWithThrowable("BGNBackupAgent", "Exception while initializing backup agent.", e);
                }

                if (missingBackupKey){
                    throw new IllegalStateException("The application must contain the backup metadata key. " +
                            "For more information, check com.syvano.purchases.backupagent.BGNBackupAgent. " +
                            "You can also disable the backup by overriding \"isBackupRequired\" in the BGNApplication class and returning false.");
                }
                if (requiredBackupKey) {
                    throw new IllegalArgumentException("The recent update regarding to Android Backup Service requires the " +
                            "\"unused\" value to be used. Please remove the metadata value in the AndroidManifest.xml of the " +
                            "project and let the library implement it.");
                }

                // An empty key, including the case where reading the metadata threw, reports the
                // problem and disables backup; the load below is still scheduled.
                if (TextUtils.isEmpty(backupKey)) {
                    ErrorReporter.reportException(new IllegalStateException("Backup key is not found in AndroidManifest, backup is disabled."));
                    backupEnabled = false;
                }

                // Load the preferences.
                loadPrefsAsync(context, false);
            }
        }

        // Signal backup initialization finished.
        synchronized (restoreLock) {
            // The flags are set under the same lock that waitForPrefs checks them under, and
            // notifyAll wakes every thread waiting there.
            backupReady = true;
            backupInitializing = false;
            restoreLock.notifyAll();
        }

        // Request a restore of the backed-up data.
        if (backupEnabled) requestRestore2();
    }

    /**
     * Opens the subscription preferences file and a fresh editor under prefsLock. When
     * reloadPurchases is set, loadPurchases runs while the lock is held; Java monitors are
     * reentrant, so its own synchronized block on prefsLock does not deadlock.
     */
    private static void loadPrefs(Context context, boolean reloadPurchases) {
        synchronized (prefsLock) {
            prefs = context.getSharedPreferences("pref_subscription_data", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            // Reload the purchases from the new preferences, e.g. after a restore.
            if (reloadPurchases) {
                loadPurchases();
            }
        }
    }

    /**
     * Called after a system restore has replaced the preferences file, so that prefs and
     * prefsEditor are reassigned from it.
     */
    private void restorePrefs() {
        // Reload the preferences after a restore.
        loadPrefsAsync(getBaseContext(), true);
    }

    /**
     * Backup counts as active only after init has set the package name, and only while
     * backupEnabled is true.
     */
    private static boolean isBackupActive() {
        return !TextUtils.isEmpty(packageName) && backupEnabled;
    }

    /**
     * commit writes synchronously, which is why this only runs on background threads through
     * savePrefAsync; BackupManager is notified even when the editor is null.
     */
    private static void savePref(String key, String value) {
        synchronized (prefsLock) {
            if (prefsEditor != null) {
                prefsEditor.putString(key, value).commit();
            }
        }

        notifyBackupManager(false);
    }

    /**
     * Returns without writing when backup is inactive or the preferences are not loaded yet, so
     * early saves are dropped rather than queued.
     */
    private static void savePrefAsync(final String key, final String value) {
        if (!isBackupActive()) return;
        if (prefsEditor == null) return;

        BGNUtils.runAsync(() -> savePref(key, value));
    }

    /**
     * Waits for initialization, then stores the encoded enum name under key "b".
     */
    private static void saveSubscriptionState(SubscriptionState subscriptionState) {
        waitForPrefs();
        savePrefAsync("b", StringCodec.encode(subscriptionState.name()));
    }

    /**
     * Blocks only when called off the main thread and only while initialization is running; on the
     * main thread it logs and returns at once. The flags are checked again inside the lock so that
     * a notifyAll arriving between the first check and wait() is not missed, and an interrupt ends
     * the wait early.
     */
    private static void waitForPrefs() {
        if (BGNUtils.isMainThread()) {
            if (BGNUtils.isLoggingEnabled())
                Logger.logErrorWithThrowable("BGNBackupAgent", "waitForPrefs called from main thread.", new Throwable());

            return;
        }

        if (!backupInitializing || backupReady) return;

        synchronized (restoreLock) {
            if (!backupInitializing || backupReady) return;

            try {
                restoreLock.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Runs on a background thread. loadPurchases returns null when backup is inactive or a stored
     * entry fails to parse, and in that case nothing is saved.
     */
    private static void mergePurchases(List<Purchase> purchases) {
        // Load current purchases, merge them and save the merged purchases.
        List<Purchase> mergedPurchases = loadPurchases();

        if (mergedPurchases != null) {
            // Merge the current purchases with the given ones.
            mergedPurchases.addAll(purchases);
            // Puts the order IDs of all merged purchases, including the ones already stored, into
            // the pending set.
            BGNUtils.addAllByKey(mergedPurchases, pendingPurchaseIds, Purchase::getOrderId);
        }

        if (mergedPurchases != null) {
            savePurchaseInfos(mergedPurchases);
        }
    }

    /**
     * Match test for removeContainedPurchases; reads the cached ID set, which is loaded on first
     * use.
     */
    private static boolean containsPurchaseId(Purchase p) {
        return loadPurchaseIds().contains(p.getOrderId());
    }

    /**
     * removeAll matches the freshly parsed purchases against the given ones using Purchase.equals,
     * and the given order IDs leave the pending set.
     */
    private static void removePurchases(final Collection<Purchase> purchases) {
        // Load current purchases, remove the given ones, and then save the remaining purchases.
        List<Purchase> removedPurchases = loadPurchases();

        if (removedPurchases != null) {
            removedPurchases.removeAll(purchases);
            BGNUtils.removeAllByKey(pendingPurchaseIds, purchases, Purchase::getOrderId);
        }

        if (removedPurchases != null) {
            savePurchaseInfos(removedPurchases);
        }
    }

    private static void requestRestoreNow() {
        notifyBackupManager(true);
    }

    private static PurchaseInfo toPurchaseInfo(Purchase p) {
        return new PurchaseInfo(p.getOriginalJson(), p.getSignature());
    }

    /**
     * Each call with an Application records it and its largeHeap flag. Only the first call gets
     * past the restoreLock check; later calls return once initialization has started or finished.
     * backupEnabled is true for contexts that do not implement BGNAppInterface.
     */
    @SuppressLint("CommitPrefEdits")
    public static void init(Context context) {
        if (context instanceof Application) {
            // Initialize the utilities with the given application.
            BGNUtils.init(context);
            application = (Application) context;
            largeHeap = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
        }

        synchronized (restoreLock) {
            if (backupInitializing || backupReady) return;
            backupInitializing = true;
            backupEnabled = !(context instanceof BGNAppInterface) || ((BGNAppInterface) context).isBackupRequired();
        }

        // Use the application context for the package name.
        if (context.getApplicationContext() != context) {
            context = context.getApplicationContext();
        }

        packageName = context.getPackageName();

        // Initialization is scheduled only when the preferences are not loaded yet; the lambda
        // needs an effectively final variable, hence the copy.
        if (prefs == null || prefsEditor == null) {
            Context safeContext = context;
            BGNUtils.runAsync(() -> initializeBackup(safeContext));
        }
    }

    /**
     * Removes from the given collection, in place, each purchase whose order ID is in the set
     * saved by savePurchaseIds.
     */
    public static void removeContainedPurchases(Collection<Purchase> purchases) {
        BGNUtils.removeIfMatch(purchases, BGNBackupAgent::containsPurchaseId);
    }

    /**
     * The IDs leave the pending set immediately on the caller's thread, so a following save of the
     * same purchases is not skipped; the stored list is rewritten in the background.
     */
    public static void forgetPurchases(final Collection<Purchase> purchases) {
        if (!isBackupActive()) return;

        if (purchases.size() == 0) return;

        BGNUtils.removeAllByKey(pendingPurchaseIds, purchases, Purchase::getOrderId);
        BGNUtils.runAsync(() -> removePurchases(purchases));
    }

    /**
     * Runs the restore request on a background thread.
     */
    public static void requestRestore2() {
        BGNUtils.runAsync(BGNBackupAgent::requestRestoreNow);
    }

    /**
     * Deduplicates the given collection in place, converts each purchase to a PurchaseInfo, and
     * stores the encoded JSON array under key "a". Example: two entries with order ID X that are
     * both acknowledged are stored once.
     */
    private static void savePurchaseInfos(Collection<Purchase> purchases) {
        final ArrayList<PurchaseInfo> purchaseInfos = new ArrayList<>();

        // Eliminate any duplicated purchases.
        BGNUtils.removeDuplicatesBy(purchases, BGNBackupAgent::isSameOrder);
        BGNUtils.addAllByKey(purchases, purchaseInfos, BGNBackupAgent::toPurchaseInfo);
        String encodedValue = StringCodec.encode(gson.toJson(purchaseInfos));
        waitForPrefs();
        savePrefAsync("a", encodedValue);
    }

    /**
     * Does nothing before init has set the package name, for null, or for the same state as last
     * time. The in-memory value changes at once and the write follows on a background thread.
     */
    public static void setSubscriptionState(SubscriptionState state) {
        if (TextUtils.isEmpty(packageName)) return;

        if (state != null && subscriptionState != state) {
            subscriptionState = state;
            BGNUtils.runAsync(() -> saveSubscriptionState(state));
        }
    }

    /**
     * Skips empty batches and batches whose order IDs are all already pending. Otherwise it marks
     * them pending before the background merge, so an immediate second call with the same
     * purchases returns early.
     */
    private static void mergeAndSave(final List<Purchase> purchases) {
        if (!isBackupActive()) return;

        if (purchases.size() == 0) return;

        if (BGNUtils.containsAllByKey(pendingPurchaseIds, purchases, Purchase::getOrderId)) return;
        BGNUtils.addAllByKey(purchases, pendingPurchaseIds, Purchase::getOrderId);

        BGNUtils.runAsync(() -> mergePurchases(purchases));
    }

    public static void saveAllPurchases(Collection<Purchase> purchases) {
        // Copies the collection into a list, which mergeAndSave requires.
        mergeAndSave(new ArrayList<>(purchases));
    }

    /**
     * Stores under key "c" the union of the given order IDs and those already saved, and skips the
     * write when all of them are present. Example: with {A} saved, passing A and B stores {A, B}.
     * The cache is extended even if savePrefAsync drops the write.
     */
    public static void savePurchaseIds(Collection<Purchase> purchases) {
        Set<String> purchaseIds = loadPurchaseIds();
        // loadPurchaseIds returns null when the stored value cannot be decoded, and then only the
        // given IDs are saved.
        if (purchaseIds != null && BGNUtils.containsAllByKey(purchaseIds, purchases, Purchase::getOrderId)) return;
        Set<String> newIds = new HashSet<>();
        BGNUtils.addAllByKey(purchases, newIds, Purchase::getOrderId);
        if (purchaseIds != null) newIds.addAll(purchaseIds);

        String encodedPurchaseIds = StringCodec.encode(GsonHolder.compactGson.toJson(newIds));
        savePrefAsync("c", encodedPurchaseIds);
        if (cachedPurchaseIds != null) {
            cachedPurchaseIds.addAll(newIds);
        }
    }

    /**
     * Returns null for JSON that cannot be parsed; loadPurchases treats any null as corrupt data.
     */
    private static Purchase toPurchase(PurchaseInfo info) {
        try {
            return new Purchase(info.originalJson, info.signature);
        } catch (JSONException e) {
            Logger.logWarningWithThrowable("BGNBackupAgent", "Error while parsing subscription info.", e);
        }

        return null;
    }

    /**
     * Clears the pending IDs and removes the stored purchase list, since putString with a null
     * value removes the key in SharedPreferences.
     */
    public static void clearPending() {
        if (!isBackupActive()) return;

        pendingPurchaseIds.clear();
        waitForPrefs();
        savePrefAsync("a", null);
    }

    /**
     * On the first call it reads key "c": an empty value gives an empty set, while a value that
     * fails to decode or parse leaves the cache null, so the next call tries again.
     */
    private static Set<String> loadPurchaseIds() {
        if (cachedPurchaseIds == null) {
            waitForPrefs();
            String encodedPurchaseIds = prefs.getString("c", "");

            if (!TextUtils.isEmpty(encodedPurchaseIds)) {
                String json = StringCodec.decode(encodedPurchaseIds);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        Type type = new TypeToken<Set<String>>() {}.getType();
                        Set<String> purchaseIds = GsonHolder.compactGson.fromJson(json, type);
                        cachedPurchaseIds = new HashSet<>();
                        cachedPurchaseIds.addAll(purchaseIds);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                cachedPurchaseIds = new HashSet<>();
            }
        }

        return cachedPurchaseIds;
    }

    public static SubscriptionState loadSubscriptionState() {
        if (!isBackupActive()) return SubscriptionState.defaultState();
        waitForPrefs();
        String state = "";

        synchronized (prefsLock) {
            state = prefs.getString("b", "");
        }

        if (!TextUtils.isEmpty(state)) {
            // valueOf throws IllegalArgumentException if the decoded name matches no constant.
            SubscriptionState loadedState = SubscriptionState.valueOf(StringCodec.decode(state));
            List<Purchase> purchases = loadPurchases();
            if (purchases != null && purchases.size() > 0) {
                // Sorting by purchase time in ascending order puts the newest purchase last, and
                // that one becomes the state's latest purchase; with times 100 and 250, the
                // purchase at 250 is chosen.
                Collections.sort(purchases, new Comparator<Purchase>() {
                    @Override
                    public int compare(Purchase p1, Purchase p2) {
                        return Long.compare(p1.getPurchaseTime(), p2.getPurchaseTime());
                    }
                });
                loadedState.setLatestPurchase(purchases.get(purchases.size() - 1));
            }

            return loadedState;
        }

        return SubscriptionState.defaultState();
    }

    /**
     * Returns null when backup is inactive or any stored entry fails to parse, an empty list when
     * nothing is stored, and otherwise the parsed purchases with duplicates removed.
     */
    public static List<Purchase> loadPurchases() {
        if (!isBackupActive()) return null;

        waitForPrefs();
        List<Purchase> purchases = new ArrayList<>();
        String encodedPurchases = "";

        synchronized (prefsLock) {
            encodedPurchases = prefs.getString("a", "");
        }

        if (TextUtils.isEmpty(encodedPurchases)) {
            return purchases;
        }

        String decodedPurchases = StringCodec.decode(encodedPurchases);
        List<PurchaseInfo> purchaseInfos = gson.fromJson(decodedPurchases, purchaseListType);
        if (purchaseInfos == null) purchaseInfos = new ArrayList<>();
        Set<PurchaseInfo> purchaseInfoSet = new LinkedHashSet<>(purchaseInfos);
        BGNUtils.addAllByKey(purchaseInfoSet, purchases, BGNBackupAgent::toPurchase);

        // A single unparsable entry discards the whole stored list through clearPending, and
        // callers see null.
        if (purchases.contains(null)) {
            clearPending();
            return null;
        }

        BGNUtils.removeDuplicatesBy(purchases, BGNBackupAgent::isSamePurchase);
        return purchases;
    }

    /**
     * Both null and an empty list count as having no purchases.
     */
    public static boolean hasPurchases() {
        List<Purchase> purchases = loadPurchases();
        return purchases != null && purchases.size() > 0;
    }

    private static void loadPrefsAsync(final Context context, boolean reloadPurchases) {
        BGNUtils.runAsync(() -> loadPrefs(context, reloadPurchases));
    }

    /**
     * Returns the FLAG_ALLOW_BACKUP bit captured in init, or false if init never received an
     * Application.
     */
    public static boolean isLargeHeap() {
        return largeHeap;
    }

    public static boolean isBackupEnabled() {
        return backupEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers a SharedPreferencesBackupHelper under the key "subscription_backup" for the
        // subscription preferences, so the system includes them in backup and restore.
        addHelper("subscription_backup", new SharedPreferencesBackupHelper(getBaseContext(), "pref_subscription_data.xml"));
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        Logger.logDebug("BGNBackupAgent", "Backup started.");
        // Holding prefsLock keeps the backup pass from overlapping a preference load or write in
        // this process.
        synchronized (prefsLock) {
            super.onBackup(oldState, data, newState);
        }
        Logger.logDebug("BGNBackupAgent", "Backup finished.");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Logger.logDebug("BGNBackupAgent", "Restore started.");
        // Holding prefsLock keeps the restore pass from overlapping a preference load or write in
        // this process.
        synchronized (prefsLock) {
            super.onRestore(data, appVersionCode, newState);
        }
        Logger.logDebug("BGNBackupAgent", "Restore finished.");
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        Logger.logDebug("BGNBackupAgent", "On restoration finished callback.");
        // Reopens the preferences and reloads the purchases off the main thread once the restored
        // file is in place.
        BGNUtils.runAsync(this::restorePrefs);
    }
}
