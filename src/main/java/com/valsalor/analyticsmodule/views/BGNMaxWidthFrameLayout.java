/*
 * Frame layout that limits the size offered to it. Both constructors read maxWidth and maxHeight
 * attributes, 400 dp each by default, and onMeasure clamps each incoming size to the smaller of
 * that limit and the display size minus 24 dp. The parent's measure modes are kept; only the sizes
 * shrink before the frame layout measures its children.
 */
package com.valsalor.analyticsmodule.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.math.MathUtils;

import app.support2.ViewHelper;

import com.valsalor.analyticsmodule.R;

public class BGNMaxWidthFrameLayout extends FrameLayout
{
    private int maxWidth;
    private int maxHeight;

    public BGNMaxWidthFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Both constructors load the same two attributes through ViewHelper; the two reader
        // methods assign identical values.
        ViewHelper.withStyledAttributes(context, attrs, R.styleable.BGNMaxWidthFrameLayout,
                a -> readSizeAttributesCopy(context, a));
    }

    public BGNMaxWidthFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        ViewHelper.withStyledAttributes(context, attrs, R.styleable.BGNMaxWidthFrameLayout,
                a -> readSizeAttributes(context, a));
    }

    private void readSizeAttributes(Context context, TypedArray a)
    {
        maxWidth = a.getDimensionPixelSize(R.styleable.BGNMaxWidthFrameLayout_maxWidth, ViewHelper.dpToPx(context, 400));
        maxHeight = a.getDimensionPixelSize(R.styleable.BGNMaxWidthFrameLayout_maxHeight, ViewHelper.dpToPx(context, 400));
    }

    private void readSizeAttributesCopy(Context context, TypedArray a)
    {
        maxWidth = a.getDimensionPixelSize(R.styleable.BGNMaxWidthFrameLayout_maxWidth, ViewHelper.dpToPx(context, 400));
        maxHeight = a.getDimensionPixelSize(R.styleable.BGNMaxWidthFrameLayout_maxHeight, ViewHelper.dpToPx(context, 400));
    }

    private int getScreenHeight()
    {
        // Display height less a fixed 24 dp margin, recomputed on every measure pass.
        return getContext().getResources().getDisplayMetrics().heightPixels - ViewHelper.dpToPx(getContext(), 24);
    }

    private int getScreenWidth()
    {
        return getContext().getResources().getDisplayMetrics().widthPixels - ViewHelper.dpToPx(getContext(), 24);
    }

    /**
     * The smaller of display space and the attribute limit; a 360 dp wide display allows 336 dp of
     * width, below the default 400 dp.
     */
    private int getTargetHeight()
    {
        return Math.min(getScreenHeight(), maxHeight);
    }

    private int getTargetWidth()
    {
        return Math.min(getScreenWidth(), maxWidth);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Each size is clamped to the range from zero to its target while the parent's mode stays,
        // so a parent offering exactly 1080 px with a 900 px target width becomes exactly 900 px.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(MeasureSpec.getSize(widthMeasureSpec), 0, getTargetWidth()),
                        MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(MeasureSpec.getSize(heightMeasureSpec), 0, getTargetHeight()),
                        MeasureSpec.getMode(heightMeasureSpec))
        );
    }
}
