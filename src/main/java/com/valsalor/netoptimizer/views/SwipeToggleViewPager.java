package com.valsalor.netoptimizer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Keep;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipe paging can be switched off at runtime.
 */
@Keep
public class SwipeToggleViewPager extends ViewPager
{
    private boolean isPagingEnabled = true;

    public SwipeToggleViewPager(Context context)
    {
        super(context);
    }

    public SwipeToggleViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // When paging is disabled, touches are neither intercepted nor handled, so pages cannot be
        // swiped; setCurrentItem still works.
        return isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return isPagingEnabled && super.onTouchEvent(event);
    }

    public void disablePaging()
    {
        this.isPagingEnabled = false;
    }

    public void enablePaging()
    {
        this.isPagingEnabled = true;
    }
}
