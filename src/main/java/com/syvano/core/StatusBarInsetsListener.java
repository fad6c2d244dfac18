/*
 * Adjusts an edge-to-edge layout whenever the window delivers insets. On the first delivery it
 * records the top inset as the activity's statusBarHeight, calls onInsetsApplied and, if asked,
 * pads and records the protected view. It then makes the status bar transparent and drains the
 * create queue. Every delivery pads the root's bottom by the bottom inset and returns insets with
 * the top set to 0.
 */
package com.syvano.core;

import android.graphics.Color;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

import app.support2.AppUtils;
import app.support2.ViewHelper;

class StatusBarInsetsListener implements View.OnApplyWindowInsetsListener {
    @NonNull
    final BgnBaseActivity activity;

    final boolean protectView;

    @NonNull
    final View view;

    @NonNull
    final View rootView;

    /**
     * Keeps the top padding from being added again when insets are delivered more than once.
     */
    private boolean insetsApplied;

    StatusBarInsetsListener(@NonNull BgnBaseActivity activity, boolean protectView, @NonNull View view, @NonNull View rootView) {
        this.activity = activity;
        this.protectView = protectView;
        this.view = view;
        this.rootView = rootView;
        insetsApplied = false;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (!insetsApplied) {
            activity.statusBarHeight = insets.getSystemWindowInsetTop();
            activity.onInsetsApplied();

            if (protectView) {
                activity.protectedViewIds.add(AppUtils.describeObject(view));
                ViewHelper.addPaddingTop(view, activity.statusBarHeight);
            }

            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.drainStartQueue();
            insetsApplied = true;
        }

        // Set padding bottom.
        ViewHelper.setPaddingBottom(rootView, insets.getSystemWindowInsetBottom());

        return insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
