/*
 * Adds the top system window inset as extra top padding to the first child of the navigation
 * drawer header and to the toolbar, once per listener instance. It then returns the insets with
 * the top value set to zero, so later consumers of these returned insets do not apply the top
 * inset again.
 */
package com.valsalor.netoptimizer.activities;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

class TopInsetsListener implements View.OnApplyWindowInsetsListener {
    final MainActivity activity;
    /**
     * Guards against padding being added more than once: with a top inset of 24, a second dispatch
     * would otherwise raise both top paddings by 48 in total.
     */
    private boolean insetsApplied;

    TopInsetsListener(MainActivity activity) {
        this.activity = activity;
        this.insetsApplied = false;
    }

    private void addTopPadding(View view, int topPadding) {
        // The inset is added to the existing top padding rather than replacing it; left, right and
        // bottom padding are kept.
        view.setPadding(view.getPaddingLeft(),
                view.getPaddingTop() + topPadding,
                view.getPaddingRight(),
                view.getPaddingBottom());
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (!insetsApplied) {
            View statusBar = ((ViewGroup) activity.navigationView.getHeaderView(0)).getChildAt(0);
            addTopPadding(statusBar, insets.getSystemWindowInsetTop());
            addTopPadding(activity.toolbar, insets.getSystemWindowInsetTop());
            insetsApplied = true;
        }

        // Only the top value is zeroed; the left, right and bottom insets pass through unchanged.
        return insets.replaceSystemWindowInsets(
                insets.getSystemWindowInsetLeft(),
                0,
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
    }
}
