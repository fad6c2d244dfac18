/*
 * A MaterialCardView that, when BuildFlags.pillShapeEnabled is set, becomes a pill by setting its
 * corner radius to half its height just before its first draw after inflation.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;

import app.support2.BuildFlags;

public class RoundedCardView extends com.google.android.material.card.MaterialCardView implements CardHost {

    private boolean radiusAdjusted = false;

    public RoundedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int getMagicHeightNumber() {
        // 60dp converted to pixels for the current display density.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (BuildFlags.pillShapeEnabled) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // Runs once, because the listener removes itself. A zero height is skipped,
                    // and the radius changes only if it differs. Example: a height of 120px gives
                    // radius 60.
                    if (!radiusAdjusted && getHeight() != 0 && getHeight() / 2f != getRadius()) {
                        setRadius(getHeight() / 2f);
                        radiusAdjusted = true;
                    }
                    return true;
                }
            });
        }
    }
}
