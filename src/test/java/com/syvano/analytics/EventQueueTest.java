package com.syvano.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.activities.NewSetupWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Analytics events wait in the queue until the setup wizard's agree allows the third-party SDKs,
 * and are then delivered (a delivery that fails puts the event back into the queue).
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    @Test
    public void eventsWaitForConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewSetupWizardActivity wizard = Robolectric.buildActivity(NewSetupWizardActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BgnAnalytics.isThirdPartyEnabled(app));
        assertFalse("the screens' events are held", BgnAnalytics.INSTANCE.eventQueue.isEmpty());

        wizard.findViewById(R.id.agree_button).performClick();
        for (int i = 0; i < 100 && !BgnAnalytics.INSTANCE.eventQueue.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(500);
        assertTrue(BgnAnalytics.isThirdPartyEnabled(app));
        assertTrue("held events are delivered", BgnAnalytics.INSTANCE.eventQueue.isEmpty());
    }
}
