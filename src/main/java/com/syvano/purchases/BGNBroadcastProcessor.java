/*
 * Receiver that toggles two purchase overrides, "manual premium" and "ignore purchases", when
 * certain marker substrings appear in the broadcast's data string on a debuggable build. Each flag
 * is mirrored in PurchasesManager's static fields and persisted as a marker file in the app's
 * files directory, so on later toggles the file's existence decides the flag. After each change it
 * dispatches a purchases update through PurchasesManager and shows a toast on the main thread. On
 * a non-debuggable build, any broadcast with data clears both flags and deletes both files.
 */
package com.syvano.purchases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;


import java.io.File;
import java.io.IOException;

import app.support2.AppUtils;
import app.support2.Logger;

import ui.Toasts;

public class BGNBroadcastProcessor extends BroadcastReceiver {
    /**
     * Dispatches a purchases update with false as the first argument and the given premium value;
     * every debug branch ends with this call so listeners see the new state.
     */
    private void setManualPremium(boolean value) {
        PurchasesManager.dispatchPurchasesUpdated(false, value);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Falls back to the received context when no application context exists; a null context is
        // caught by the check inside the runnable.
        final Context appContext = context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The work runs off the main thread because it does file I/O, and toasts are posted back
        // with runOnMain.
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (appContext == null || intent == null || intent.getDataString() == null)
                    return;

                // Either the library's debuggable check or the host app's FLAG_DEBUGGABLE bit
                // enables the debug toggles.
                boolean isDebugBuild = AppUtils.isDebuggable()
                        || (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

                if (isDebugBuild) {
                    String data = intent.getDataString();

                    // The markers are tested in this order as an if-else chain, so a data string
                    // containing several markers only triggers the first one that matches.
                    if (data.contains("246362253")) {
                        boolean manualPremium = false;
                        File manualPremiumFile = new File(appContext.getFilesDir(), "activatepurchasesforbgnapps");
                        try {
                            // An existing file means the flag was already on; otherwise the flag
                            // becomes what createNewFile returns, which is false if the file
                            // appeared between the check and the call.
                            if (!manualPremiumFile.exists()) {
                                manualPremium = manualPremiumFile.createNewFile();
                            } else {
                                manualPremium = true;
                            }

                            PurchasesManager.activePurchases = manualPremium;

                            if (manualPremium) {
                                AppUtils.runOnMain(() -> showManualPremiumEnabledToast(appContext));
                            }

                            // Premium is dispatched as the inverse of ignorePurchases, so while
                            // ignore-purchases is on, enabling manual premium still dispatches
                            // false.
                            setManualPremium(!PurchasesManager.ignorePurchases);
                        } catch (IOException e) {
                            Logger.logErrorWithThrowable("BGNBroadcastProcessor", "Manual premium is not enabled for debug mode, exception.", AppUtils.asException(e));
                            AppUtils.runOnMain(() -> showManualPremiumFailedToast(appContext));
                        }
                    } else if (data.contains("2463472253")) {
                        File manualPremiumFile = new File(appContext.getFilesDir(), "activatepurchasesforbgnapps");
                        // The toast appears only when a file was actually deleted, but the flag is
                        // cleared and false is dispatched either way.
                        if (manualPremiumFile.exists() && manualPremiumFile.delete()) {
                            AppUtils.runOnMain(() -> showManualPremiumDisabledToast(appContext));
                        }
                        PurchasesManager.activePurchases = false;
                        setManualPremium(false);
                    } else if (data.contains("246446673")) {
                        File ignorePurchases = new File(appContext.getFilesDir(), "ignorepurchases");
                        try {
                            // exists() short-circuits, so createNewFile runs only when the file is
                            // missing.
                            PurchasesManager.ignorePurchases = ignorePurchases.exists() || ignorePurchases.createNewFile();
                            if (PurchasesManager.ignorePurchases) {
                                AppUtils.runOnMain(() -> showIgnorePurchasesEnabledToast(appContext));
                            }
                            setManualPremium(false);
                        } catch (IOException e) {
                            Logger.logErrorWithThrowable("BGNBroadcastProcessor", "Manual premium is not enabled for debug mode, exception.", AppUtils.asException(e));
                            AppUtils.runOnMain(() -> showIgnorePurchasesFailedToast(appContext));
                        }
                    } else if (data.contains("24686446673")) {
                        PurchasesManager.ignorePurchases = false;
                        File ignorePurchases = new File(appContext.getFilesDir(), "ignorepurchases");
                        if (ignorePurchases.exists() && ignorePurchases.delete()) {
                            AppUtils.runOnMain(() -> showIgnorePurchasesDisabledToast(appContext));
                        }
                        // Re-dispatches the manual premium state that was last set, for example
                        // true if the enable branch ran earlier in this process.
                        setManualPremium(PurchasesManager.activePurchases);
                    }
                }
                // Not a debug build: clear the debug flags and remove their files if found.
                else {
                    Logger.logDebug("BGNBroadcastProcessor", "Broadcast received on release build. Removing files.");
                    // Both in-memory flags are reset before the files are touched, so they are
                    // cleared even if a delete fails.
                    PurchasesManager.ignorePurchases = false;
                    PurchasesManager.activePurchases = false;
                    File manualPremiumFile = new File(appContext.getFilesDir(), "activatepurchasesforbgnapps");
                    if (manualPremiumFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        manualPremiumFile.delete();
                    }
                    File ignorePurchases = new File(appContext.getFilesDir(), "ignorepurchases");
                    if (ignorePurchases.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        ignorePurchases.delete();
                    }
                }
            }

            // These toast helpers are only called from runOnMain lambdas, because toasts must be
            // shown on the main thread.
            private static void showManualPremiumEnabledToast(Context context) {
                Toasts.makeText(context, "Manual premium is enabled for debug mode.", Toast.LENGTH_SHORT).show();
            }

            private static void showManualPremiumFailedToast(Context context) {
                Toasts.makeText(context, "Manual premium is not enabled for debug mode, check logs.", Toast.LENGTH_SHORT).show();
            }

            private static void showManualPremiumDisabledToast(Context context) {
                Toasts.makeText(context, "Manual premium is disabled for debug mode.", Toast.LENGTH_SHORT).show();
            }

            private static void showIgnorePurchasesEnabledToast(Context context) {
                Toasts.makeText(context, "Ignore purchases is enabled.", Toast.LENGTH_SHORT).show();
            }

            private static void showIgnorePurchasesFailedToast(Context context) {
                Toasts.makeText(context, "Ignore purchases is not enabled, check logs.", Toast.LENGTH_SHORT).show();
            }

            private static void showIgnorePurchasesDisabledToast(Context context) {
                Toasts.makeText(context, "Ignore purchases is disabled.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
