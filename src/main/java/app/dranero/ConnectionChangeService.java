/*
 * Runs a foreground service that keeps an ongoing notification (id 1) and polls overlay-permission
 * state on a background thread. onStartCommand posts that notification through
 * showBaseNotification, stops at once when BGNUpdateTracker disallows tracking, and otherwise
 * starts one worker thread that calls checkConnectionState every 2 seconds. On Android 10 and up,
 * that check adds up the time the overlay permission has been missing and posts a second
 * notification (id 1100) through showWarningNotification; dismissWarning removes it again.
 * Receivers registered in onCreate react to connectivity changes and to local lock/unlock
 * broadcasts that set and clear a pref flag. shutdown, run from onDestroy, undoes all of this, and
 * onTaskRemoved may schedule a restart.
 */
package app.dranero;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import intents.PendingIntents;
import v4.Prefs;
import app.support.OverlayStateManager;
import app.support.ResumedActivityCounter;
import app.support2.BuildFlags;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BGNUpdateTracker;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.activities.PermissionOpenerActivity;
import com.valsalor.netoptimizer.receivers.ConnectionChangeReceiver;

import java.util.concurrent.atomic.AtomicLong;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ConnectionChangeService extends Service {
    /**
     * Milliseconds counted without overlay permission, raised by 2000 on each poll and reset only
     * once the permission is present, so after a warning it stays at 60000 or more until then.
     */
    private final AtomicLong idleCounter = new AtomicLong(0);
    private Handler handler;
    /**
     * Stays null until showBaseNotification runs; the warning methods reuse it to re-post id 1
     * with new text and skip that step while it is null.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * Set to this in onCreate and read by most methods, so none of them may run before onCreate.
     */
    private Context context;
    private Thread workerThread;
    /**
     * Cleared by shutdown so the worker loop ends at its next check.
     */
    private boolean running = true;
    /**
     * True from a successful showWarningNotification until dismissWarning; it keeps the warning
     * from being posted twice and pauses the per-poll overlay refresh.
     */
    private boolean warningShown = false;
    private String serviceName = "Connection Change Service";
    private String networkName = "Unknown";

    private void checkConnectionState() {//This method is called every two seconds from the worker thread. On Android 10+ it shows a warning once the overlay permission has been missing for a minute and no activity is resumed, and dismisses the warning once the permission is granted.

        boolean canDraw = MainActivity.canDrawOverlays(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!canDraw) {
                // Each poll adds 2000, so the threshold is first reached on the 30th poll without
                // permission: 30 × 2000 = 60000 ms.
                final long idleTime = idleCounter.addAndGet(2000);
                if (idleTime >= 1000 * 60 * 1) {
                    // After the threshold this runs on every poll, but showWarningNotification
                    // does nothing while warningShown is true.
                    if (ResumedActivityCounter.getCount() == 0) {
                        showWarningNotification();
                    }
                }
            } else {
                // A no-op unless a warning is shown, so calling it on every poll that has
                // permission costs nothing.
                dismissWarning();
                idleCounter.set(0);
            }
        }
        if (!warningShown) { // while no warning notification is shown and the overlay state is not suppressed, refresh it
            if (!OverlayStateManager.isSuppressed()) {
                OverlayStateManager.refresh(this);
            }
        }
    }

    /**
     * Puts the base notification back to the default text, cancels the warning, clears
     * warningShown and refreshes the overlay state.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void dismissWarning() {
    	//dismisses the warning notification
        if (warningShown) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationBuilder != null) {
            	//sets the notification content
                notificationBuilder.setContentText(context.getString(R.string.optimizer_service_notification_text));
                // Posting under id 1 again updates the foreground notification in place.
                nm.notify(1, notificationBuilder.build());
            }
			//cancels the warning notification
            if (nm != null) {
                nm.cancel(1100);
            }
            // Cleared so a later loss of permission can post the warning again and the per-poll
            // refresh in checkConnectionState resumes.
            warningShown = false;
            if (!OverlayStateManager.isSuppressed()) {
                OverlayStateManager.refresh(this);
            }
        }
    }

    //监听广播
    private void registerReceivers() {
        // From API 34 the connectivity receiver is registered with RECEIVER_NOT_EXPORTED; older
        // versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // These two receivers are registered through LocalBroadcastManager rather than the context, so they must
        // also be removed through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(lockReceiver,
                new IntentFilter("notification_service_locke_notification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(unlockReceiver,
                new IntentFilter("notification_service_unlocke_notification"));
    }

    /**
     * Creates the warning channel if it is missing, posts an ongoing notification 1100 that opens
     * PermissionOpenerActivity, rewrites the base notification, logs an analytics event, then
     * refreshes the overlay state and marks it as pending a click.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void showWarningNotification() { //shows a warning notification that the overlay permission is missing

        if (!warningShown) {
        	//sets warning notification texts
            String notificationTitle = getString(R.string.no_overlay_title);
            String notificationText = getString(R.string.no_overlay_text);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // With no NotificationManager nothing is posted and warningShown stays false, so the
            // next poll tries again.
            if (nm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel is looked up first, so it is created once and the settings of an
                    // existing channel are left as they are.
                    NotificationChannel channel = nm.getNotificationChannel("NetOptimizer1385-3r_Warning");
                    if (channel == null) {
                        channel = new NotificationChannel(
                                "NetOptimizer1385-3r_Warning",
                                "Net Optimizer 1385-3r Warnings",
                                NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription("Posts important notifications concerning Net Optimizer");

                        channel.setShowBadge(true);
                        channel.enableVibration(true);

                        nm.createNotificationChannel(channel);
                    }
                }

                // Build and show the notification
                PendingIntent pendingIntent = PendingIntents.getActivity(this, 10, PermissionOpenerActivity.createIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new NotificationCompat.Builder(this, "NetOptimizer1385-3r_Warning")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setSmallIcon(R.drawable.ic_notification_alert)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                        .setBigContentTitle(notificationTitle)
                                        .bigText(notificationText)
                        )
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(pendingIntent)
                        .build();

                // Uses id 1100, not the base id 1, so both notifications stay visible;
                // dismissWarning cancels this id.
                nm.notify(1100, notification);
                //sets the notification content
                if(notificationBuilder != null) {
                    notificationBuilder.setContentText(context.getString(2131886742));
                    // Re-posts the foreground notification under id 1 with the changed text.
                    nm.notify(1, notificationBuilder.build());
                }
                // 打点宝宝
                BgnAnalytics.newEventForKey(this, "Overlay_notification_view").send();

                OverlayStateManager.refresh(this, new OverlayStateManager.OnFinishedListener() {
                    @Override
                    public void onFinished() {
                        // The pending-click state is applied only after the refresh reports it has
                        // finished.
                        OverlayStateManager.applyState(getApplicationContext(), OverlayStateManager.OverlayState.NOTIFICATION_OVERLAY_PENDING_CLICK);
                    }
                });

                // Set only after posting, so a failed attempt is retried.
                warningShown = true;
            }
        }
    }

    /**
     * The order matters: receivers are removed and the loop is stopped first, and the base
     * notification is cancelled last, because dismissWarning may re-post id 1.
     */
    private void shutdown() {
        unregisterReceivers();
        running = false;
        if (workerThread != null) {
            // The interrupt wakes the thread from its 2-second sleep, so it ends at once instead
            // of after one more poll.
            workerThread.interrupt();
        }
        // Clears the lock flag the lock receiver may have left set.
        Prefs.putBoolean(context, "isConnectionChanegeNotificationLocked", false);

        dismissWarning();

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Must come after dismissWarning, which re-posts id 1 when a warning was shown.
        notificationManager.cancel(1);
        stopSelf();
    }

    private void unregisterReceivers() {
        // One try covers all three calls, so if the first throws (for example when onCreate
        // skipped registration and unregisterReceiver throws IllegalArgumentException) the two
        // local ones are skipped, as they were registered together with it.
        try {
            unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(lockReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(unlockReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds notificationBuilder, which dismissWarning and showWarningNotification later reuse to
     * reset the text of notification id 1. The seamless text is chosen only when both draneRo
     * and seamlessOptimization are true.
     */
    public void showBaseNotification() {
        //为安卓8.0以上系统的通知栏显示做一些铺垫
        String contentText =
                Prefs.getBoolean("draneRo", false) && Prefs.getBoolean("seamlessOptimization", false) ?
                        context.getString(R.string.optimizer_service_notification_seamless_optimization_on) :
                        context.getString(R.string.optimizer_service_notification_text);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent on each call;
        // CLEAR_TOP reuses an existing MainActivity above which activities are cleared.
        PendingIntent pendingIntent = PendingIntents.getActivity(this, 0, new Intent(this, MainActivity.class)
                .setAction("fromConnectionChangeNotification")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_CANCEL_CURRENT);//PendingIntent是可以被其他的应用程序调用。把待执行的意图传给外部应用程序，发挥特定的功能
        // Kept in the field so later text changes can rebuild the same notification.
        notificationBuilder = new NotificationCompat.Builder(this,
                "connectionChangeServiceBaseNotification")
                .setContentTitle(getString(R.string.optimizer_service_notification_title))
                .setContentText(contentText)//通知内容文本
                .setPriority(NotificationCompat.PRIORITY_MIN)// 优先级
                .setSmallIcon(R.drawable.ic_notification_alert)//设置显示图标，但是部分系统可能会按照自定义的进行绘制
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        Notification notification = notificationBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before startForeground on API 26 and up; creating it again with
        // the same id does not change an existing channel's importance.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("connectionChangeServiceBaseNotification", "Auto boost notification", importance);
            notificationChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // Id 1 is the same id that the warning methods re-post and shutdown cancels.
        startForeground(1, notification);

        // Picks the analytics type by comparing the chosen text with the seamless string, matching
        // the pref check above.
        if (contentText.equals(context.getString(R.string.optimizer_service_notification_seamless_optimization_on))) {
            BgnAnalytics.newEventForKey(context, "notification_view").addParam("type",
                    "seamless_optimization_active").send();
        } else {
            BgnAnalytics.newEventForKey(context, "notification_view").addParam("type",
                    "auto_optimize_active").send();
        }
    }

    /**
     * Clears the lock flag; the unlock receiver posts it with a 1 s delay and the lock receiver
     * removes it, so a lock within that second keeps the flag true.
     */
    private Runnable hideNotificationTask = new Runnable() {
        @Override
        public void run() {
            Prefs.putBoolean(context, "isConnectionChanegeNotificationLocked", false);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The returned binder declares no methods, so a bound client gets only a handle.
        if (BuildFlags.localBinderEnabled) {
            return new LocalBinder();
        } else {
            return null;
        }
    }

    /**
     * setTestMode(true) returns the receiver itself, and that object is what gets registered and
     * unregistered.
     */
    private BroadcastReceiver connectionReceiver = new ConnectionChangeReceiver().setTestMode(true);

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Created on the main thread in onCreate, so hideNotificationTask runs on the main looper.
        handler = new Handler();

        // Receivers are registered only when tracking is allowed; unregisterReceivers tolerates
        // the other case.
        if (BGNUpdateTracker.isTrackingAllowed(this)) {
            registerReceivers();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the tracking check because a service started with startForegroundService
        // must call startForeground promptly, even if it stops right after.
        showBaseNotification();

        if (!BGNUpdateTracker.isTrackingAllowed(getApplicationContext())) {
            // Removes the notification just posted, then ends the service without a restart.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Only one thread per service instance; later start commands reuse it.
        if (workerThread == null) {
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt during sleep raises InterruptedException, which is caught
                        // outside the loop and ends the thread.
                        while (running && !Thread.currentThread().isInterrupted()) {
                            // Read on every pass, so the check can be switched without restarting
                            // the thread.
                            if (BuildFlags.connectionCheckEnabled) {
                                checkConnectionState();
                            }
                            //每2秒检测一次
                            Thread.sleep(2000);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            });
            workerThread.start();
        }

        // Lets the system recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // A restart is scheduled only while the feature pref is on.
        if (DraneRoHelper.isDraneRoEnabled(this)) {
            Intent restartServiceIntent = new Intent(this, getClass());
            restartServiceIntent.setPackage(getPackageName());

            // Request code 3 with FLAG_ONE_SHOT, so the intent can fire once.
            PendingIntent restartServicePendingIntent =
                    PendingIntents.getService(this, 3, restartServiceIntent,
                            PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Below API 31 an exact alarm is used; from 31 the inexact set is used, since exact
            // alarms there need a special permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                alarmService.setExact(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000,
                        restartServicePendingIntent);
            } else {
                alarmService.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000,
                        restartServicePendingIntent);
            }
        }
    }
    public final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the service's context field, not the receiver's argument. Sets the flag at
            // once and drops any pending delayed clear.
            Prefs.putBoolean(ConnectionChangeService.this.context, "isConnectionChanegeNotificationLocked", true);
            handler.removeCallbacks(hideNotificationTask);
        }
    };

    public final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the flag 1000 ms later; for example, unlock at t = 0 and lock at t = 500 ms
            // leaves the flag true.
            handler.postDelayed(hideNotificationTask, 1000);
        }
    };
}
