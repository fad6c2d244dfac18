package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.dranero.ConnectionChangeService;

import com.valsalor.netoptimizer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Auto-optimize offer, overlay permission granted: accept turns auto-optimize on and starts its service; maybe later leaves it off. */
@RunWith(RobolectricTestRunner.class)
public class OptimizePermissionActivityTest {
    private Application app;
    private OptimizePermissionActivity offer;

    @Before
    public void openOffer() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        offer = Robolectric.buildActivity(OptimizePermissionActivity.class).setup().get();
    }

    @After
    public void clearPrefs() {
        // The preferences outlive the test's application; the next test's application would start the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }

    /** The auto-optimize switch as the settings screen shows it. */
    private boolean settingsSwitchOn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentByTag(SettingsActivity.SettingsFragment.class.getName());
        return ((SwitchPreferenceCompat) fragment.findPreference("dranero")).isChecked();
    }

    @Test
    public void acceptTurnsAutoOptimizeOnAndStartsItsService() {
        offer.findViewById(R.id.enableButton).performClick();

        assertTrue(offer.isFinishing());
        assertEquals(ConnectionChangeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(settingsSwitchOn());
    }

    @Test
    public void maybeLaterLeavesItOffAndStartsNothing() {
        offer.findViewById(R.id.laterButton).performClick();

        assertTrue(offer.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(settingsSwitchOn());
    }
}
