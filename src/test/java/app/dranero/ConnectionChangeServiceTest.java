package app.dranero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.notifications.NetworkChangeDialogActivity;
import com.valsalor.netoptimizer.views.bubble.FloatingControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import v4.Prefs;

/** Auto-optimize: while its service runs, moving to another Wi-Fi network brings up the optimize bubble, which opens the dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionChangeServiceTest {
    @Test
    public void networkChangeShowsOptimizePrompt() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Prefs.putBoolean(app, "isTutorialShowed", true);
        ServiceController<ConnectionChangeService> service = Robolectric.buildService(ConnectionChangeService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The receiver reads the auto-optimize flag through the service's own context.
        Prefs.putBoolean(service.get(), "draneRo", true);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setSSID("Home");
        shadowOf(wm).setConnectionInfo(info);
        // The first event (the sticky one Android delivers on registering) is skipped.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        app.sendBroadcast(change);
        app.sendBroadcast(change);
        Intent bubble = null;
        for (int i = 0; i < 50 && bubble == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            bubble = shadowOf(app).getNextStartedService();
        }
        assertEquals(FloatingControlService.class.getName(), bubble.getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(true);
        FloatingControlService bubbleService = Robolectric.buildService(FloatingControlService.class, bubble).create().startCommand(0, 1).get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(bubbleService.getSystemService(Context.WINDOW_SERVICE))).getViews();
        views.get(views.size() - 1).findViewById(R.id.floating_control_optimize).performClick();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkChangeDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(ConnectivityManager.TYPE_WIFI, dialog.getIntExtra("CONNECTION_TYPE", -1));
        service.destroy();
    }
}
