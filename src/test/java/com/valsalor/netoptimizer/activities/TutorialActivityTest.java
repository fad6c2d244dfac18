package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.valsalor.netoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import v4.Prefs;

/** First start: the next arrow leads through the three pages; get started records the tutorial as shown. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Test
    public void nextThroughPagesThenGetStartedRecordsTutorialShown() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        Prefs.putBoolean(tutorial, "isTutorialShowed", false);
        View getStarted = tutorial.findViewById(R.id.getStartedButton);
        assertEquals(View.GONE, getStarted.getVisibility());

        tutorial.findViewById(R.id.nextIcon).performClick();
        tutorial.findViewById(R.id.nextIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, ((ViewPager) tutorial.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        getStarted.performClick();
        assertTrue(Prefs.getBoolean(tutorial, "isTutorialShowed", false));
        assertTrue(tutorial.isFinishing());
    }
}
