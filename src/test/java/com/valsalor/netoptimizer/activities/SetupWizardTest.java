package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.valsalor.netoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import v4.Prefs;

/** First start: once the consent list has loaded, Agree stores the privacy flags and opens the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    @Test
    public void agreeStoresPrivacyFlagsAndOpensTutorial() throws InterruptedException {
        // The app's preference wrappers live for the whole process, so a first start clears them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        NewSetupWizardActivity wizard = Robolectric.buildActivity(NewSetupWizardActivity.class).setup().get();
        View agree = wizard.findViewById(R.id.agree_button);
        for (int i = 0; i < 100 && !agree.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(agree.isEnabled());

        agree.performClick();

        assertTrue(Prefs.getBoolean(wizard, "privacyCheck", false));
        assertTrue(Prefs.getBoolean(wizard, "privacyCheckV2", false));
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }
}
