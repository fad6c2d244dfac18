package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.syvano.core.debugpanel.BGNDefaultPanelActivity;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.services.VPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import v4.Prefs;

/** The main screen of a returning user (setup wizard and tutorial done). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startReturningUser() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.startupAdPending = false;
        Prefs.putBoolean(app, "isFirstOpening", true);
        Prefs.putBoolean(app, "privacyCheck", true);
        Prefs.putBoolean(app, "isTutorialShowed", true);
        Prefs.putBoolean(app, "privacyNote", false);
        Prefs.putBoolean(app, "isRateCompleted", false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // The SDK keeps its preferences per name for the process, so they outlive the test's application.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.getSharedPreferences("splash_ad_prefs", 0).edit().clear().commit();
    }

    private Intent select(int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        int[] items = {R.id.nav_feedback, R.id.nav_remove_ads, R.id.nav_help, R.id.nav_faq, R.id.nav_settings};
        Class<?>[] screens = {FeedBackActivity.class, PremiumActivity.class, TutorialActivity.class, FAQActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i].getName(), select(items[i]).getComponent().getClassName());
        }
        Intent share = select(R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertNull(select(R.id.nav_rate));
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rate_us_rating_bar)).setRating(5);
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_rate).isVisible());
        assertNull(select(R.id.nav_about));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.about_privacy_policy));
    }

    @Test
    public void feedbackSendsMail() {
        Activity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void vpnSwitchStartsAndStopsVpnService() throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        SwitchCompat vpnSwitch = nav.getHeaderView(0).findViewById(R.id.nav_vpn_switch);
        vpnSwitch.performClick();
        // The connect path pings the DNS list, then asks for the VPN consent.
        Intent consent = null;
        for (int i = 0; i < 100 && consent == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            consent = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(consent);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VPNService.class.getName(), start.getComponent().getClassName());
        ServiceController<VPNService> service = Robolectric.buildService(VPNService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vpnSwitch.isChecked());

        vpnSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void fifteenTapsOnTheAboutLogoOpenTheDebugPanel() {
        select(R.id.nav_about);
        View secret = ShadowDialog.getLatestDialog().findViewById(R.id.about_logo);
        for (int i = 0; i < 14; i++) {
            secret.performClick();
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        secret.performClick();
        Intent panel = shadowOf(main).getNextStartedActivity();
        assertEquals(BGNDefaultPanelActivity.class.getName(), panel.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(BGNDefaultPanelActivity.class, panel).setup().get();
        assertEquals(View.VISIBLE, shown.findViewById(com.syvano.core.R.id.j).getVisibility());
    }

    @Test
    public void nextStartShowsTheSplashThenTheBanner() throws Exception {
        controller.pause().stop().destroy();
        Prefs.putBoolean(app, "privacyNote", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ViewGroup splash = main.findViewById(R.id.splash_container);
        assertTrue(splash.getChildCount() > 0);
        // The splash waits for the remote config and the ad on its own thread.
        for (int i = 0; i < 100 && splash.getParent() != null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(splash.getParent());
        assertTrue(((ViewGroup) main.findViewById(R.id.footer_container)).getChildCount() > 0);
    }
}
