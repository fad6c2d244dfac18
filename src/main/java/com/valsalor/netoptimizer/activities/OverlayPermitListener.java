/*
 * Positive-button handler for MainActivity's overlay dialog. It clears the activity's
 * overlayPermissionPending flag and sets the static OVERLAY_INTENT_SENT flag. It then has
 * MainActivity request the overlay permission with an event key and a pending state that
 * fromSettings selects.
 */
package com.valsalor.netoptimizer.activities;

import android.content.DialogInterface;

import app.support.OverlayStateManager;

class OverlayPermitListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    /**
     * true selects the settings event key and SETTINGS_OVERLAY_POPUP_PENDING; false selects the
     * home key and HOME_OVERLAY_POPUP_PENDING.
     */
    final boolean fromSettings;

    OverlayPermitListener(MainActivity activity, boolean fromSettings) {
        this.activity = activity;
        this.fromSettings = fromSettings;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Both flags are updated before the request call, so they already hold their new values
        // while it runs.
        activity.overlayPermissionPending = false;
        MainActivity.OVERLAY_INTENT_SENT = true;

        MainActivity.requestOverlayPermissionFor(activity,
                fromSettings
                        ? "Settings_overlay_popup_permit_click"
                        : "Home_overlay_popup_permit_click",
                fromSettings
                        ? OverlayStateManager.OverlayState.SETTINGS_OVERLAY_POPUP_PENDING
                        : OverlayStateManager.OverlayState.HOME_OVERLAY_POPUP_PENDING);
    }
}
