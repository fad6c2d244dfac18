package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page changes all scroll in the fixed time of FixedDurationScroller.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // ViewPager keeps its scroller in a private field and offers no setter.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedDurationScroller(context, new DecelerateInterpolator()));
        } catch (ReflectiveOperationException e) {
            // Without access the pager keeps its own scroller and durations.
        }
    }
}
