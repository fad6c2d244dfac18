/*
 * Material button that, when its autoSizeEnabled attribute equals 1, shrinks its text to fit. The
 * attribute constructors read a pixel maximum size, defaulting to the current text size, and a
 * minimum, defaulting to 12 sp, then lower the starting size to the maximum if needed. onMeasure
 * then reduces the size one pixel at a time and re-measures while the last allowed line is
 * ellipsized, stopping at the minimum.
 */
package com.valsalor.analyticsmodule.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Keep;

import com.valsalor.analyticsmodule.R;
import app.support2.ViewHelper;
import com.google.android.material.button.MaterialButton;

/**
 * A button with auto text size feature.
 *
 */
@Keep
public class AutoTextSizeButton extends MaterialButton
{
    /**
     * Fixed at construction; the context-only constructor leaves auto-size off with both limits at
     * zero.
     */
    private final boolean isAutoSizeEnabled;
    private final int autoSizeMaxTextSize;
    private final int autoSizeMinTextSize;

    public AutoTextSizeButton(Context context)
    {
        super(context);
        isAutoSizeEnabled = false;
        autoSizeMaxTextSize = 0;
        autoSizeMinTextSize = 0;
    }

    public AutoTextSizeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AutoTextSizeButton);

        // Read as an integer, so only the value 1 enables shrinking; a missing or other value
        // leaves it off.
        isAutoSizeEnabled = attributes.getInt(R.styleable.AutoTextSizeButton_autoSizeEnabled, 0) == 1;
        autoSizeMaxTextSize = attributes.getDimensionPixelSize(R.styleable.AutoTextSizeButton_autoSizeMaxTextSize, (int) getTextSize());
        autoSizeMinTextSize = attributes.getDimensionPixelSize(R.styleable.AutoTextSizeButton_autoSizeMinTextSize, ViewHelper.spToPx(context, 12));
        attributes.recycle();

        // Lowers an initial size above the maximum, so 20 px text with a 16 px maximum starts at
        // 16 px.
        if(isAutoSizeEnabled && getTextSize() > autoSizeMaxTextSize)
        {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, autoSizeMaxTextSize);
        }
    }

    public AutoTextSizeButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AutoTextSizeButton, defStyleAttr, 0);

        isAutoSizeEnabled = attributes.getInt(R.styleable.AutoTextSizeButton_autoSizeEnabled, 0) == 1;
        autoSizeMaxTextSize = attributes.getDimensionPixelSize(R.styleable.AutoTextSizeButton_autoSizeMaxTextSize, (int) getTextSize());
        autoSizeMinTextSize = attributes.getDimensionPixelSize(R.styleable.AutoTextSizeButton_autoSizeMinTextSize, ViewHelper.spToPx(context, 12));
        attributes.recycle();

        if(isAutoSizeEnabled && getTextSize() > autoSizeMaxTextSize)
        {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, autoSizeMaxTextSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(isAutoSizeEnabled)
        {
            Layout layout = getLayout();
            // Without a layout there are no lines to inspect, so the plain measurement stands.
            if(layout == null)
                return;

            // Shrinking happens only when the lines reach getMaxLines and the last line
            // is ellipsized.
            final int lineCount = layout.getLineCount();
            if(lineCount >= getMaxLines())
            {
                // Shrink the text by one pixel while the last line is ellipsized
                if(layout.getEllipsisCount(lineCount - 1) > 0)
                {
                    final float textSize = getTextSize();
                    // Each step removes one pixel and calls measure again, which re-enters this
                    // method; it ends when the last line is no longer ellipsized or the size
                    // reaches the minimum, so from 18 px with a 14 px minimum at most four steps
                    // run.
                    if(getTextSize() > autoSizeMinTextSize)
                    {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1f);
                        this.measure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        }
    }
}
