/*
 * Extends the app BaseActivity and, after its resume handling runs, reports each resume to
 * ActivityHelper.onResumed with false and null.
 */
package com.valsalor.netoptimizer.activities;

import com.valsalor.netoptimizer.activities.base.BaseActivity;

import unnamed.ActivityHelper;

public abstract class SubscriptionsLauncherActivityWrapper extends BaseActivity {

    @Override
    public void onResume() {
        super.onResume();
        ActivityHelper.onResumed(this, false, null);
    }

}
