/*
 * Material button with slightly widened letter spacing whose corner radius is set once, on its
 * first draw, to half of its height less 6dp.
 */
package com.valsalor.netoptimizer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Keep;

import com.google.android.material.button.MaterialButton;

@Keep
public class RoundedMaterialButton extends MaterialButton
{
    /**
     * Cleared in each constructor and set after the first draw, so later height changes do not
     * recompute the radius.
     */
    private boolean isCalculated;

    public RoundedMaterialButton(Context context)
    {
        super(context);
        isCalculated = false;
        init();
    }

    public RoundedMaterialButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        isCalculated = false;
        init();
    }

    public RoundedMaterialButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        isCalculated = false;
        init();
    }

    private void init()
    {
        setLetterSpacing(0.025f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (!isCalculated)
        {
            int inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            // Uses integer division, e.g. a height of 48px at density 1 gives (48 - 6) / 2 = 21.
            setCornerRadius((getHeight() - inset) / 2);
            isCalculated = true;
        }

        super.onDraw(canvas);
    }
}
