package com.syvano.core.debugpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.syvano.core.R;
import com.syvano.purchases.PurchasesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import purchase.RevenueCatPurchaseManager;

/** The debug panel: its version line, the password that lifts its cover, and a premium switch that never makes the app paid. */
@RunWith(RobolectricTestRunner.class)
public class BGNDefaultPanelActivityTest {
    @Test
    public void passwordLiftsTheCoverAndThePremiumSwitchLeavesTheAppUnpaid() {
        Activity panel = Robolectric.buildActivity(BGNDefaultPanelActivity.class).setup().get();
        assertTrue(((TextView) panel.findViewById(R.id.h)).getText().toString().contains("Version: 1.0 (1)"));

        View cover = panel.findViewById(R.id.j);
        EditText password = panel.findViewById(R.id.i);
        password.setText(DebugPanelSettings.fallbackKey + "x");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, cover.getVisibility());
        password.setText(DebugPanelSettings.fallbackKey);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, cover.getVisibility());

        CompoundButton premium = panel.findViewById(R.id.k);
        assertFalse(premium.isChecked());
        premium.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DebugPanelSettings.readFlag(DebugPanelSettings.KEY_PREMIUM));
        assertFalse(RevenueCatPurchaseManager.INSTANCE.isActive());
        assertFalse(RevenueCatPurchaseManager.INSTANCE.isBillable());
        assertFalse(PurchasesManager.isPremiumActive());
    }
}
