package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.valsalor.netoptimizer.R;

import app.dranero.ConnectionChangeService;
import app.support.OverlayStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Settings: turning auto-optimize on starts the auto-optimize service, turning it off stops it;
 * seamless optimization sends an unpaid user to the premium screen and stays off. Without the
 * overlay permission, the switch asks for it, and the overlay checks stay suppressed while the
 * permission opener passes the request on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    @Test
    public void autoOptimizeSwitchStartsAndStopsTheService()
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentByTag(SettingsActivity.SettingsFragment.class.getName());
        SwitchPreferenceCompat autoOptimize = fragment.findPreference("dranero");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        autoOptimize.performClick();

        assertTrue(autoOptimize.isChecked());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ConnectionChangeService.class.getName(), started.getComponent().getClassName());

        autoOptimize.performClick();

        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ConnectionChangeService.class.getName(), stopped.getComponent().getClassName());

        SwitchPreferenceCompat seamless = fragment.findPreference("seamlessoptimization");
        seamless.performClick();

        assertFalse(seamless.isChecked());
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overlayRequestStaysSuppressedThroughThePermissionOpener()
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentByTag(SettingsActivity.SettingsFragment.class.getName());
        fragment.findPreference("dranero").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_btn_yes).performClick();
        assertTrue(OverlayStateManager.isSuppressed());

        Robolectric.buildActivity(PermissionOpenerActivity.class, PermissionOpenerActivity.createIntent(activity)).setup();
        assertTrue(OverlayStateManager.isSuppressed());
        // Leaving settings ends the wait for the permission.
        controller.pause().stop().destroy();
    }
}
