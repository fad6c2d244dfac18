/*
 * Tracks the outcome of requests for overlay permission, as reported by
 * MainActivity.canDrawOverlays, and sends each outcome as an analytics event. Callers record a
 * pending request through applyState. refresh hands the evaluation to a daemon thread pool, where
 * OverlayState.evaluate compares the stored state with the current grant, sends the event for the
 * resolved state and stores the plain granted or not-granted result. The last state is kept in
 * default SharedPreferences as an enum ordinal. A single updating flag keeps evaluations from
 * overlapping, and a suppressed flag set by applyState is cleared whenever an activity other than
 * the permission activity resumes.
 */
package app.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.syvano.analytics.BgnAnalytics;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.activities.PermissionOpenerActivity;

import app.splash.ActivityLifecycleListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class OverlayStateManager
{
    private static SharedPreferences prefs;

    /**
     * Worker threads are daemons, so they do not hold the process open; the cached pool reuses
     * idle threads between refreshes.
     */
    private static final ExecutorService executor =
            Executors.newCachedThreadPool(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable runnable)
                {
                    Thread thread = new Thread(runnable);
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * True from the moment a refresh is submitted until its evaluation returns; refresh calls
     * arriving meanwhile are dropped, and their listeners are not called.
     */
    private static final AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * volatile, so a value written on one thread is seen by readers on other threads.
     */
    private static volatile boolean suppressed = false;

    public static void registerLifecycle(Application application)
    {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener()
        {
            @Override
            public void onActivityResumed(Activity activity)
            {
                ActivityLifecycleListener.super.onActivityResumed(activity);
                // Resuming the permission activity itself does not count, so returning from it
                // leaves suppression and the stored state untouched until another activity
                // resumes.
                if (activity.getClass() != PermissionOpenerActivity.class)
                {
                    suppressed = false;
                    refresh(activity);
                }
            }
        });
    }

    private static void initPrefs(Context context)
    {
        if (prefs == null)
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    private static void saveInt(Context context, String key, int value)
    {
        initPrefs(context);
        prefs.edit().putInt(key, value).apply();
    }

    private static void submitTask(Runnable runnable)
    {
        // Tasks offered after the pool is shut down are skipped without notice.
        if (!executor.isTerminated() && !executor.isShutdown())
        {
            executor.execute(runnable);
        }
    }

    private static void scheduleNotification(Context context, String message)
    {
        // Sends an analytics event named by the given key; nothing is shown to the user here.
        BgnAnalytics.newEventForKey(context, message).send();
    }

    public static boolean isSuppressed()
    {
        return suppressed;
    }

    public static void suppress()
    {
        suppressed = true;
    }

    public static void refresh(Context context)
    {
        refresh(context, null);
    }

    public static void refresh(Context context, OnFinishedListener listener)
    {
        refreshAsync(context, false, listener);
    }

    public static void refresh(Context context, boolean isCalledOnHome)
    {
        refreshAsync(context, isCalledOnHome, null);
    }

    public static void refreshAsync(Context original, boolean isCalledOnHome, OnFinishedListener listener)
    {
        if (original == null)
        {
            return;
        }

        // Only the application context is captured for the background task, so the task does not
        // hold the calling activity.
        Context context = original.getApplicationContext();
        initPrefs(context);
        if (!updating.get())
        {
            updating.set(true);
            // The listener, when given, runs on the pool thread after evaluation, not on the
            // caller's thread.
            submitTask(() -> runUpdate(context, isCalledOnHome, listener));
        }
    }

    private static void runUpdate(Context context, boolean isCalledOnHome, OnFinishedListener listener)
    {
        OverlayState.evaluate(context, isCalledOnHome);
        updating.set(false);

        if (listener != null)
        {
            listener.onFinished();
        }
    }

    public static void applyState(Context context, OverlayState state)
    {
        if (context == null)
        {
            return;
        }

        var appContext = context.getApplicationContext();
        // Only pending states are recorded; any other state leaves the stored state and the
        // suppressed flag as they were.
        if (!state.isPending)
        {
            return;
        }

        // Every pending state except NOTIFICATION_OVERLAY_PENDING_CLICK, the only one with
        // isDismissed set, also sets suppression until the next qualifying resume.
        if (!state.isDismissed)
        {
            suppress();
        }

        saveInt(appContext, "com.example.app.OVERLAY_LAST_STATE", state.code());
    }

    public interface OnFinishedListener
    {
        void onFinished();
    }

    /**
     * The order of the constants is part of the logic. Values are saved by ordinal, and each
     * pending state that is not dismissed must be followed by its success state and then its
     * failure state, because resolve and next step by ordinal offsets. Inserting or reordering
     * constants changes how saved values and transitions are read.
     */
    public enum OverlayState
    {
        UNKNOWN(false, false, false),
        OVERLAY_GIVEN(false, true, false),
        OVERLAY_NOT_GIVEN(false, false, false),
        SETTINGS_OVERLAY_POPUP_PENDING(true, false, false),
        SETTINGS_OVERLAY_POPUP_SUCCESS(false, true, true, "Settings_overlay_popup_success"),
        SETTINGS_OVERLAY_POPUP_FAILURE(false, false, true, "Settings_overlay_popup_fail"),
        HOME_OVERLAY_POPUP_PENDING(true, false, false),
        HOME_OVERLAY_POPUP_SUCCESS(false, true, true, "Home_overlay_popup_success"),
        HOME_OVERLAY_POPUP_FAILURE(false, false, true, "Home_overlay_popup_fail"),
        AUTO_OPTIMIZE_OVERLAY_POPUP_PENDING(true, false, false),
        AUTO_OPTIMIZE_OVERLAY_POPUP_SUCCESS(false, true, true, "Auto_opt_overlay_popup_success"),
        AUTO_OPTIMIZE_OVERLAY_POPUP_FAILURE(false, false, true, "Auto_opt_overlay_popup_fail"),
        NOTIFICATION_OVERLAY_PENDING_CLICK(true, false, true, false),
        NOTIFICATION_OVERLAY_PENDING(true, false, false, false),
        NOTIFICATION_OVERLAY_SUCCESS(false, true, false, true, "Overlay_notification_success"),
        NOTIFICATION_OVERLAY_FAILURE(false, false, false, true, "Overlay_notification_fail"),
        OVERLAY_GIVEN_OUTSIDE(false, true, true, "Overlay_any_enabled"),
        OVERLAY_CLOSED_OUTSIDE(false, false, true, "Overlay_any_disabled");

        private final boolean isPending;
        private final boolean isGranted;
        private final boolean isDismissed;
        /**
         * isFailed is set on every constant that carries a message key, the success ones included,
         * and fallback uses it to map those to OVERLAY_GIVEN or OVERLAY_NOT_GIVEN.
         */
        private final boolean isFailed;
        private final String messageKey;

        OverlayState(boolean pending, boolean granted, boolean failed)
        {
            this.isPending = pending;
            this.isGranted = granted;
            this.isFailed = failed;
            this.isDismissed = false;
            this.messageKey = "";
        }

        /**
         * In this form the third flag is dismissed and the fourth is failed, while in the
         * three-flag and string forms the third flag is failed.
         */
        OverlayState(boolean pending, boolean granted, boolean dismissed, boolean failed)
        {
            this.isPending = pending;
            this.isGranted = granted;
            this.isFailed = failed;
            this.isDismissed = dismissed;
            this.messageKey = "";
        }

        OverlayState(boolean pending, boolean granted, boolean failed, String messageKey)
        {
            this.isPending = pending;
            this.isGranted = granted;
            this.isFailed = failed;
            this.isDismissed = false;
            this.messageKey = messageKey;
        }

        OverlayState(boolean pending, boolean granted, boolean dismissed, boolean failed, String message)
        {
            this.isPending = pending;
            this.isGranted = granted;
            this.isFailed = failed;
            this.isDismissed = dismissed;
            this.messageKey = message;
        }

        /**
         * Linear search; any ordinal outside the range, such as a corrupted saved value, yields
         * UNKNOWN.
         */
        public static OverlayState fromOrdinal(int ord)
        {
            for (OverlayState state : values())
            {
                if (state.ordinal() == ord)
                {
                    return state;
                }
            }

            return UNKNOWN;
        }

        public static void evaluate(Context context, boolean isCalledOnHome)
        {
            // Reads prefs directly, so prefs must already be loaded, as refreshAsync does before
            // submitting; a missing key reads as UNKNOWN.
            OverlayState lastState = fromOrdinal(prefs.getInt("com.example.app.OVERLAY_LAST_STATE", UNKNOWN.code()));
            boolean isOverlayGranted = MainActivity.canDrawOverlays(context);

            if (lastState.isPending)
            {
                if (lastState.isDismissed)
                {
                    // Only NOTIFICATION_OVERLAY_PENDING_CLICK reaches here. On the home screen it
                    // advances to NOTIFICATION_OVERLAY_PENDING without an event, so a later call
                    // resolves it to success or failure.
                    if (isCalledOnHome)
                    {
                        saveInt(context, "com.example.app.OVERLAY_LAST_STATE", lastState.next().code());
                    }
                    else
                    {
                        // Before Android P the worker waits three seconds before applying the
                        // transition, still using the grant value read above; an interrupt skips
                        // the transition and leaves the stored state as is.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        {
                            applyTransition(context, isOverlayGranted, lastState);
                        }
                        else
                        {
                            try
                            {
                                Thread.sleep(3_000L);
                                applyTransition(context, isOverlayGranted, lastState);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    {
                        applyTransition(context, isOverlayGranted, lastState);
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(3_000L);
                            applyTransition(context, isOverlayGranted, lastState);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else if (isOverlayGranted != lastState.isGranted)
            {
                // Outside a pending request, a change in grant is reported as an outside change.
                // For example, a stored UNKNOWN (not granted) with overlays now allowed sends
                // Overlay_any_enabled and stores OVERLAY_GIVEN, ordinal 1.
                OverlayState base = isOverlayGranted ? OVERLAY_GIVEN_OUTSIDE : OVERLAY_CLOSED_OUTSIDE;
                OverlayState normalized = base.fallback();
                scheduleNotification(context, base.messageKey);
                saveInt(context, "com.example.app.OVERLAY_LAST_STATE", normalized.ordinal());
            }
        }

        private static void applyTransition(Context context, boolean isOverlayGranted, OverlayState lastState)
        {
            // The normalized state is stored, not the resolved one. After any outcome the saved
            // value is therefore OVERLAY_GIVEN or OVERLAY_NOT_GIVEN, and the next evaluate only
            // watches for grant changes.
            OverlayState next = lastState.resolve(isOverlayGranted);
            OverlayState normalized = next.fallback();
            scheduleNotification(context, next.messageKey);
            saveInt(context, "com.example.app.OVERLAY_LAST_STATE", normalized.ordinal());
        }

        public int code()
        {
            return this.ordinal();
        }

        public OverlayState next()
        {
            // Only a dismissed state advances to the following constant; every other state resets
            // to UNKNOWN.
            return this.isDismissed ? fromOrdinal(ordinal() + 1) : UNKNOWN;
        }

        public OverlayState resolve(boolean isOverlayGranted)
        {
            // For example, SETTINGS_OVERLAY_POPUP_PENDING (ordinal 3) resolves to ordinal 4, its
            // success, when granted and to ordinal 5, its failure, otherwise. A dismissed pending
            // state maps to the outside-change states instead, and a state that is not pending
            // maps to OVERLAY_GIVEN or OVERLAY_NOT_GIVEN.
            if (isPending)
            {
                return isDismissed
                        ? (isOverlayGranted ? OVERLAY_GIVEN_OUTSIDE : OVERLAY_CLOSED_OUTSIDE)
                        : (isOverlayGranted
                        ? fromOrdinal(ordinal() + 1)
                        : fromOrdinal(ordinal() + 2));
            }

            return isOverlayGranted ? OVERLAY_GIVEN : OVERLAY_NOT_GIVEN;
        }

        public OverlayState fallback()
        {
            if (isFailed)
            {
                return this.isGranted ? OVERLAY_GIVEN : OVERLAY_NOT_GIVEN;
            }
            // Pending and plain states have isFailed unset and collapse to UNKNOWN.
            return UNKNOWN;
        }
    }
}
