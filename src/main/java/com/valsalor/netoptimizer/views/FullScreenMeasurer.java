/*
 * Captures the display size once at construction and turns it into an EXACTLY height spec for the
 * given view, less that view's vertical margins when it has margin layout params.
 */
package com.valsalor.netoptimizer.views;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class FullScreenMeasurer {
    private final Point screenSize = new Point();
    private final View view;

    public FullScreenMeasurer(View view) {
        this.view = view;

        // In the layout editor the display metrics are used; at run time the default display's
        // size from the WindowManager is used, and it stays 0 by 0 if the service is missing.
        if (view.isInEditMode())
            screenSize.set(view.getContext().getResources().getDisplayMetrics().widthPixels, view.getContext().getResources().getDisplayMetrics().heightPixels);
        else {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null)
                wm.getDefaultDisplay().getSize(screenSize);
        }
    }

    /**
     * The incoming spec is ignored, e.g. a 2000px screen with a 50px top and 30px bottom margin
     * yields exactly 1920; without margin params, including null params, the full height is used.
     */
    public int measureHeight(int heightMeasureSpec) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            int top = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
            int bottom = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
            return View.MeasureSpec.makeMeasureSpec(screenSize.y - top - bottom, View.MeasureSpec.EXACTLY);
        } else
            return View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.EXACTLY);
    }
}
