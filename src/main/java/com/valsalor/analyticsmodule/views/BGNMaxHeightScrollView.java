/*
 * Scroll view whose height is capped by an optional maxHeight attribute, read in pixels at
 * construction and applied in onMeasure by replacing the parent's height spec.
 */
package com.valsalor.analyticsmodule.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.valsalor.analyticsmodule.R;

public class BGNMaxHeightScrollView extends ScrollView
{
    /**
     * Zero, the value when the attribute is absent, means no cap.
     */
    private int maxHeight = 0;

    public BGNMaxHeightScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        parseAttrs(context, attrs);
        // Fill-viewport is off so short content is not stretched to the viewport height.
        setFillViewport(false);
    }

    public BGNMaxHeightScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        parseAttrs(context, attrs);
        setFillViewport(false);
    }

    private void parseAttrs(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BGNMaxHeightScrollView);
        maxHeight = a.getDimensionPixelSize(R.styleable.BGNMaxHeightScrollView_maxHeight, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(maxHeight == 0)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // The parent's height mode and size are discarded: with maxHeight 300 px the view is
            // at most 300 px tall even when the parent offers exactly 500 px, and may grow past a
            // smaller offered size.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
