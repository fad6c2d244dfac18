/*
 * Reads a broadcast's data string off the main thread and switches two debug overrides in
 * AnalyticsHelper, premium and ignore-purchases. Each override is kept both as a marker file in
 * the app's files directory and as a static flag. Toasts are posted to the main thread, and the
 * processor's applyOverride then refreshes AnalyticsHelper. In builds that are neither debuggable
 * nor forced into debug mode, both flags are cleared and both files are deleted.
 */
package com.valsalor.analyticsmodule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.valsalor.analyticsmodule.toast.SafeToast;

import java.io.File;
import java.io.IOException;

class ReceiveRunnable implements Runnable {
    final BGNBroadcastProcessor processor;
    final Context context;
    final Intent intent;

    ReceiveRunnable(BGNBroadcastProcessor processor, Context context, Intent intent) {
        this.processor = processor;
        this.context = context;
        this.intent = intent;
    }

    static void showPremiumEnabled(Context context) {
        SafeToast.makeText(context, "Manual premium is enabled for debug mode.", 0).show();
    }

    static void showPremiumEnableFailed(Context context) {
        SafeToast.makeText(context, "Manual premium is not enabled for debug mode, check logs.", 0).show();
    }

    static void showPremiumDisabled(Context context) {
        SafeToast.makeText(context, "Manual premium is disabled for debug mode.", 0).show();
    }

    static void showIgnoreEnabled(Context context) {
        SafeToast.makeText(context, "Ignore purchases is enabled.", 0).show();
    }

    static void showIgnoreEnableFailed(Context context) {
        SafeToast.makeText(context, "Ignore purchases is not enabled, check logs.", 0).show();
    }

    static void showIgnoreDisabled(Context context) {
        SafeToast.makeText(context, "Ignore purchases is disabled.", 0).show();
    }

    @Override
    public void run() {
        // Intents with no data string are ignored.
        if (context == null || intent == null || intent.getDataString() == null) return;
        boolean debugging = BGNMessagingService.isForcedDebug()
                || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debugging) {
            Logger.info(BGNBroadcastProcessor.class.getSimpleName(), "Broadcast received on release build. Removing files.");
            // Clears both flags and deletes both marker files, then returns without refreshing
            // AnalyticsHelper.
            AnalyticsHelper.ignorePurchasesOverride = false;
            AnalyticsHelper.premiumOverride = false;
            File debugPremium = new File(context.getFilesDir(), "activatepurchasesforbgnapps");
            if (debugPremium.exists()) debugPremium.delete();
            File ignorePurchases = new File(context.getFilesDir(), "ignorepurchases");
            if (ignorePurchases.exists()) ignorePurchases.delete();
            return;
        }
        String data = intent.getDataString();
        // The data string is tested against each marker in turn, and only the first branch that
        // matches runs.
        if (data.contains("246362253")) {
            File debugPremium = new File(context.getFilesDir(), "activatepurchasesforbgnapps");
            try {
                boolean success;
                // An existing file counts as success, and otherwise the result of createNewFile
                // decides the flag.
                if (debugPremium.exists() || debugPremium.createNewFile()) {
                    success = true;
                } else {
                    success = false;
                }
                AnalyticsHelper.premiumOverride = success;
                if (success) {
                    MathUtils.runOnMain(new DebugPremiumOnTask(context));
                }
                // Revalidates only while ignorePurchasesOverride is off; with it on, the refresh
                // runs with revalidate false.
                processor.applyOverride(!AnalyticsHelper.ignorePurchasesOverride && true);
            } catch (IOException e) {
                Logger.warn(BGNBroadcastProcessor.class.getSimpleName(), "Manual premium is not enabled for debug mode, exception.", BGNMessagingService.asDebugException(e));
                MathUtils.runOnMain(new DebugPremiumOnErrorTask(context));
            }
        } else if (data.contains("2463472253")) {
            File debugPremium = new File(context.getFilesDir(), "activatepurchasesforbgnapps");
            if (debugPremium.exists() && debugPremium.delete()) {
                MathUtils.runOnMain(new DebugPremiumOffTask(context));
            }
            // The flag is cleared even when the file was absent or could not be deleted; the toast
            // appears only after an actual delete.
            AnalyticsHelper.premiumOverride = false;
            processor.applyOverride(false);
        } else if (data.contains("246446673")) {
            File ignorePurchases = new File(context.getFilesDir(), "ignorepurchases");
            try {
                boolean success;
                if (ignorePurchases.exists() || ignorePurchases.createNewFile()) {
                    success = true;
                } else {
                    success = false;
                }
                AnalyticsHelper.ignorePurchasesOverride = success;
                if (success) {
                    MathUtils.runOnMain(new DebugIgnoreOnTask(context));
                }
                // Refreshes without revalidation.
                processor.applyOverride(false);
            } catch (IOException e) {
                Logger.warn(BGNBroadcastProcessor.class.getSimpleName(), "Manual premium is not enabled for debug mode, exception.", BGNMessagingService.asDebugException(e));
                MathUtils.runOnMain(new DebugIgnoreOnErrorTask(context));
            }
        } else if (data.contains("24686446673")) {
            // The flag is cleared before the file delete is attempted, and the toast appears only
            // when a file was actually deleted.
            AnalyticsHelper.ignorePurchasesOverride = false;
            File ignorePurchases = new File(context.getFilesDir(), "ignorepurchases");
            if (ignorePurchases.exists() && ignorePurchases.delete()) {
                MathUtils.runOnMain(new DebugIgnoreOffTask(context));
            }
            // Revalidates only while the premium override is still on.
            processor.applyOverride(AnalyticsHelper.premiumOverride);
        }
    }
}
