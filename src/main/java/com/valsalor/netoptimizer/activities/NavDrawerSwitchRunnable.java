package com.valsalor.netoptimizer.activities;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class NavDrawerSwitchRunnable implements Runnable {
    final MainActivity activity;

    NavDrawerSwitchRunnable(MainActivity activity) {this.activity = activity;}

    @Override
    public void run() {
        // The drawer-switch intent is sent as a local broadcast first. Then the drawer closes and tab 0 is
        // selected.
        LocalBroadcastManager.getInstance(activity.appContext)
                .sendBroadcast(new Intent("navigation_drawer_switch_controler"));
        activity.closeConnectedPanelDrawer();
        activity.tabLayout.getTabAt(0).select();
    }
}
