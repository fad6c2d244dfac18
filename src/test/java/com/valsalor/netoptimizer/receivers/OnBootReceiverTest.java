package com.valsalor.netoptimizer.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.dranero.ConnectionChangeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After a reboot the auto-optimize service comes back only if auto-optimize was on. */
@RunWith(RobolectricTestRunner.class)
public class OnBootReceiverTest {
    @Test
    public void bootStartsAutoOptimizeOnlyWhenOn() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Auto-optimize left on before the reboot: the flag the settings switch stores (DraneRoHelper.setDraneRo), on disk.
        PreferenceManager.getDefaultSharedPreferences(app.getBaseContext()).edit().putBoolean("draneRo", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionChangeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
