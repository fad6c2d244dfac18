package com.valsalor.analyticsmodule;

import android.view.View;

/**
 * View helpers of the analytics module.
 */
public class ViewUtils {
    /**
     * Makes the view visible and raises its alpha from 0 to 1 over the given milliseconds.
     */
    public static void fadeIn(View view, int duration) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).start();
    }
}
