/*
 * Reacts to connectivity broadcasts and decides whether to prompt the user to optimize the new
 * connection. onReceive filters each event through build flags, a feature switch, the
 * active-optimization preference and an app-level suppression, then runs handleConnectionChange on
 * a background thread. That method compares the network with the stored "lastConnection"
 * preference, which holds "MOBILE", a Wi‑Fi SSID, or "first" after a disconnect. When they differ
 * and the tutorial has been shown, it calls showOptimizePrompt. The prompt starts the VPN
 * directly, a floating control or a dialog, depending on purchase state, preferences, API level
 * and the lock screen.
 */
package com.valsalor.netoptimizer.receivers;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.dranero.DraneRoHelper;

import com.valsalor.netoptimizer.NetOptimizer;
import com.valsalor.netoptimizer.notifications.NetworkChangeDialogActivity;
import com.valsalor.netoptimizer.services.VPNService;
import com.valsalor.netoptimizer.views.bubble.FloatingControlService;
import com.valsalor.netoptimizer.workmanager.ServiceController;

import app.support2.AppUtils;
import app.support2.BuildFlags;

import v4.Prefs;

import purchase.RevenueCatPurchaseManager;

public class ConnectionChangeReceiver extends BroadcastReceiver {



    private String lastNetworkName = "Unknown";

    /**
     * Used only in test mode, where it drops the first broadcast this instance receives.
     */
    private boolean skipFirstEvent = true;
    /**
     * True until the first handled change, which only records the current network instead of
     * comparing it.
     */
    private boolean initialCheck = true;

    private boolean testMode = false;


    /**
     * Wall-clock millis of the last seen disconnect; 0 means none yet.
     */
    private long lastChangeTime = 0;

    /**
     * Any failure, such as getActiveNetworkInfo returning null when there is no active network,
     * yields "Unknown"; getExtraInfo itself may still return null.
     */
    private String getActiveNetworkExtraInfo(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            return connMgr.getActiveNetworkInfo().getExtraInfo();
        } catch (Exception e){
            return "Unknown";
        }
    }

    /**
     * Returns the SSID as the platform reports it, usually in quotes, or "" when it is missing or
     * unknown; that "" is then what gets stored as lastConnection.
     */
    @SuppressLint("WifiManagerPotentialLeak")
    private String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getSSID() == null || wifiInfo.getSSID().isEmpty() || wifiInfo.getSSID().equals("<unknown ssid>")) {
                return "";
            } else {
                return wifiInfo.getSSID();
            }
        }
        return "";
    }

    /**
     * Counts only Wi‑Fi and mobile; a network on any other transport reads as disconnected.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
    }

    /**
     * True when no disconnect was recorded or more than 15 s have passed since it: stamped at
     * 100000, a check at 110000 gives false and one at 116000 gives true.
     */
    private boolean isCooldownOver() {
        return lastChangeTime == 0 || System.currentTimeMillis() - lastChangeTime > 15000;
    }

    private void handleConnectionChange(Intent intent, Context context){

        // Only broadcasts with extras update the stored lastConnection; the in-memory tracking
        // below runs either way.
        if (intent.getExtras()!= null) {

            ConnectivityManager manager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo networkInfo =  manager.getActiveNetworkInfo();

            if(isNetworkConnected(context) && networkInfo != null) {
                // Type 0 is mobile. Moving to mobile from Wi‑Fi or from a disconnect (stored
                // "first") prompts; staying on mobile does not, since "MOBILE" is already stored.
                if (networkInfo.getType() == 0) {

                    String lastConnection = Prefs.getString(context,"lastConnection", "first");

                    if(lastConnection != null) {
                        if (!lastConnection.equals("MOBILE")) {
                            if (Prefs.getBoolean(context, "isTutorialShowed", false)) {
                                showOptimizePrompt(context, networkInfo.getType());

                            }
                        }
                    }

                        // Stored after every mobile event, even when no prompt was shown because
                        // the tutorial is still pending.
                        Prefs.putString(context,"lastConnection","MOBILE");


                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                    String lastConnection = Prefs.getString(context,"lastConnection", "first");

                    new StringBuilder().append("Wifi connection type detected. Current name: ").append(getWifiSsid(context))
                            .append(", lastName: ").append(lastConnection);
                    if(lastConnection != null) {
                        // E.g. stored "MOBILE" or another SSID differs from the current SSID and
                        // prompts, while the same SSID again does not. An unknown SSID reads as
                        // "", so two unknown networks in a row count as the same.
                        if(!lastConnection.equals(getWifiSsid(context))) {
                            if (Prefs.getBoolean(context, "isTutorialShowed", false)) {
                                showOptimizePrompt(context,networkInfo.getType());
                            }
                        }
                    }
                    Prefs.putString(context,"lastConnection", getWifiSsid(context));

                }
            }else{
                // The extra defaults to true when absent, so a lost connection without it still
                // resets the stored value; the next mobile or Wi‑Fi connection then differs from
                // it.
                if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)){
                    Prefs.putString(context,"lastConnection", "first");
                }
            }

        }


        if(!initialCheck) {

            if (isNetworkConnected(context)) {
                if (!Prefs.getBoolean(context, "isConnectionChanegeNotificationLocked", false)) {

                    String networkName = getActiveNetworkExtraInfo(context);

                    if (networkName != null && lastNetworkName != null) {
                        // not equal network
                        if (!lastNetworkName.equals(networkName)) {
                            lastNetworkName = networkName;
                        } else {
                            isCooldownOver();
                        }
                    }
                    // Reset cached state
                    lastNetworkName = "WiFi";
                }
            } else {
                // Disconnects stamp the time that isCooldownOver measures against.
                lastChangeTime = System.currentTimeMillis();
            }

        } else {
            // The first call only seeds lastNetworkName from the active network and, if offline,
            // the disconnect time; nothing is compared yet.
            initialCheck = false;
            String networkName = getActiveNetworkExtraInfo(context);
            if(networkName != null) {
                lastNetworkName = networkName;
            } else {
                lastNetworkName = "Unknown";
            }
            if (!isNetworkConnected(context)) {
                lastChangeTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * With an active purchase, both preferences on and VPN consent already given (prepare returns
     * null), it starts VPNService without asking. Otherwise, on API 29+ with the screen unlocked,
     * it starts the floating control unless that is already running. On older APIs or a locked
     * screen it opens NetworkChangeDialogActivity.
     */
    private void showOptimizePrompt(Context context,int connectionType){

        try {

            Intent intent = VpnService.prepare(context);
            boolean autoVpnConnect = RevenueCatPurchaseManager.INSTANCE.isActive()
                    && Prefs.getBoolean("seamlessOptimization", false)
                    && Prefs.getBoolean("vpnExplanation", false)
                    && intent == null;
            if (autoVpnConnect) {


                context.startService(new Intent(context, VPNService.class));
            } else {

                boolean isScreenLocked = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
                if (!isScreenLocked && Build.VERSION.SDK_INT >= 29) {

                    if (ServiceController.isServiceRunning(context, FloatingControlService.class)) {

                        return;
                    }
                    context.startService(new Intent(context, FloatingControlService.class).putExtra("connection_type", connectionType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                } else {
                    Intent intent2 = new Intent(context, NetworkChangeDialogActivity.class);
                    intent2.putExtra("CONNECTION_TYPE", connectionType);
                    // Needed because the context here is the application context, not an activity.
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent2);


                }
            }
        }catch (Exception e) {
            // Any failure, including one while starting the service or the activity, is only
            // logged.
            Log.e("ConnectionChange",e.getLocalizedMessage());
        }

    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public ConnectionChangeReceiver setTestMode(boolean testMode) {
        this.testMode = testMode;
        return this;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {

        // Build flags can silence the receiver separately in test mode and in normal mode.
        if((testMode && BuildFlags.skipInTestMode) || (!testMode && BuildFlags.skipInNormalMode)) return;
        if (context == null || intent == null || intent.getAction() == null) return;

        if(!DraneRoHelper.isDraneRoEnabled(context)) return;

        final Context finalContext = context.getApplicationContext() != null ?
                context.getApplicationContext() : context;

        // While optimization is already active, connectivity changes never lead to a prompt.
        final boolean isOptimizing = PreferenceManager.getDefaultSharedPreferences(finalContext)
                .getBoolean("com.example.netoptimizer.IS_ACTIVE", false);

        // In test mode the first event is skipped.
        if(testMode && skipFirstEvent) {
            skipFirstEvent = false;
            return;
        }
        if(!isOptimizing) {
            // The suppression check applies only when the context is the NetOptimizer application.
            if (!(finalContext instanceof NetOptimizer) || !((NetOptimizer) finalContext).isConnectionCheckSuppressed()) {
                if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                    // Runs off the main thread because handleConnectionChange queries system
                    // services and preferences, so onReceive returns at once.
                    AppUtils.runInBackground(() -> handleConnectionChange(intent, finalContext));

                }


            }
        }


    }

}
