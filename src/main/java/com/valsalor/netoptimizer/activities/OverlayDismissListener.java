/*
 * When MainActivity's overlay dialog is dismissed in any way, unchecks the VPN switch silently
 * using the activity's overlayListener and clears overlayScheduled.
 */
package com.valsalor.netoptimizer.activities;

import android.content.DialogInterface;

class OverlayDismissListener implements DialogInterface.OnDismissListener {
    final MainActivity activity;

    OverlayDismissListener(MainActivity activity) {this.activity = activity;}

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        MainActivity.setCheckedSilently(activity.vpnSwitchCompound, false, activity.overlayListener);
        activity.overlayScheduled = false;
    }
}
