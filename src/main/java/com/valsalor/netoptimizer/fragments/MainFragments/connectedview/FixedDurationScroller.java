/*
 * A Scroller that ignores the duration it is given and runs every startScroll over 200 ms,
 * whatever the distance.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

class FixedDurationScroller extends Scroller {

    public FixedDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, 200);
    }
}
