/*
 * A GradientDrawable that also stores the last ARGB value passed to setColor(int) in a private
 * field.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.graphics.drawable.GradientDrawable;

public class ColorTrackingDrawable extends GradientDrawable {
    private int color;

    @Override
    public void setColor(int argb) {
        super.setColor(argb);
        color = argb;
    }

}
