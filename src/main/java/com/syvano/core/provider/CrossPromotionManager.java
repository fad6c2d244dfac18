/*
 * Finds which sibling app led the user to this one by reading and writing the cross_promotions
 * tables that apps in a fixed package list expose through their own CPProvider. loadCrossPromotion
 * returns a target cached in default shared preferences under cp_target_package. Without a cache,
 * it queries every other listed app on a background thread for a row naming this package and keeps
 * the one with the latest utc_time. It then caches that target, reports it on the main thread, and
 * asks the listed apps to delete rows naming this package. saveDeepLinkAsync handles the writing
 * side by storing, in this app's own provider, a row that names another package.
 */
package com.syvano.core.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import crosspromotion.CrossPromotionRecord;
import app.support2.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("Range")
public class CrossPromotionManager {
    /**
     * Serves both as the caller allow list checked by CPProvider and as the set of apps searched
     * by resolveBestTarget, which skips this app's own package.
     */
    static final List<String> crossPromotionPackages = new ArrayList<>(Arrays.asList(
            "com.syvano.hypervpn",
            "com.valsalor.netoptimizer",
            "com.sampledev.gamebooster3",
            "com.martianmode.applock",
            "com.sampledev.dnschanger",
            "mobi.bgn.launcher",
            "mobi.bgn.gamingvpn",
            "photo.vault.hide.safe.secret.gallery"
    ));

    public interface CrossPromotionCallback {
        /**
         * Through notifyCallback, success is true exactly when record is non-null; the cached path
         * always passes true.
         */
        void onResult(boolean success, @Nullable CrossPromotionRecord record);
    }

    public static void loadCrossPromotion(Context context, @Nullable CrossPromotionCallback callback) {
        if (context == null) {
            return;
        }

        String targetPackage = getTargetPackage(context);
        // A cached target short-circuits the lookup: the callback runs synchronously on the
        // calling thread with a record built on the spot, whose id is the current time in seconds
        // and utc_time the current time in milliseconds, not values read from any provider.
        if (!targetPackage.isEmpty()) {
            CrossPromotionRecord record = new CrossPromotionRecord(System.currentTimeMillis() / 1000,
                    getTargetPackage(context),
                    System.currentTimeMillis());
            if (callback != null) {
                callback.onResult(true, record);
            }
            return;
        }

        // With no cached target, the provider queries run off the calling thread, and the callback
        // is later posted to the main thread.
        AppUtils.runInBackground(() -> resolveBestTarget(context, callback));
    }

    public static String getTargetPackage(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Yields the default until resolveBestTarget has saved a result.
        return prefs.getString("cp_target_package", "");
    }

    /**
     * Reads the target app's whole table and keeps a row whose target_package equals this app's
     * package; if several rows match, the last one in the cursor wins. Returns null when the app
     * has no launch intent, the cursor is null or empty, or no row matches; a query failure is
     * logged and whatever was found so far is returned.
     */
    private static CrossPromotionRecord queryTargetRecord(Context context, @NonNull String targetPackage) {
        if (context == null) {
            return null;
        }

        CrossPromotionRecord record = null;
        if (!isPackageInstalled(context, targetPackage)) {
            return record;
        }

        try (Cursor cursor = context.getContentResolver()
                .query(CPProvider.crossPromotionUri(targetPackage), null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int targetPackageIndex = cursor.getColumnIndex("target_package");
                int utcTimeIndex = cursor.getColumnIndex("utc_time");

                do {
                    long id = cursor.getLong(idIndex);
                    String pkg = cursor.getString(targetPackageIndex);
                    long utcTime = cursor.getLong(utcTimeIndex);
                    if (context.getPackageName().equals(pkg)) {
                        // The record stores targetPackage, the app that was queried, not pkg, so
                        // the result names the app holding the link, and that is what gets cached.
                        record = new CrossPromotionRecord(id, targetPackage, utcTime);
                    }
                } while (cursor.moveToNext());
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("CrossPromotionManager", "An error occurred while querying target application records.", e);
        }

        return record;
    }

    /**
     * Maps a listed package to a campaign label; any other package falls back to "organic".
     */
    public static String getCampaignName(@NonNull String targetPackage) {
        switch (targetPackage) {
            case "com.syvano.hypervpn":
                return "guardilla_vpn";
            case "com.valsalor.netoptimizer":
                return "net_optimizer";
            case "com.sampledev.gamebooster3":
                return "game_booster";
            case "com.martianmode.applock":
                return "applocker";
            case "com.sampledev.dnschanger":
                return "dns_changer";
            case "mobi.bgn.launcher":
                return "bgn_launcher";
            case "mobi.bgn.gamingvpn":
                return "gaming_vpn";
            case "photo.vault.hide.safe.secret.gallery":
                return "photo_vault";
            default:
                return "organic";
        }
    }

    private static boolean isPackageInstalled(@Nullable Context context, @NonNull String packageName) {
        if (context == null) {
            return false;
        }
        // Here "installed" means the package has a launcher intent, so an installed app with no
        // launcher activity counts as not installed.
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    private static void notifyCallback(@Nullable CrossPromotionCallback callback, @Nullable CrossPromotionRecord record) {
        if (callback != null) {
            callback.onResult(record != null, record);
        }
    }

    private static void resolveBestTarget(@NonNull Context context, @Nullable CrossPromotionCallback callback) {
        CrossPromotionRecord result = null;
        for (String packageName : crossPromotionPackages) {
            if (packageName.equals(context.getPackageName())) {
                continue;
            }
            CrossPromotionRecord record = queryTargetRecord(context, packageName);

            if (record == null) {
                continue;
            }

            // Keeps the latest utc_time across apps; for records at 1000 and 2000 ms the 2000 one
            // wins, and on a tie the app earlier in the list stays because the comparison is
            // strict.
            if (result == null
                    // The other package is the most recent.
                    || record.utcTime() > result.utcTime()) {
                result = record;
            }
        }

        // Save to be used in the future.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only a found target is cached, so a failed search leaves the preference unset and the
        // next load searches again.
        if (result != null) {
            preferences.edit().putString("cp_target_package", result.targetPackage()).apply();
        }

        // Copied into an effectively final local so the lambda can capture it.
        CrossPromotionRecord finalResult = result;
        AppUtils.runOnMain(() -> notifyCallback(callback, finalResult));

        // Cleanup
        if (result != null) {
            // After a target is found, asks each listed app's table, installed ones only, to drop
            // rows naming this package, one background task per app.
            for (String packageName : crossPromotionPackages) {
                deleteDeepLinksAsync(context, packageName, context.getPackageName());
            }
        }
    }

    /**
     * Deletes the rows in targetApp's table whose target_package equals targetPackage; it does
     * nothing when targetApp has no launch intent, and provider errors are logged rather than
     * thrown.
     */
    private static void deleteDeepLinks(Context context, @NonNull String targetApp, @NonNull String targetPackage) {
        if (!isPackageInstalled(context, targetApp)) {
            return;
        }
        try {
            context.getContentResolver().delete(
                    CPProvider.crossPromotionUri(targetApp),
                    "target_package = ?",
                    new String[]{targetPackage});
        } catch (Exception e) {
            Log.e("CrossPromotionManager", "An error occurred while deleting deep link data.", e);
        }
    }

    /**
     * Writes nothing when targetPackage already has a launch intent, so a row is stored only for
     * an app not yet installed.
     */
    private static void saveDeepLink(Context context, @NonNull String targetPackage) {
        if (isPackageInstalled(context, targetPackage)) {
            return;
        }

        // First perform cleanup
        deleteDeepLinksAsync(context, context.getPackageName(), targetPackage);

        try {
            ContentValues contentValue = new ContentValues();
            // _id is in seconds and utc_time in milliseconds: a save at 5500 ms stores _id 5 and
            // utc_time 5500.
            contentValue.put("_id", System.currentTimeMillis() / 1000);
            contentValue.put("target_package", targetPackage);
            contentValue.put("utc_time", System.currentTimeMillis());
            // Targets this app's own provider through CPProvider.contentUri, which holds the real
            // URI only after that provider's onCreate has run.
            context.getContentResolver().insert(CPProvider.contentUri, contentValue);
        } catch (Exception e) {
            Log.e("CrossPromotionManager", "An error occurred while saving deep link data", e);
        }
    }

    /**
     * A null context is ignored; otherwise the provider call runs off the calling thread.
     */
    public static void deleteDeepLinksAsync(Context context, @NonNull String packageName, @NonNull String targetPackage) {
        if (context == null) {
            return;
        }
        AppUtils.runInBackground(() -> deleteDeepLinks(context, packageName, targetPackage));
    }

    /**
     * Same null guard and background dispatch as deleteDeepLinksAsync.
     */
    public static void saveDeepLinkAsync(@NonNull Context context, @NonNull String targetPackage) {
        if (context == null) {
            return;
        }
        AppUtils.runInBackground(() -> saveDeepLink(context, targetPackage));
    }
}
