/*
 * Shows a dialog-styled screen after a network change, offering to optimize the new connection; it
 * is launched with a CONNECTION_TYPE extra. onCreate reads that type, binds the views and wires
 * both buttons. Close logs a cancel event and finishes. Action, when update tracking allows it,
 * opens the main screen, first stopping a running VPN service through a local broadcast.
 * connectionType drives both the Wi‑Fi name row and the click analytics, so onCreate sets it
 * before either uses it.
 */
package com.valsalor.netoptimizer.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BGNUpdateTracker;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.activities.ResumeTrackingActivity;
import com.valsalor.netoptimizer.services.VPNService;
import com.valsalor.netoptimizer.workmanager.ServiceController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkChangeDialogActivity extends ResumeTrackingActivity {

    private ImageView closeButton;
    private TextView actionButton;
    private TextView wifiNameView;
    private TextView descriptionView;
    private TextView secondaryTextView;

    // 0 Mobile
    // 1 Wifi
    int connectionType=0;

    /**
     * Receives the VPN stop broadcast and then opens the main screen.
     */
    private final BroadcastReceiver stopVpnReceiver = new BroadcastReceiver() {
        private int receiveCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires when the VPN service announces it has stopped, so the main screen opens only
            // after that; openMainAndFinish also unregisters this receiver.
            openMainAndFinish();

        }
    };

    /**
     * Hides the name row when the SSID is null, empty or the platform's "<unknown ssid>"
     * placeholder; without a Wi‑Fi service the row keeps its layout visibility.
     */
    private void showWifiName() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getSSID() == null || wifiInfo.getSSID().isEmpty() || wifiInfo.getSSID().equals("<unknown ssid>")) {
                wifiNameView.setVisibility(View.GONE);
            } else {
                wifiNameView.setVisibility(View.VISIBLE);
                wifiNameView.setText(wifiInfo.getSSID());

            }
        }
    }
    private void setupClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BgnAnalytics.newEventForKey(NetworkChangeDialogActivity.this,"ConnectionChangeDialog_cancel").send();


                finish();
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without update tracking allowed, a click only closes the dialog.
                if (BGNUpdateTracker.isTrackingAllowed(v.getContext())) {
                    if (ServiceController.isServiceRunning(v.getContext(), VPNService.class)) {
                        // The receiver is registered before the stop request is sent, so the stop
                        // confirmation cannot arrive before anything listens for it.
                        LocalBroadcastManager.getInstance(v.getContext())
                                .registerReceiver(stopVpnReceiver, new IntentFilter("com.example.netoptimizer.STOP_VPN_SERVICE"));
                        LocalBroadcastManager.getInstance(v.getContext())
                                .sendBroadcast(new Intent("stop_service")
                                        .putExtra("from_networkchangedialog", "")
                                );

                    } else {
                        openMainAndFinish();

                    }
                }

                // Runs on every path, so the dialog closes at once, whether the main screen opens
                // now or after the stop broadcast.
                finish();
            }
        });
    }

    private void bindViews() {
        closeButton = findViewById(R.id.activity_dialog_close);
        actionButton = findViewById(R.id.activity_dialog_action);

        wifiNameView = findViewById(R.id.wifi_name_textView);
        descriptionView = findViewById(R.id.activity_dialog_text);
        secondaryTextView = findViewById(R.id.activity_dialog_text2);

    }

    /**
     * Clears the startup ad flag, logs the click with its type (e.g. connection_type=1 for Wi‑Fi)
     * and brings MainActivity forward. CLEAR_TOP finishes any activities above an existing
     * instance. This method does not finish this activity itself; the action click handler does.
     */
    private void openMainAndFinish(){

        MainActivity.startupAdPending=false;
        BgnAnalytics.newEventForKey(this,"ConnectionChangeDialog_optimize_click")
                .addParam("connection_type",connectionType).send();
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("isCalledFromConnectionChange",true);

        startActivity(intent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopVpnReceiver);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networkdialog);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the window spans the full width and is
        // only as tall as its content.
        getWindow().setLayout(-1, -2);
        // Outside touches do not dismiss it, so it closes only through its buttons.
        setFinishOnTouchOutside(false);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
             // getInt returns 0 (mobile) when the key is absent.
             connectionType= bundle.getInt("CONNECTION_TYPE");
        }

        bindViews();
        setupClickListeners();

        if (connectionType==1){
            showWifiName();
        }else {
            wifiNameView.setVisibility(View.GONE);
        }

        // Log analytics
        BgnAnalytics.newEventForKey(this,"ConnectionChangeDialog_view").send();

        // Update tracker
        BGNUpdateTracker.checkForUpdates(this,this);



    }

}
