package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.EntitlementInfos;
import com.revenuecat.purchases.PeriodType;
import com.revenuecat.purchases.Purchases;
import com.valsalor.netoptimizer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Date;

import purchase.RevenueCatPurchaseManager;
import v4.Prefs;

/** A subscription put on hold opens the account-hold screen over the main screen; its buttons fix the payment or go on for free. */
@RunWith(RobolectricTestRunner.class)
public class AccountHoldActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearPrefs() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.getSharedPreferences("splash_ad_prefs", 0).edit().clear().commit();
    }

    @Test
    public void holdOpensTheScreenWhoseButtonsFixPaymentOrContinueFree() {
        MainActivity.startupAdPending = false;
        Prefs.putBoolean(app, "isFirstOpening", true);
        Prefs.putBoolean(app, "privacyCheck", true);
        Prefs.putBoolean(app, "isTutorialShowed", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main.get()).clearNextStartedActivities();

        // The store reports the subscription on hold: a billing issue, no longer active, renewal pending.
        EntitlementInfo held = new EntitlementInfo(false, true, PeriodType.NORMAL, "long_sku", new Date());
        Purchases.getSharedInstance().getUpdatedCustomerInfoListener()
                .onReceived(new CustomerInfo(new EntitlementInfos(Collections.singletonMap("Premium", held))));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RevenueCatPurchaseManager.INSTANCE.isActive());

        Intent hold = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AccountHoldActivity.class.getName(), hold.getComponent().getClassName());
        assertEquals("long_sku", hold.getAction());

        // Not resumed: on resume it asks the store again, and the stand-in store answers that no subscription is held.
        AccountHoldActivity screen = Robolectric.buildActivity(AccountHoldActivity.class, hold).create().start().get();
        screen.findViewById(R.id.fix_payment_button).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
        assertTrue(store.getData().getPath().endsWith("/subscriptions"));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.continue_free_button).performClick();
        assertTrue(screen.isFinishing());
        main.pause().stop().destroy();
    }
}
