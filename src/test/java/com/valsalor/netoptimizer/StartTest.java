package com.valsalor.netoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.activities.NewSetupWizardActivity;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void firstStart() {
        // The SDK keeps its preferences per name for the process, so other tests' values outlive them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void firstStartRoutesToSetupWizard() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NetOptimizer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(NewSetupWizardActivity.class.getName(), next.getComponent().getClassName());
    }
}
