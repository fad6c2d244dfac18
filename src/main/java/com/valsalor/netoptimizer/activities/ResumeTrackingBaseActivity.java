/*
 * Same onResume hook as ResumeTrackingActivity, but built on BaseActivity: after the superclass's
 * onResume, it calls OverlayStateManager.refresh with itself.
 */
package com.valsalor.netoptimizer.activities;

import app.support.OverlayStateManager;
import com.valsalor.netoptimizer.activities.base.BaseActivity;

public abstract class ResumeTrackingBaseActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        OverlayStateManager.refresh(this);
    }
}
