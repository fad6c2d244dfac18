/*
 * Base activity that calls OverlayStateManager.refresh with itself each time its onResume runs,
 * after the superclass's onResume.
 */
package com.valsalor.netoptimizer.activities;

import com.syvano.core.BgnBaseActivity;

import app.support.OverlayStateManager;

public abstract class ResumeTrackingActivity extends BgnBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        OverlayStateManager.refresh(this);
    }
}
