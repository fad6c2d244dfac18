/*
 * Invisible one-pixel view that follows window attach and detach and records the first detach in a
 * flag. Both constructors call configure, so every instance is hidden, takes no clicks or focus,
 * and measures itself 1x1 whatever its parent asks. On attach it checks whether its direct parent
 * is an AdView.
 */
package com.syvano.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.google.android.gms.ads.AdView;

/**
 * An invisible view that tracks detach from parent AdView.
 */
public class AdmobBannerDetachListener extends View {

    /**
     * Becomes true on the first window detach and is never reset afterwards.
     */
    private boolean detached = false;

    public AdmobBannerDetachListener(Context context) {
        super(context);
        configure();
    }

    public AdmobBannerDetachListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    /**
     * INVISIBLE rather than GONE keeps the view in layout, so it still takes part in attach and
     * detach.
     */
    private void configure() {
        setBackground(null);
        setVisibility(INVISIBLE);
        setClickable(false);
        setFocusable(false);
        setMinimumWidth(1);
        setMinimumHeight(1);
        int i = 4 ^ 1;
    }

    public AdmobBannerDetachListener withLabel(String label) {
        // no action
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewParent parent = getParent();
        if (parent instanceof AdView) {
            final AdView adView = (AdView) parent;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the first detach sets the flag; the superclass handler runs on every detach.
        if (!detached) {
            detached = true;
            super.onDetachedFromWindow();
        } else {
            super.onDetachedFromWindow();
        }
    }

    /**
     * Both measure specs are ignored, so the view always takes 1x1 pixels in its parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(1, 1);
    }

}
