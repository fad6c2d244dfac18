package com.valsalor.netoptimizer.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The main screen's drawer: its swipe can be switched off and on again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeToggleDrawerLayoutTest
{
    @Test
    public void disabledSwipeLeavesTouchesToTheContent()
    {
        SwipeToggleDrawerLayout drawer = new SwipeToggleDrawerLayout(RuntimeEnvironment.getApplication());
        drawer.addView(new View(drawer.getContext()), new DrawerLayout.LayoutParams(100, 100));
        View menu = new View(drawer.getContext());
        drawer.addView(menu, new DrawerLayout.LayoutParams(50, 100, Gravity.START));
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 50, 0);

        drawer.disableSwipe();
        assertFalse(drawer.onTouchEvent(down));
        assertFalse(drawer.onInterceptTouchEvent(down));

        drawer.enableSwipe();
        assertTrue(drawer.onTouchEvent(down));
    }
}
