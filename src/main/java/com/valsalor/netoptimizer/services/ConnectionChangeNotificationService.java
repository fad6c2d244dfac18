package com.valsalor.netoptimizer.services;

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

import androidx.core.app.NotificationCompat;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BGNUpdateTracker;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.activities.PermissionOpenerActivity;
import com.valsalor.netoptimizer.receivers.ConnectionChangeReceiver;

import overlay.OverlayStatus;
import overlay.OverlayManager;

import app.support2.BuildFlags;

import java.util.concurrent.atomic.AtomicLong;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import intents.PendingIntents;

import restart.RestartPolicy;

import v4.Prefs;

public class ConnectionChangeNotificationService extends Service {
	private static final long elapsedMillisStep_e = 2000;    // ms to add
	private static final long ELAPSED_CONN_LOSS_TIME_ms = 60000;
	NotificationCompat.Builder baseNotificationBuilder;
	private Context appContext;
	private Handler handler;
	private Thread pollingThread;
	private final AtomicLong elapsedMillis = new AtomicLong(0);
	private boolean running = true;
	private boolean warningShown = false;
	private String serviceTitle = "Connection Change Service";
	private String unknownStatus = "Unknown";

	private BroadcastReceiver connectivityReceiver = new ConnectionChangeReceiver().setFromService(true);

	public ConnectionChangeNotificationService() {
	}

	private void checkConnection() {
		final boolean connected = MainActivity.isPermissionGranted(this);
		// Each poll adds the step, so the warning comes after 30 polls in a row without permission
		// (30 × 2000 ms = 60000 ms); one granted poll resets the count.
		if(Build.VERSION.SDK_INT >= 29) {
			if(!connected) {
				if(elapsedMillis.addAndGet(elapsedMillisStep_e) >= ELAPSED_CONN_LOSS_TIME_ms) {
					if(OverlayStatus.getCode() == 0)
						showWarning();
				}
			} else {
				dismissWarning();
				elapsedMillis.set(0);
			}
		}

		// Runs on every poll, so the overlay is started again whenever it stops while no warning
		// is shown.
		if(!warningShown && !OverlayManager.isActive())
			OverlayManager.start(this);
	}

	/**
	 * Dismiss warnings from the status bar.
	 */
	@TargetApi(29)
	private void dismissWarning() {
		// Does nothing unless a warning is up, which makes it safe to call on every granted poll
		// and during shutdown.
		if(warningShown) {
			final NotificationManager manager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
			if(baseNotificationBuilder != null) {
				// Id 1 is the foreground notification; its text goes back to the running message.
				baseNotificationBuilder.m(appContext.getString(R.string.auto_optimize_status_running));
				manager.notify(1, baseNotificationBuilder.build());
			}

			if(manager != null)
				manager.cancel(1100);

			warningShown = false;
			if(!OverlayManager.isActive())
				OverlayManager.start(this);
		}
	}

	/**
	 * Register broadcast receivers.
	 */
	private void registerReceivers() {
		// Register receivers

		// Connectivity receiver
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Lock notification receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(lockReceiver, new IntentFilter("notification_service_locke_notification"));

		// Unlock notification receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(unlockReceiver, new IntentFilter("notification_service_unlocke_notification"));

	}

	private Runnable resetLockRunnable = new Runnable() {
		@Override
		public void run() {
			// Reset the lock
			Prefs.putBoolean(appContext, "isConnectionChanegeNotificationLocked", false);
		}
	};

	public final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Set the lock flag and cancel any pending reset
			Prefs.putBoolean(appContext, "isConnectionChanegeNotificationLocked", true);

			// The handler is assigned in onCreate before the receivers are registered, so it is
			// set by the time either receiver runs.
			handler.removeCallbacks(resetLockRunnable);
		}
	};

	public final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Unblock the lock in one second
			handler.postDelayed(resetLockRunnable, 1000);
		}
	};

	/**
	 * Show the warning notification.
	 */
	@TargetApi(29)
	private void showWarning() {
		// The warning flag keeps the notification from being posted again on every poll while the
		// loss lasts.
		if(!warningShown) {
			String status = getString(R.string.no_connection);
			String importance = getString(R.string.no_connection_desc);
			NotificationManager manager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

			if(manager == null)
				return;

			final String channelID = "NetOptimizer1381-1r_Warning";
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if(manager.getNotificationChannel(channelID) == null) {
					NotificationChannel channel = new NotificationChannel(channelID, "Net Optimizer 1381-1r Warnings", NotificationManager.IMPORTANCE_HIGH);
					channel.setDescription("Posts important notifications concerning Net Optimizer");
					channel.setShowBadge(true);
					channel.enableVibration(true);

					// Create the channel
					manager.createNotificationChannel(channel);
				}
			}

			final Intent fixIntent = PermissionOpenerActivity.createIntent(this);

			// Request code 10 keeps this intent apart from the ones using 0 and 3 in this service.
			final PendingIntent pendingIntent = PendingIntents.getActivity(this, 10, fixIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Send notification
			manager.notify(1100, new NotificationCompat.Builder(this, channelID)
					.z(Notification.PRIORITY_MAX)
					.n(status)
					.m(importance)
					.setFullScreenIntent(pendingIntent, true)
					.C(R.drawable.ic_baseline_warning_24)
					.setStyle(new NotificationCompat.c_2().i(status).h(importance))
					.x(true)
					.y(true)
					.build());

			if(baseNotificationBuilder != null) {
				baseNotificationBuilder.m(appContext.getString(R.string.screen_overlay_detected_err));
				manager.notify(1, baseNotificationBuilder.build());
			}
			// Log view
			BgnAnalytics.newEventForKey(this, "Overlay_notification_view").send();
			OverlayManager.showPending(this, new OverlayManager.Callback() {
			    @Override
			    public void onFinished() {
			        // Log the click
					OverlayManager.logClick(getApplicationContext(), OverlayManager.Event.NOTIFICATION_OVERLAY_PENDING_CLICK);
			    }
			});

			warningShown = true;
		}
	}

	private void shutdown() {
		// Receivers are unregistered before the flags change, so no broadcast arrives during
		// teardown.
		unregisterReceivers();
		running = false;
		// Clearing the flag stops the loop at its next check; the interrupt wakes it from sleep.
		if(pollingThread != null)
			pollingThread.interrupt();

		// Unlock notification
		Prefs.putBoolean(appContext, "isConnectionChanegeNotificationLocked", false);

		// Removes the warning before the foreground notification is cancelled.
		dismissWarning();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);

		stopSelf();
	}

	/**
	 * Unregister all receivers used by this service.
	 */
	private void unregisterReceivers() {
		// Receivers are registered only when the tracker was ready in onCreate, so unregistering
		// can throw; a throw here skips the remaining unregister calls.
		try {
			unregisterReceiver(connectivityReceiver);

			LocalBroadcastManager.getInstance(this).unregisterReceiver(lockReceiver);

			LocalBroadcastManager.getInstance(this).unregisterReceiver(unlockReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void startForegroundNotification() {
		String message;
		boolean seamlessOptimizationActive = Prefs.getBoolean("draneRo", false) && Prefs.getBoolean("seamlessOptimization", false);
		if(seamlessOptimizationActive) {
			message = appContext.getString(R.string.seamless_optimization_active);
		} else {
			message = appContext.getString(R.string.auto_optimize_status_running);
		}

		final Intent titleIntent = new Intent(this, MainActivity.class)
				.setAction("fromConnectionChangeNotification")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		final PendingIntent contentIntent = PendingIntents.getActivity(this, 0, titleIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Build notification
		baseNotificationBuilder = new NotificationCompat.Builder(this, "connectionChangeServiceBaseNotification")
				.n(getString(R.string.app_name_25))
				.m(message)
				.z(Notification.PRIORITY_MIN)
				.C(R.drawable.ic_baseline_warning_24)
				.l(contentIntent)
				.x(true);

		final Notification notification = baseNotificationBuilder.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel must exist before startForeground posts on it; creating an existing channel
		// again is allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the channel
			NotificationChannel channel = new NotificationChannel("connectionChangeServiceBaseNotification",
					"Auto boost notification",
					NotificationManager.IMPORTANCE_LOW);

			// Enable vibration
			channel.enableVibration(true);
			notificationManager.createNotificationChannel(channel);
		}

		// Id 1 is shared with dismissWarning, showWarning and shutdown.
		startForeground(1, notification);

		if (message.equals(appContext.getString(R.string.seamless_optimization_active))) {
			// Log view event
			BgnAnalytics.newEventForKey(appContext, "notification_view").addParam("type", "seamless_optimization_active").send();
		} else {
			// Log view event
			BgnAnalytics.newEventForKey(appContext, "notification_view").addParam("type", "auto_optimize_active").send();
		}
	}

	/**
	 * Bind this service to other components.
	 * @param intent
	 * The intent for binding to the service
	 * @return A binder to this service when binding is enabled, otherwise null
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Null means clients cannot bind when binding is off.
		if(BuildFlags.localBinderEnabled)
			return new ConnectionBinder();
		else
			return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = this;
		handler = new Handler();

		if(BGNUpdateTracker.isReady(this))
			registerReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		shutdown();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Start the foreground service
		startForegroundNotification();

		// startForeground is called first, because a service started as a foreground service must
		// call it soon even if it stops right away.
		if(!BGNUpdateTracker.isReady(getApplicationContext())) {
			stopForeground(true);
			stopSelf();
			return START_NOT_STICKY;
		}

		// Start polling thread if needed
		if(pollingThread == null) {
			pollingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while(running) {

							if(Thread.currentThread().isInterrupted())
								return;

							// Periodic check
							if(BuildFlags.connectionCheckEnabled) {
								checkConnection();
							}

							// The sleep equals the counter step, so the counter follows the time
							// without a connection.
							Thread.sleep(elapsedMillisStep_e);
						}
					} catch(InterruptedException ignored) {

					}
				}
			});

			// Run polling thread
			pollingThread.start();
		}

		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		if(RestartPolicy.shouldRestart(this)) {
			Intent restartServiceIntent = new Intent(this, getClass());
			restartServiceIntent.setPackage(getPackageName());

			// FLAG_ONE_SHOT lets the restart intent fire only once.
			PendingIntent restartServicePendingIntent = PendingIntents.getService(this, 3, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);

			// From API 31 exact alarms need extra permission, so an inexact alarm is used there.
			if(Build.VERSION.SDK_INT < 31)
				alarmService.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
			else
				alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
		}
	}

	public class ConnectionBinder extends Binder {
		/**
		 * Get this service from other classes for interactions.
		 * @return This service instance
		 */
		public ConnectionChangeNotificationService getService() {
			return ConnectionChangeNotificationService.this;
		}
	}
}
