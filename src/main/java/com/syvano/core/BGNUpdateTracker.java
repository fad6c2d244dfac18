/*
 * Checks Google Play for a flexible in-app update and, when one is available, starts the update
 * flow once the activity can show it. The FocusListener is told on the main thread whether a popup
 * will appear. A finished check is remembered for six hours in static volatile fields. During that
 * time, calls that pass a listener get false at once. resetUpdateState clears this memory.
 */
package com.syvano.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.preference.PreferenceManager;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.analytics.CrashReporter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.concurrent.TimeUnit;

import app.support2.AppUtils;

public class BGNUpdateTracker {
    /**
     * Six hours is 21,600,000 ms, compared against SystemClock.elapsedRealtime.
     */
    private static final long CHECK_DELTA = TimeUnit.HOURS.toMillis(6);

    private static volatile boolean checkFinished = false;
    private static volatile long lastCheckTime = -1L;

    @SuppressLint("ApplySharedPref")
    static void dispatchUpdateCheck(BgnBaseActivity activity, int requestCode, final FocusListener focusListener) {
        // The check starts from a task posted through AppUtils.runOnMainFront, not on the caller's
        // stack.
        AppUtils.runOnMainFront(() -> runUpdateCheck(activity, requestCode, focusListener));
    }

    public static void checkForUpdates(BgnBaseActivity activity, final FocusListener focusListener) {
        // Request code 125 is what the activity receives in its result callback for the update
        // flow.
        dispatchUpdateCheck(activity, 125, focusListener);
    }

    static void performUpdateCheck(Activity activity, final int requestCode, final FocusListener focusListener) {
        // The six-hour memory is consulted only when a listener is given. A null listener always
        // leads to a fresh query.
        if (isRecentlyChecked() && focusListener != null) {
            AppUtils.runOnMainFront(new Runnable() {
                @Override
                public void run() {
                    if (focusListener != null) focusListener.onFocusChanged(false);
                }
            });
            return;
        }
        try {
            Context appContext = activity.getApplicationContext();
            PackageManager packageManager = appContext.getPackageManager();
            String versionName;
            // A missing package only changes the version label sent with analytics; the check goes
            // on.
            try {
                versionName = packageManager.getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException exc) {
                exc.printStackTrace();
                versionName = "Unknown-01";
            }
            final String appVersion = versionName;

            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(final AppUpdateInfo info) {
                    boolean isAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
                    boolean allowedFlexible = info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
                    // Immediate-only updates are treated like no update, so the listener hears
                    // false.
                    if (!isAvailable || !allowedFlexible) {
                        finishUpdateCheck(focusListener, false);
                        return;
                    }

                    final Runnable showUpdateRunnable = () -> showUpdatePopup(appUpdateManager, info, activity, requestCode, appVersion);

                    if (activity instanceof BgnBaseActivity) {
                        BgnBaseActivity castedActivity = ((BgnBaseActivity) activity);
                        // If the application is ready, the popup is queued through runWhenReady
                        // and the listener hears true right away. Otherwise the listener hears
                        // true first, and the popup is then handed to runWhenSafe in the same
                        // main-thread task.
                        if (castedActivity.getBgnApplication().isReady()) {
                            castedActivity.getBgnApplication().runWhenReady(showUpdateRunnable);
                            finishUpdateCheck(focusListener, true);
                        } else {
                            finishUpdateCheckWith(focusListener, true, () -> postWhenResumed(castedActivity, showUpdateRunnable));
                        }
                    } else if (activity instanceof ComponentActivity) {
                        ComponentActivity castedActivity = ((ComponentActivity) activity);
                        castedActivity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
                            @Override
                            public void onResume(@NonNull androidx.lifecycle.LifecycleOwner owner) {
                                showUpdateRunnable.run();
                                owner.getLifecycle().removeObserver(this);
                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishUpdateCheck(focusListener, false);
                }
            });
        } catch (Exception e) {
            // Setup errors go straight to the listener on the current thread and are not
            // remembered.
            if (focusListener != null) focusListener.onFocusChanged(false);
        }
    }

    /**
     * Returns false only when the stored app name equals this package and the stored target URL is
     * non-empty. A null context counts as allowed.
     */
    public static boolean isTrackingAllowed(Context context) {
        if (context == null)
            return true;

        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return !context.getPackageName().equals(defPrefs.getString("com.samplevendor.analyticsmodule.NON_USED_APP", "")) ||
                TextUtils.isEmpty(defPrefs.getString("com.samplevendor.analyticsmodule.NON_USED_TARGET_URL", ""));
    }

    public static boolean isRecentlyChecked() {
        // For example, a check finished at 1,000,000 ms since boot stays recent until 22,600,000
        // ms. The lastCheckTime > 0 test excludes the reset value -1.
        return checkFinished && lastCheckTime > 0 && SystemClock.elapsedRealtime() < (lastCheckTime + CHECK_DELTA);
    }

    private static void runUpdateCheck(BgnBaseActivity activity, int requestCode, final FocusListener listener) {
        performUpdateCheck(activity, requestCode, listener);
    }

    private static void showUpdatePopup(final AppUpdateManager appUpdateManager,
                                        final AppUpdateInfo info,
                                        Activity activity,
                                        int requestCode,
                                        String versionName) {
        try {
            // A failed launch is sent to CrashReporter. The analytics event is sent only when the
            // launch call returned without throwing.
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, requestCode);
            BgnAnalytics.newEventForKey(activity, "update_popup_view").addParam("app_version", versionName).send();
        } catch (Exception ex) {
            CrashReporter.logException(new Exception("Exception while calling update popup. Check cause for details.", ex));
        }
    }

    static void notifyUpdateState(Context context, boolean inProgress) {
    }

    /**
     * Clears the six-hour memory, so the next call queries Play again.
     */
    static void resetUpdateState() {
        checkFinished = false;
        lastCheckTime = -1L;
    }

    private static void finishUpdateCheck(final FocusListener focusListener, final boolean visible) {
        finishUpdateCheckWith(focusListener, visible, null);
    }

    /**
     * The check is marked finished before any callback runs. With a listener, it hears the result
     * first and afterFinish runs next in the same main-thread task. Without one, afterFinish is
     * still posted on its own.
     */
    private static void finishUpdateCheckWith(final FocusListener focusListener, final boolean visible, Runnable afterFinish) {
        markCheckFinished();
        if (focusListener != null) {
            AppUtils.runOnMainFront(new Runnable() {
                @Override
                public void run() {
                    if (focusListener != null) focusListener.onFocusChanged(visible);
                    if (afterFinish != null) afterFinish.run();
                }
            });
        } else if (afterFinish != null) {
            AppUtils.runOnMainFront(afterFinish);
        }
    }

    private static void markCheckFinished() {
        checkFinished = true;
        lastCheckTime = SystemClock.elapsedRealtime();
    }

    private static void postWhenResumed(BgnBaseActivity resumed, Runnable task) {
        resumed.runWhenSafe(task);
    }
}
