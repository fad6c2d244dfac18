package com.valsalor.netoptimizer.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import v4.Prefs;

/** The auto-optimize dialog: "Boost now" with the VPN off sends the user to the main screen, which starts connecting. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeDialogActivityTest {
    @Test
    public void boostNowOpensMainScreenWhichConnects() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Prefs.putBoolean(app, "isFirstOpening", true);
        Prefs.putBoolean(app, "privacyCheck", true);
        Prefs.putBoolean(app, "isTutorialShowed", true);
        Prefs.putBoolean(app, "vpnExplanation", true);
        // As the bubble starts it after a Wi-Fi change.
        Intent start = new Intent(app, NetworkChangeDialogActivity.class)
                .putExtra("CONNECTION_TYPE", ConnectivityManager.TYPE_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NetworkChangeDialogActivity dialog = Robolectric.buildActivity(NetworkChangeDialogActivity.class, start).setup().get();

        dialog.findViewById(R.id.activity_dialog_action).performClick();

        Intent main = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isCalledFromConnectionChange", false));
        assertTrue(dialog.isFinishing());

        // The main screen started so scans the DNS servers, then asks for the VPN consent.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(screen).clearNextStartedActivities();
        Intent consent = null;
        for (int i = 0; i < 200 && consent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            consent = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(consent);
        assertEquals("com.android.vpndialogs.ConfirmDialog", consent.getComponent().getClassName());
    }
}
