package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import androidx.preference.PreferenceManager;

import com.syvano.analytics.BgnAnalytics;
import com.valsalor.netoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.AdHandler;

/** Privacy screen: the analytics switch stores the third-party choice; the personal-ads switch turns personalised ads off. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    /** A finger's tap in the middle of the view, through the window as the touch screen delivers it. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesStoreTheUsersChoices() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().commit();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        View analytics = privacy.findViewById(R.id.analyticsGroup);
        Checkable analyticsSwitch = (Checkable) ((ViewGroup) analytics).getChildAt(0);
        assertFalse(analyticsSwitch.isChecked());

        tap(analytics);
        assertTrue(analyticsSwitch.isChecked());
        assertTrue(BgnAnalytics.isThirdPartyInitialized());
        tap(analytics);
        assertFalse(analyticsSwitch.isChecked());
        assertFalse(prefs.getBoolean("thirdPartySdks", true));
        assertFalse(BgnAnalytics.isThirdPartyInitialized());

        Checkable personalAds = privacy.findViewById(R.id.personalAdsSwitchBtn);
        assertTrue(personalAds.isChecked());
        tap(privacy.findViewById(R.id.personalAdsRow));
        assertFalse(personalAds.isChecked());
        assertFalse(AdHandler.getInstance().hasPendingAd());
    }
}
