package com.valsalor.netoptimizer.activities;

import app.support.OverlayStateManager;
import j4.BaseActivity;

/**
 * Same resume refresh as ResumeTrackingActivity, built on BaseActivity instead.
 */
public abstract class ResumeTrackingBaseActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        OverlayStateManager.refresh(this);
    }
}
