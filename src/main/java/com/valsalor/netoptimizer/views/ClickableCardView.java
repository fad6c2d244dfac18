/*
 * Card view that registers itself as its own click and long-click handler and forwards to the
 * listeners stored by the public setters, and that derives a disabled background from the card
 * color. Each change through setCardBackgroundColor recomputes the normal and disabled colors and
 * the ripple, and setEnabled switches between the two colors unless keepColorWhenDisabled is set.
 * An optional corner radius, given as a percent of half the height, is applied during drawing.
 */
package com.valsalor.netoptimizer.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.valsalor.netoptimizer.R;
import com.google.android.material.card.MaterialCardView;

public class ClickableCardView extends MaterialCardView implements View.OnClickListener, View.OnLongClickListener
{
    private OnClickListener clickListener = null;
    private OnLongClickListener longClickListener = null;
    private int normalColor;
    private int disabledColor;
    /**
     * Read from index 1 of the styleable array with a default of -1; any value not above 0 leaves
     * the radius alone.
     */
    private float cornerRadiusPercent;
    /**
     * radiusApplied stops onDraw from setting the radius again once it has been changed.
     */
    private boolean keepColorWhenDisabled, radiusApplied = false;

    public ClickableCardView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ClickableCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        TypedArray varr = context.obtainStyledAttributes(attrs, R.styleable.ClickableCardView, defStyleAttr, com.tapjoy.sdk.R.style.AppTheme);
        cornerRadiusPercent = varr.getFloat(1, -1);
        keepColorWhenDisabled = varr.getBoolean(0, false);
        varr.recycle();

        updateColors();
    }

    /**
     * Scales each channel toward 0 by percent, e.g. white at 5 percent gives 255 - 12.75 = 242.25,
     * rounded to 242; the result is always opaque since Color.rgb sets full alpha.
     */
    private int darkenColor(int color, float percent)
    {
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);

        float percentRatio = percent / 100;

        r += -r * percentRatio;
        g += -g * percentRatio;
        b += -b * percentRatio;
        return Color.rgb(Math.max(Math.round(r), 0), Math.max(Math.round(g), 0), Math.max(Math.round(b), 0));
    }

    /**
     * Moves each channel toward 255 by percent of the remaining gap, e.g. 100 at 25 percent gives
     * 100 + 155 * 0.25 = 138.75, rounded to 139; alpha is not kept.
     */
    private int lightenColor(int color, float percent)
    {
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);

        float percentRatio = percent / 100;

        r += ((255 - r) * percentRatio);
        g += ((255 - g) * percentRatio);
        b += ((255 - b) * percentRatio);
        return Color.rgb(Math.min(Math.round(r), 255), Math.min(Math.round(g), 255), Math.min(Math.round(b), 255));
    }

    /**
     * Weighted sum of the channels compared with 140, e.g. pure green scores 182.4 and counts as
     * light, while pure red scores 54.2 and does not.
     */
    public static boolean isLightColor(int color)
    {
        float lumR = Color.red(color);
        float lumG = Color.green(color);
        float lumB = Color.blue(color);

        double lum = 0.2126 * lumR + 0.7152 * lumG + 0.0722 * lumB;
        return lum >= 140;
    }

    private void updateColors()
    {
        normalColor = getCardBackgroundColor().getDefaultColor();

        // White cannot be lightened further, so it is darkened by 5 percent instead.
        if (normalColor != Color.WHITE)
            disabledColor = lightenColor(normalColor, 25);
        else
            disabledColor = darkenColor(normalColor, 5);

        // Registering this object with the superclass keeps the forwarding handlers in place; the
        // overridden setters below only store the caller's listener.
        super.setOnClickListener(this);
        super.setOnLongClickListener(this);
        // The ripple color is chosen by isLightColor applied to the card color.
        setRippleColor(ColorStateList.valueOf(isLightColor(normalColor) ? 0x20000000 : 0x40FFFFFF));
    }

    @Override
    public void onClick(View view)
    {
        if (clickListener != null)
            clickListener.onClick(view);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (!radiusApplied && cornerRadiusPercent > 0)
        {
            // E.g. a height of 100 with 50 percent gives a radius of 25, and 100 percent makes the
            // ends fully round; while the int values are equal, the check repeats on every draw.
            float radius = (getHeight() / 2f) * (cornerRadiusPercent / 100);
            if ((int) getRadius() != (int) radius)
            {
                setRadius(radius);
                radiusApplied = true;
            }
        }
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Without a listener the long press is reported as not handled.
        return longClickListener != null && longClickListener.onLongClick(view);
    }

    @Override
    public void setCardBackgroundColor(int color)
    {
        super.setCardBackgroundColor(color);
        updateColors();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (!keepColorWhenDisabled)
            super.setCardBackgroundColor(enabled ? normalColor : disabledColor);
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        this.clickListener = l;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener)
    {
        this.longClickListener = listener;
    }
}
