/*
 * Static access to privacy consent flags kept in the default SharedPreferences, plus rules
 * deciding when a privacy dialog applies. init must run before any other method, because every
 * reader uses the static prefs and editor fields; later init calls keep the first instance. The
 * rules combine the stored flags with the subscription state from RevenueCatPurchaseManager, a
 * build flag and a debug-panel setting.
 */
package com.valsalor.netoptimizer.utils.alertdialog;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.debugpanel.DebugPanelSettings;

import app.support2.BuildFlags;
import purchase.RevenueCatPurchaseManager;

public class PrivacyPrefs {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static void init(@NonNull Context context) {
        if (prefs == null || editor == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            editor = prefs.edit();
        }
    }

    public static boolean isPrivacyAccepted() {
        // Either the privacyCheck or the privacyCheckV2 key counts as accepted; both default to
        // false.
        return prefs.getBoolean("privacyCheck", false) || prefs.getBoolean("privacyCheckV2", false);
    }

    public static boolean isPrivacyNoteShown() {
        return prefs.getBoolean("privacyNote", false);
    }

    public static boolean isPrivacyAcceptedWithSdks() {
        // Unlike isPrivacyAccepted, this reads only privacyCheck, and third-party SDKs count as
        // allowed until turned off.
        return prefs.getBoolean("privacyCheck", false) && isThirdPartySdksAllowed();
    }

    public static boolean isThirdPartySdksAllowed() {
        return prefs.getBoolean("thirdPartySdks", true);
    }

    public static void setThirdPartySdksAllowed(@NonNull Context context, boolean allowed) {
        // Stored asynchronously with apply(), then passed to analytics only when the application
        // context is an Application.
        editor.putBoolean("thirdPartySdks", allowed).apply();

        var appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            BgnAnalytics.setThirdPartyEnabled((Application) appContext, allowed);
        }
    }

    public static void markPrivacyNoteShown() {
        editor.putBoolean("privacyNote", true).apply();
    }

    public static boolean shouldShowPrivacyDialog() {
        // With an active subscription the answer comes from the debug panel's show-ads setting.
        // Otherwise it is the negation of needsPrivacyDialog; for example, accepted consent with
        // the note not yet shown and no suppression flag gives false.
        if(RevenueCatPurchaseManager.INSTANCE.isActive()) {
            return DebugPanelSettings.isShowAds();
        }
        return  !RevenueCatPurchaseManager.INSTANCE.isActive() &&
                (!needsPrivacyDialog());
    }

    public static boolean needsPrivacyDialog() {
        return !BuildFlags.privacyDialogSuppressed &&
                PrivacyPrefs.isPrivacyAccepted() &&
                !PrivacyPrefs.isPrivacyNoteShown() && !RevenueCatPurchaseManager.INSTANCE.isActive();
    }
}
