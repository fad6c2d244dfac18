/*
 * Negative-button handler for MainActivity's overlay dialog; it only logs a cancel event, whose
 * key depends on whether the dialog was opened from settings or from home.
 */
package com.valsalor.netoptimizer.activities;

import android.content.DialogInterface;

import com.syvano.analytics.BgnAnalytics;

class OverlayCancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    /**
     * true selects the settings event key; false selects the home event key.
     */
    final boolean fromSettings;

    OverlayCancelListener(MainActivity activity, boolean fromSettings) {
        this.activity = activity;
        this.fromSettings = fromSettings;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        BgnAnalytics.newEventForKey(activity.getHostActivity(),

                fromSettings
                        ? "Settings_overlay_popup_cancel_click"
                        : "Home_overlay_popup_cancel_click").send();
    }
}
