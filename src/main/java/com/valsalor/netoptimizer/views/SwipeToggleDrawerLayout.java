/*
 * Drawer layout whose touch handling is switched off by disableSwipe and back on by enableSwipe.
 * While it is off, the layout neither intercepts nor handles touch events, so the user cannot drag
 * its drawers.
 */
package com.valsalor.netoptimizer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Keep;
import androidx.drawerlayout.widget.DrawerLayout;

@Keep
public class SwipeToggleDrawerLayout extends DrawerLayout
{
    private boolean isSwipeEnabled = true;

    public SwipeToggleDrawerLayout(Context context)
    {
        super(context);
    }

    public SwipeToggleDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SwipeToggleDrawerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // The short-circuit keeps the superclass from seeing the event while swiping is off, and
        // returning false leaves touches to the children.
        return isSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return isSwipeEnabled && super.onTouchEvent(event);
    }

    public void disableSwipe()
    {
        this.isSwipeEnabled = false;
    }

    public void enableSwipe()
    {
        this.isSwipeEnabled = true;
    }
}
