/*
 * Runs a VPN service whose only job is to install a tunnel that carries the DNS server stored
 * under lastDns, and holds that tunnel open from a worker thread until told to stop. onCreate
 * calls showForegroundNotification, which puts the service in the foreground and also registers
 * the receivers, broadcasts the active state and records the start time and DNS address.
 * onStartCommand then builds and establishes the tunnel on a worker thread that polls keepAlive.
 * Stop requests, change requests from the app's screens, revocation, or a network loss still
 * present after six seconds all lead to shutdown. shutdown closes the tunnel, unregisters the
 * receivers, adds the session length to the usage store and broadcasts the resulting state; the
 * stopping flag lets it run only once per start.
 */
package com.valsalor.netoptimizer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.syvano.analytics.BgnAnalytics;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import intents.PendingIntents;

import v4.ReceiverHelper;
import v4.Prefs;
import v4.TimeUsageStore;

import ui.Toasts;

import purchase.RevenueCatPurchaseManager;

public class VPNService extends VpnService {
    // Set from outside and read once through consumeReconnectPending()
    private static boolean reconnectPending = false;
    /**
     * Clears mainChangePending so the stop is not reported as a main-screen DNS change. A null
     * intent, or one without the from_networkchangedialog extra, counts as a normal stop and sends
     * the full set of not-active broadcasts.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mainChangePending = false;

            boolean fromDialog = intent != null && intent.hasExtra("from_networkchangedialog");
            shutdown(fromDialog);
        }
    };
    /**
     * Created in initAfterStart and nulled in clearFields; it queues the delayed network check.
     */
    private Handler handler;
    private Runnable networkCheckTask;
    /**
     * Volatile because the worker thread writes it while the main thread reads and closes it in
     * shutdown.
     */
    private volatile ParcelFileDescriptor tunInterface;
    private volatile Thread dnsThread;
    private Builder builder; // new vpnBuilder

    /**
     * The worker polls this every 100 ms; shutdown sets it false so the worker leaves its loop and
     * closes its own tunnel.
     */
    private volatile boolean keepAlive = true;
    private Context serviceContext;

    private boolean mainChangePending = false; // main activity dns change
    private boolean tabChangePending = false; // tab_2 dns change
    private String dnsServer;
    /**
     * Set at the end of shutdown and cleared in onDestroy; when onStartCommand finds it set, it
     * calls showForegroundNotification again to re-register the receivers and restart timing.
     */
    private boolean wasStopped = false;


    private boolean dormant = false;
    private String logTag = "Vpn Service";

    {
        builder = new Builder();
        // Runs after the delay and checks the network again, so a drop that recovers within the
        // delay leaves the tunnel up. It clears mainChangePending so the stop is not reported as a
        // DNS change.
        networkCheckTask = new Runnable() {
            @Override
            public void run() {
                if (!isNetworkConnected(VPNService.this)) {
                    mainChangePending = false;
                    stopVpn();
                }
            }
        };
    }

    /**
     * Broadcast Receivers
     */

    private long connectStartTime;
    /**
     * While the device is disconnected, each connectivity broadcast queues one delayed check 6000
     * ms later, so several broadcasts can queue several checks. Nothing is queued once handler has
     * been nulled.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isNetworkConnected(VPNService.this)) {
                if (handler != null && networkCheckTask != null) {
                    handler.postDelayed(networkCheckTask, 6000);
                }
            }
        }
    };
    /**
     * Setting mainChangePending before stopping makes broadcastServiceChange send
     * main_activity_change_service once the tunnel is down.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mainChangePending = true;
            stopVpn();
        }
    };
    /**
     * With tabChangePending set, the stop sends tab2_change_service and leaves out
     * net_booster_page_not_active_state.
     */
    private final BroadcastReceiver tabChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tabChangePending = true;
            stopVpn();
        }
    };
    private int startId = 0;
    /**
     * Guards shutdown against running twice; onCreate and every onStartCommand reset it.
     */
    private boolean stopping = false;

    public static void setReconnectPending(boolean b) {
        reconnectPending = b;
    }

    private void stopVpn() {
        shutdown(false);
    }

    /**
     * The status preference is cleared and stopping is set first, so a second stop request
     * arriving during the teardown returns at once. The tunnel is closed here directly, so the VPN
     * drops without waiting for the worker's next 100 ms poll.
     */
    private void shutdown(boolean fromDialog) {
        if (stopping) return;
        Prefs.putBoolean(this,"vpnServiceStatus", false);
        stopping = true;

        sendLockNotification();
        keepAlive = false;
        try {
            if (tunInterface != null) {
                tunInterface.close();
                tunInterface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "close error  " + e.toString());
        }
        try {
            // The interrupt wakes the worker from its sleep so it exits at once. Any exception
            // here is ignored, including the case where no worker was ever created.
            dnsThread.interrupt();
        } catch (Exception e) {
        }

        // Removes any queued network check so it cannot call stopVpn after this teardown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        sendUnlockNotification();

        unregisterReceivers();
        // Uses connectStartTime and dnsServer, which initAfterStart set when this session began.
        recordUsageTime();
        broadcastStopState(fromDialog);
        clearFields();
        wasStopped = true;
        stopForeground(true);
        stopSelf();
    }

    private void sendUnlockNotification() {
        // sendBroadcastSync delivers to local receivers before it returns, whereas
        // sendLockNotification uses the asynchronous sendBroadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("notification_service_unlocke_notification"));
    }

    private void unregisterReceivers() {
        // All four unregisters share one try block, so if one throws, the ones after it are
        // skipped.
        try {
            unregisterReceiver(connectivityReceiver);
            ReceiverHelper.unregister(this,"stopServiceReceiver", stopReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tabChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void broadcastActiveStates() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("main_activity_active_state"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net_booster_page_active_state"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("detailed_scan_page_check_dashboard"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("others_refresh"));

    }

    /**
     * A stop from the DNS dialog sends only main_activity_dialog_change. Any other stop sends the
     * not-active and refresh broadcasts, then the change broadcast chosen by the pending flags.
     */
    private void broadcastStopState(boolean fromDialog) {
        // if a change is triggered from the main activity dns dialog
        if (fromDialog) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("main_activity_dialog_change"));
        } else {
            // otherwise broadcast intents to correct states of main activity, tab2, and others tab
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("main_activty_not_active_state"));
            if (!tabChangePending) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net_booster_page_not_active_state"));

            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("detailed_scan_page_check_dashboard"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("others_refresh"));
            broadcastServiceChange();
        }
    }

    private void recordUsageTime() {
        TimeUsageStore timeUsageStore = new TimeUsageStore(VPNService.this);
        // Example: started at 1,000,000 ms and stopped at 1,090,000 ms gives 90,000. If 30,000 was
        // already stored for this address, 120,000 is written; otherwise a new row stores 90,000
        // together with the display name.
        long usageTime = System.currentTimeMillis() - connectStartTime;
        long oldTime = Long.parseLong(timeUsageStore.getUsage(dnsServer));
        // -1 means there is no stored usage time for this dns yet
        if (oldTime != -1) {
            timeUsageStore.updateUsage(dnsServer, String.valueOf(oldTime + usageTime));
        } else {

            timeUsageStore.insertUsage(lookupDnsName(dnsServer), dnsServer, String.valueOf(usageTime));
        }

        timeUsageStore.close();
    }

    private String lookupDnsName(String ip) {
        // Entries have the form "name,address"
        String[] dnsServers = getResources().getStringArray(R.array.dns_servers);
        for (String dnsServer : dnsServers) {
            if (dnsServer.split(",")[1].equals(ip)) {
                return dnsServer.split(",")[0];
            }
        }
        return "";
    }

    private void broadcastServiceChange() {
        // if a change is triggered from the main activity dns list
        if (mainChangePending) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("main_activity_change_service"));
        }
        // if a change is triggered from the tab2
        else if (tabChangePending) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tab2_change_service"));
        }
    }

    /**
     * Only the Wi-Fi and mobile network types are checked; either one connected gives true. A null
     * context, or any exception from the lookup, gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni_wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo ni_mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni_wifi != null && ni_wifi.isConnected()) {
                return true;
            }
            if (ni_mobile != null && ni_mobile.isConnected()) {
                return true;
            }

        } catch (Exception ignored) {

        }
        return false;
    }

    public static boolean consumeReconnectPending() {
        // Read-and-clear: after setReconnectPending(true), the first call returns true and every
        // later call returns false until the flag is set again.
        boolean previous = reconnectPending;
        reconnectPending = false;
        return previous;
    }

    // Preferences are always resolved through the application
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getApplication().getSharedPreferences(name, mode);
    }

    /**
     * Service Level methods
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground as soon as it is created, and this same call does the
        // per-session setup.
        showForegroundNotification();
        stopping = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wasStopped = false;
        // Sent synchronously so local receivers run before onDestroy returns.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("com.example.netoptimizer.STOP_VPN_SERVICE"));
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        // Called when the system takes the VPN away; it goes through the normal teardown.
        stopVpn();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Only start a new tunnel when none is open and no worker thread is running.
        if (tunInterface == null && (dnsThread == null || !dnsThread.isAlive())) {
            // After a previous shutdown on this instance, the receivers, notification and start
            // time have to be set up again.
            if (wasStopped) {
                showForegroundNotification();
            }
            Prefs.putBoolean("vpnServiceStatus", true);
            this.startId = startId;
            keepAlive = true;
            // A fresh Builder keeps addresses and routes from an earlier start out of this tunnel.
            builder = new Builder();
            dnsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // If a tunnel is already set, this worker does nothing.
                    if (tunInterface != null) return;
                    ParcelFileDescriptor tun = null;
                    try {
                        // Configure the TUN and get the interface.
                        String dns = null;
                        for (String prefix : new String[]{"10.0.0", "192.0.2", "198.51.100",
                                "203.0.113", "192.168.50"}) {
                            try {
                                builder.addAddress(prefix + ".1", 24);
                                dns = prefix + ".%d";

                            } catch (IllegalArgumentException e) {
                                continue;
                            }
                            break;
                        }
                        // Routes only that single /32 address into the tunnel; if every prefix was
                        // rejected, no address or route is added.
                        if (dns != null) {
                            dns = String.format(dns, 1);
                            builder.addRoute(dns, 32);
                        }
                        // Lets apps keep using both address families even when the tunnel has no
                        // address of that family.
                        builder.allowFamily(OsConstants.AF_INET6);
                        builder.allowFamily(OsConstants.AF_INET);
                        builder.setSession(getText(R.string.app_name).toString()).addDnsServer(Prefs.getString("lastDns", "8.8.8.8")).addDnsServer(Prefs.getString("lastDns", "8.8.8.8"));
                        // establish returns null when the app has not been prepared for VPN use;
                        // tun then stays null and the loop still runs until keepAlive clears.
                        tunInterface = tun = builder.establish();
                        Log.d(logTag, "dns setted: " + Prefs.getString(serviceContext, "lastDns", "8.8.8.8"));


                        // The tunnel lasts as long as its descriptor stays open, so this loop only
                        // keeps the descriptor alive.
                        while (keepAlive) {

                            Thread.sleep(100);


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(VPNService.class.getSimpleName(), "An error has occured while establishing connection.", e);
                    } finally {
                        // The worker closes its own tunnel and clears only fields that still
                        // hold its own values, so a later start keeps its thread and tunnel.
                        try {
                            if (tun != null) {
                                tun.close();
                            }
                        } catch (Exception e) {
                            Log.e(VPNService.class.getSimpleName(), "An error has occured while closing interface.", e);
                        }
                        if (tunInterface == tun) {
                            tunInterface = null;
                        }
                        if (dnsThread == Thread.currentThread()) {
                            dnsThread = null;
                        }
                    }
                }
            }, "DNS Changer");


            dnsThread.start();
            stopping = false;
            // START_NOT_STICKY: the system does not recreate the service after killing it.
            return Service.START_NOT_STICKY;
        } else {
            // A start while a tunnel is open or a worker is alive only resets stopping.
            stopping = false;
            return Service.START_NOT_STICKY;
        }


    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("com.example.netoptimizer.IS_ACTIVE", false)
                .putBoolean("com.example.netoptimizer.RETURN_CONNECTED_ACTIVE", true)
                .apply();
    }

    private void sendLockNotification() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("notification_service_locke_notification"));
    }

    /**
     * Also does the per-session setup, so it runs on create and on every restart after a shutdown.
     * serviceContext is set first because trackActiveEvent reads it.
     */
    private void showForegroundNotification() {

        serviceContext = this;
        sendLockNotification();

        final String channelName = getString(R.string.activeOptimizationChannelName);
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("fromNotification");

        Intent stopIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        stopIntent.setAction("stopService");
        // The distinct request codes and actions keep the open and stop PendingIntents separate.
        PendingIntent contentIntent = PendingIntents.getActivity(this, 3, intent, 0);
        PendingIntent stopPendingIntent = PendingIntents.getActivity(this, 4, stopIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vpnNotification")
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.drawable.notification_icon)
                .setSound(null)
                .setVibrate(null)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent).addAction(android.R.drawable.ic_delete, getString(R.string.stop), stopPendingIntent);

        // From API N up, high priority with default alerts applies only when seamlessOptimization
        // is on; otherwise a fixed value is used. Below N, minimum priority is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Prefs.getBoolean("seamlessOptimization", false)) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(3);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        final Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API O up, a channel whose id is the activeChannelName string is removed. The
        // "vpnNotification" channel the notification uses is then created with vibration and
        // lights off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String oldChannelName = getString(R.string.activeChannelName);
            if (notificationManager.getNotificationChannel(oldChannelName) != null) {
                notificationManager.deleteNotificationChannel(oldChannelName);
            }
            NotificationChannel notificationChannel = new NotificationChannel("vpnNotification", channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // From API 34 up, startForeground is given an explicit foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(3, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        else
            startForeground(3, notification);
        trackActiveEvent();
        initAfterStart();
        Prefs.putBoolean(this,"vpnServiceStatus", true);
        sendUnlockNotification();
    }

    private void initAfterStart() {
        registerReceivers();
        broadcastActiveStates();
        handler = new Handler();
        connectStartTime = System.currentTimeMillis();
        dnsServer = Prefs.getString("lastDns", "8.8.8.8");

        String dnsToast = getString(R.string.dns_set_to) + dnsServer;

        // The plain system toast is used only with an active purchase and seamlessOptimization on;
        // otherwise the app's Toasts helper shows it.
        if (RevenueCatPurchaseManager.INSTANCE.isActive() && Prefs.getBoolean("seamlessOptimization", false)) {
            Toast.makeText(getApplicationContext(), dnsToast, Toast.LENGTH_SHORT).show();
        } else {
            Toasts.show(getApplicationContext(), dnsToast);

        }
    }

    /**
     * Registers the same four receivers that unregisterReceivers removes: connectivity with the
     * system, stop through ReceiverHelper, and the two change receivers locally.
     */
    private void registerReceivers() {
        // API 34+: register as not exported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ReceiverHelper.register(this, "stopServiceReceiver", stopReceiver, new IntentFilter("stop_service"));
        LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver, new IntentFilter("stop_service_for_change"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tabChangeReceiver, new IntentFilter("tab_2_perform_change"));
    }

    /**
     * With tunInterface and dnsThread nulled, the guard in onStartCommand sees no tunnel and no
     * worker and opens a new one.
     */
    private void clearFields() {
        builder = null;
        networkCheckTask = null;
        handler = null;
        serviceContext = null;
        dnsThread = null;
        tunInterface = null;
    }

    private void trackActiveEvent() {
        // Sent each time the foreground notification is shown.
        BgnAnalytics.newEventForKey(serviceContext, "notification_view").addParam("type", "net_optimizer_active").send();
    }

}
