package com.valsalor.netoptimizer.fragments.MainFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.syvano.core.ActionThrottle;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.fragments.MainFragments.connectedview.ConnectedFragment;
import com.valsalor.netoptimizer.services.VPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.adapter.PingAdapter;
import model.PingItem;
import v4.TimeUsageStore;

/** The main screen's tabs and the VPN service, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The app's preferences wrapper outlives a test (it is process-wide), so each test starts and ends empty.
     * So does the connect button's tap throttle, on a clock that Robolectric winds back for each test.
     */
    @Before
    @After
    public void clearPrefs() throws ReflectiveOperationException {
        prefs.edit().clear().commit();
        Field taps = ActionThrottle.class.getDeclaredField("INSTANCES");
        taps.setAccessible(true);
        ((Map<?, ?>) taps.get(null)).clear();
    }

    @Test
    public void connectPicksAnsweringDnsStartsVpnAndDisconnectStopsIt() {
        MainActivity main = startMain();
        Button connect = main.findViewById(R.id.connect_net_booster);
        connect.performClick();
        Intent service = grantVpnPermission(main);
        assertEquals(VPNService.class.getName(), service.getComponent().getClassName());
        String entry = prefs.getString("lastConnectedDns", null) + "," + prefs.getString("lastDns", null);
        assertTrue(entry, Arrays.asList(app.getResources().getStringArray(R.array.dns_list)).contains(entry));
        assertTrue(prefs.contains("connectionStartTime"));

        VPNService vpn = Robolectric.buildService(VPNService.class, service).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(main.getString(R.string.disconnect), connect.getText().toString());
        assertTrue(connect.isShown());
        connect.performClick();
        assertTrue(shadowOf(vpn).isStoppedBySelf());
    }

    @Test
    public void detailedScanListsSortedPingsAndTappedRowConnects() {
        MainActivity main = startMain();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = fragment(main, Tab2.class).getView();
        ProgressBar bar = page.findViewById(R.id.progressBar);
        RecyclerView list = page.findViewById(R.id.listView);
        page.findViewById(R.id.scanButton).performClick();
        int[] progress = {0};
        await(() -> {
            if (bar.isShown())
                progress[0] = Math.max(progress[0], bar.getProgress());
            return list.getAdapter();
        });
        assertTrue(progress[0] > 0);
        int hosts = app.getResources().getStringArray(R.array.pingAddresses).length;
        assertEquals(hosts, bar.getMax());
        assertEquals(hosts, list.getAdapter().getItemCount());
        assertTrue(list.isShown());
        layOut(list);
        assertEquals(hosts, list.getChildCount());
        double previous = 0;
        for (int i = 0; i < hosts; i++) {
            double ms = Double.parseDouble(text(list.getChildAt(i), R.id.latency_text).replace("ms", "").trim());
            assertTrue(ms >= previous);
            previous = ms;
        }
        list.getChildAt(0).findViewById(R.id.action_text).performClick();
        Intent service = grantVpnPermission(main);
        assertEquals(VPNService.class.getName(), service.getComponent().getClassName());
        assertEquals(text(list.getChildAt(0), R.id.address_text), prefs.getString("lastDns", null));
    }

    @Test
    public void vpnServiceAnnouncesConnectionAndRecordsUsagePerDns() {
        prefs.edit().putString("lastDns", "127.0.0.3").commit();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("net_booster_page_active_state");
        filter.addAction("net_booster_page_not_active_state");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        ServiceController<VPNService> vpn = Robolectric.buildService(VPNService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(vpn.get()).getLastForegroundNotification());
        assertEquals(Collections.singletonList("net_booster_page_active_state"), heard);

        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("stop_service"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        assertEquals("net_booster_page_not_active_state", heard.get(1));
        try (TimeUsageStore store = new TimeUsageStore(app); Cursor rows = store.querySessions()) {
            assertTrue(rows.moveToFirst());
            assertEquals("Local DNS 2", rows.getString(1));
            assertEquals("127.0.0.3", rows.getString(2));
            assertTrue(Long.parseLong(rows.getString(3)) >= 0);
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void unansweredHostIsShownAsSuchAndNeverConnected() {
        MainActivity main = startMain();
        String noAnswer = main.getString(R.string.no_answer);
        PingItem silent = new PingItem("Silent", "127.0.0.9", noAnswer);
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(new PingAdapter(Collections.singletonList(silent), main));
        layOut(list);
        assertEquals(noAnswer, text(list.getChildAt(0), R.id.latency_text));
        list.getChildAt(0).findViewById(R.id.action_text).performClick();
        assertEquals(main.getString(R.string.ping_not_supported_message), ShadowToast.getTextOfLatestToast());

        fragment(main, Tab1.class).startConnectFlow(silent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(main.getString(R.string.msg_cannot_use_dns), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("lastDns", null));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The VPN service is instrumented so that its clock is Robolectric's, which idleFor moves. */
    @Test
    @Config(instrumentedPackages = "com.valsalor.netoptimizer.services")
    public void statisticsTabListsOneRowPerDnsWithItsTimeSummed() {
        prefs.edit().putBoolean("privacyNote", true).commit();
        MainActivity main = startMain();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = fragment(main, Tab3.class).getView();
        assertEquals(View.GONE, page.findViewById(R.id.linear).getVisibility());

        // A suggested app's button resolves its package's link; offline, no request leaves the machine.
        RecyclerView apps = await(() -> page.findViewById(R.id.banner_container).getVisibility() == View.VISIBLE
                ? (RecyclerView) page.findViewById(R.id.appListRecyclerView) : null);
        layOut(apps);
        assertEquals(4, apps.getAdapter().getItemCount());
        assertEquals("DNS Changer", text(apps.getChildAt(0), R.id.app_title_text));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        apps.getChildAt(0).findViewById(R.id.app_action_button).performClick();

        String[] first = app.getResources().getStringArray(R.array.dns_list)[0].split(",");
        String[] second = app.getResources().getStringArray(R.array.dns_list)[2].split(",");
        runVpnSession(first[1], 65);
        runVpnSession(second[1], 10);
        runVpnSession(first[1], 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, page.findViewById(R.id.linear).getVisibility());
        RecyclerView list = page.findViewById(R.id.listView);
        layOut(list);
        assertEquals(2, list.getChildCount());
        assertEquals(Arrays.asList(first[0], first[1], "00:03:05"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList(second[0], second[1], "00:00:10"), texts(list.getChildAt(1)));
    }

    @Test
    public void connectedPanelShowsStateAndFiveStarsOpenStoreOnce() {
        MainActivity main = startMain();
        Button connect = main.findViewById(R.id.connect_net_booster);
        connect.performClick();
        Robolectric.buildService(VPNService.class, grantVpnPermission(main)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View header = await(() -> panelHeader(main));
        assertEquals(main.getString(R.string.connected_txt_connection_mode), text(header, R.id.txt_connection_status));
        assertEquals(prefs.getString("lastDns", null), text(header, R.id.txt_active_dns));
        assertEquals(View.GONE, header.findViewById(R.id.txt_connected_last_seen).getVisibility());
        View card = header.findViewById(R.id.cvRateInfo);
        assertEquals(View.VISIBLE, card.getVisibility());
        shadowOf(main).clearNextStartedActivities();
        View bar = header.findViewById(R.id.rating);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() - 1, 1, 0));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue(prefs.getBoolean("isRateCompleted", false));
        assertEquals(View.GONE, card.getVisibility());
        // A rebind of the header keeps the rated card hidden.
        RecyclerView panel = (RecyclerView) header.getParent();
        panel.setItemAnimator(null);
        panel.getAdapter().notifyItemChanged(0);
        layOut(panel);
        assertEquals(View.GONE, card.getVisibility());

        header.findViewById(R.id.imgBtnCloseConnected).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        connect.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        header = await(() -> panelHeader(main));
        assertEquals(main.getString(R.string.connected_txt_connection_status), text(header, R.id.txt_connection_status));
        assertEquals(View.VISIBLE, header.findViewById(R.id.txt_connected_last_seen).getVisibility());
        // Robolectric's clock moved 7 s from the connect to the disconnected panel.
        assertEquals("Connected for 00:00:07", text(header, R.id.txt_connected_last_seen));
        assertEquals(View.GONE, header.findViewById(R.id.cvRateInfo).getVisibility());
    }

    /** Past the setup wizard, the tutorial and the one-time VPN explanation. */
    private MainActivity startMain() {
        prefs.edit().putBoolean("isFirstOpening", true).putBoolean("privacyCheck", true)
                .putBoolean("isTutorialShowed", true).putBoolean("vpnExplanation", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Waits for the VPN consent screen, grants it, returns the service start the app made. */
    private Intent grantVpnPermission(MainActivity main) {
        Intent consent = await(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
            return started == null ? null : started.intent;
        });
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** One VPN session on the DNS lasting the given seconds, stopped as the app stops it. */
    private void runVpnSession(String dns, int seconds) {
        prefs.edit().putString("lastDns", dns).commit();
        ServiceController<VPNService> vpn = Robolectric.buildService(VPNService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("stop_service"));
        shadowOf(Looper.getMainLooper()).idle();
        vpn.destroy();
    }

    /** The header row of the connected panel once MainActivity shows it, else null. */
    private static View panelHeader(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ConnectedFragment) || f.getView() == null)
                continue;
            RecyclerView list = f.getView().findViewById(R.id.recycler_view);
            layOut(list);
            return list.getChildCount() == 0 ? null : list.getChildAt(0);
        }
        return null;
    }

    /** Gives the list a 1000 x 5000 px frame so that it lays out its rows. */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
    }

    private static List<String> texts(View row) {
        return Arrays.asList(text(row, R.id.provider_text), text(row, R.id.average_ping_text), text(row, R.id.unit_text));
    }

    private static <T> T await(Supplier<T> check) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null)
                return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not in the pager");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
