package com.valsalor.netoptimizer.activities;

import android.content.Intent;

class NavDrawerSwitchRunnable implements Runnable {
    final MainActivity activity;

    NavDrawerSwitchRunnable(MainActivity activity) {this.activity = activity;}

    @Override
    public void run() {
        // The drawer-switch intent is handed to k0.a_2 first. Then the drawer closes and tab 0 is
        // selected.
        k0.a_2.b(activity.appContext)
                .d(new Intent("navigation_drawer_switch_controler"));
        activity.closeDrawer();
        activity.tabLayout.x(0).l();
    }
}
