/*
 * Adjusts an edge-to-edge layout whenever the window delivers insets. On the first delivery it
 * stores the top inset in the activity's statusBarHeight and calls onInsetsApplied. It then pads
 * the optional protected view and every view listed by id by that height, records them in
 * protectedViewIds, makes the status bar transparent and drains the activity's create queue. Every
 * delivery sets the root's bottom padding to the bottom inset. For example, top 63 and bottom 48
 * pad the views by 63 and the root's bottom by 48.
 */
package com.syvano.core;

import android.graphics.Color;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import app.support2.AppUtils;
import app.support2.ViewHelper;

class NavBarInsetsListener implements View.OnApplyWindowInsetsListener {
    @NonNull
    final BgnBaseActivity activity;

    final boolean protectView;

    @NonNull
    final View view;

    @NonNull
    final int[] viewIds;

    @NonNull
    final View rootView;

    /**
     * Per-listener flag that keeps the padding and queue draining to the first delivery only.
     */
    private boolean insetsApplied;

    NavBarInsetsListener(@NonNull BgnBaseActivity activity, boolean protectView, @NonNull View view, @NonNull int[] viewIds, @NonNull View rootView) {
        this.activity = activity;
        this.protectView = protectView;
        this.view = view;
        this.viewIds = viewIds;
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

            for (@IdRes int viewId : viewIds) {
                View v2 = activity.findViewById(viewId);
                activity.protectedViewIds.add(AppUtils.describeObject(v2));
                ViewHelper.addPaddingTop(v2, activity.statusBarHeight);
            }

            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.drainStartQueue();
            insetsApplied = true;
        }

        // Set padding bottom.
        ViewHelper.setPaddingBottom(rootView, insets.getSystemWindowInsetBottom());

        // Zeroing the top inset stops child views from padding for the status bar a second time.
        // Left, right and bottom pass through unchanged.
        return insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
