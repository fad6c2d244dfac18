/*
 * A FrameLayout that paints its own rounded background from a fill color, an optional pressed
 * color and a corner radius, read from attributes and changeable through setters. updateBackground
 * rebuilds the drawable only when one of the three values differs from what was last applied. In
 * pill shape mode, which is the default, the radius is set to half the view's height once, just
 * before the first draw. A pressed color with alpha is mixed into the fill color before use.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.valsalor.netoptimizer.R;

public class FallbackRoundedView extends FrameLayout implements CardHost {

    private int backgroundColor;
    private int rippleColor;
    private float radius;
    private float lastRadius;
    private int lastBackgroundColor;
    private int lastRippleColor;
    private boolean pillShape;

    public FallbackRoundedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Linear mix per channel with the ratio clamped to 0..1: 0 gives color1 and 1 gives color2,
     * and results are truncated. Example: red values 200 and 100 at ratio 0.25 give
     * 200*0.75+100*0.25 = 175.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        if (ratio > 1f) {
            ratio = 1f;
        } else if (ratio < 0) {
            ratio = 0f;
        }
        float inverseRation = 1f - ratio;
        float a = (Color.alpha(color1) * inverseRation) + (Color.alpha(color2) * ratio);
        float r = (Color.red(color1) * inverseRation) + (Color.red(color2) * ratio);
        float g = (Color.green(color1) * inverseRation) + (Color.green(color2) * ratio);
        float b = (Color.blue(color1) * inverseRation) + (Color.blue(color2) * ratio);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    /**
     * Example: white at alpha 128 over opaque black gives a ratio of about 0.498, so each color
     * channel is about 255*0.502 = 128 and alpha stays 255.
     */
    private static int blendOverBackground(int colorToBlend, int backgroundColor) {
        return blendColors(Color.argb(255, Color.red(colorToBlend), Color.green(colorToBlend), Color.blue(colorToBlend)), backgroundColor, 1f - (Color.alpha(colorToBlend) / 255f));
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.attrSetSecX);
        backgroundColor = array.getColor(0, 0);
        rippleColor = array.getColor(3, 0);
        radius = array.getDimension(1, 0);
        pillShape = array.getBoolean(2, true);
        array.recycle();
        // Pill mode starts with radius 0 and waits for the first pre-draw, when the height is
        // known. Example: a height of 96px gives radius 48.
        if (pillShape) {
            radius = 0;
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Calling removeOnPreDrawListener on an observer that is no longer alive
                    // throws, hence the check.
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    setRadius(getHeight() / 2f);
                    return true;
                }
            });
        } else {
            updateBackground();
        }
    }

    /**
     * Throws IllegalArgumentException for a ripple color without a fill color, and clears the
     * background when there is no fill color. The last* fields start at zero, so a view whose
     * color, ripple and radius are all zero never gets a background set.
     */
    private void updateBackground() {
        if (radius != lastRadius || backgroundColor != lastBackgroundColor || rippleColor != lastRippleColor) {
            Drawable background = null;
            // GradientDrawable takes an x and y radius per corner, so eight equal values round all
            // four corners.
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            if (backgroundColor == 0) {
                if (rippleColor != 0) {
                    throw new IllegalArgumentException("Background color is required to have a ripple effect on the drawable.");
                }
            } else {
                if (rippleColor == 0) {
                    GradientDrawable bgDrawable = new GradientDrawable();
                    background = bgDrawable;
                    bgDrawable.setCornerRadii(radii);
                    bgDrawable.setColor(backgroundColor);
                } else {
                    int rippleOpaque = blendOverBackground(rippleColor, backgroundColor);
                    StateListDrawable drawable = new StateListDrawable();
                    background = drawable;
                    GradientDrawable pressedState = new GradientDrawable();
                    pressedState.setCornerRadii(radii);
                    pressedState.setColor(rippleOpaque);

                    GradientDrawable defaultState = new GradientDrawable();
                    defaultState.setCornerRadii(radii);
                    defaultState.setColor(backgroundColor);

                    // StateListDrawable uses the first matching entry and the empty state set
                    // matches anything, so the default must be added last.
                    drawable.addState(new int[]{android.R.attr.state_pressed}, pressedState);
                    drawable.addState(new int[]{}, defaultState);
                }
            }
            setBackground(background);
        }
        lastRadius = radius;
        lastBackgroundColor = backgroundColor;
        lastRippleColor = rippleColor;
    }

    public ColorStateList getCardBackgroundColor() {
        return ColorStateList.valueOf(backgroundColor);
    }

    public float getRadius() {
        return radius;
    }

    public ColorStateList getRippleColor() {
        return ColorStateList.valueOf(rippleColor);
    }

    /**
     * Only the list's default color is kept; any per-state colors are ignored.
     */
    public void setCardBackgroundColor(ColorStateList sl) {
        setCardBackgroundColor(sl.getDefaultColor());
    }

    @Override
    public void setCardBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        updateBackground();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        updateBackground();
    }

    public void setRippleColor(ColorStateList sl) {
        this.rippleColor = sl.getDefaultColor();
        updateBackground();
    }
}
