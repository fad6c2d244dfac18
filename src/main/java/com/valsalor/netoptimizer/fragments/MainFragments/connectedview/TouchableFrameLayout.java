/*
 * Frame layout that never intercepts touches from its children and never consumes touches itself,
 * so children handle events first and anything they leave unhandled goes on to the parent.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableFrameLayout extends FrameLayout {
    public TouchableFrameLayout(Context context) {
        super(context);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false means children always get the gesture, and this layout never takes it from
     * them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Returning false for the down event means this view does not claim the gesture, so it gets no
     * later events from it.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing to do here.
        return false;
    }
}
