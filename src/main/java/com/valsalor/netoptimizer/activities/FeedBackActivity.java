package com.valsalor.netoptimizer.activities;

import android.os.Bundle;

import com.valsalor.netoptimizer.activities.base.BaseActivity;

import app.support.FeedbackMailer;

/**
 * Opened from the drawer's feedback item. It hands over to the mail chooser and finishes, so it
 * never stays visible.
 */
public class FeedBackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeedbackMailer.sendFeedbackEmail(this);
        finish();
    }
}
