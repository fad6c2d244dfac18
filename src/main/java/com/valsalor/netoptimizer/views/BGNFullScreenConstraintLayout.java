/*
 * Constraint layout whose height is forced, through FullScreenMeasurer, to the display height
 * minus its own top and bottom margins, whatever height the parent offers; width is measured
 * normally.
 */
package com.valsalor.netoptimizer.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class BGNFullScreenConstraintLayout extends ConstraintLayout {
    private final FullScreenMeasurer fullScreenMeasurer = new FullScreenMeasurer(this);

    public BGNFullScreenConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BGNFullScreenConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded and replaced by the measurer's EXACTLY spec.
        super.onMeasure(widthMeasureSpec, fullScreenMeasurer.measureHeight(heightMeasureSpec));
    }
}
