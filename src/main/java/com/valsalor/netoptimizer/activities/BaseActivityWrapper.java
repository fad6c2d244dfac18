/*
 * Activity base whose only addition is to report every resume to ActivityHelper.onResumed with
 * false and null.
 */
package com.valsalor.netoptimizer.activities;

import com.syvano.core.BgnBaseActivity;

import unnamed.ActivityHelper;

public abstract class BaseActivityWrapper extends BgnBaseActivity {

    @Override
    public void onResume() {
        super.onResume();
        ActivityHelper.onResumed(this, false, null);
    }
}
