/*
 * Closes MainActivity's connected panel drawer and panel, selects its first tab, and then sends a
 * local "detailed_scan_page_is_searching" broadcast through the activity's application context.
 */
package com.valsalor.netoptimizer.activities;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class DetailedScanStartRunnable implements Runnable {
    final MainActivity activity;

    DetailedScanStartRunnable(MainActivity activity) {this.activity = activity;}

    @Override
    public void run() {
        activity.closeConnectedPanelDrawer();
        activity.closeConnectedPanel();
        activity.tabLayout.getTabAt(0).select();
        LocalBroadcastManager.getInstance(activity.appContext).sendBroadcast(new Intent("detailed_scan_page_is_searching"));
    }
}
