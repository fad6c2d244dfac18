package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.models.StoreProduct;
import com.valsalor.netoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import purchase.RevenueCatPurchaseManager;

/** The premium screen shows the current offering's plans and prices; a failed purchase leaves the app unpaid and the screen open. */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String amount(StoreProduct p) {
        return p.getPrice().getFormatted().replaceAll("[^0-9.]", "");
    }

    @Test
    public void showsOfferingPricesAndStaysUnpaidAfterChoosingAPlan() {
        Activity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        Map<String, Package> offered = new HashMap<>();
        RevenueCatPurchaseManager.INSTANCE.fetchPremiumPackages(e -> null, p -> { offered.putAll(p); return null; });
        StoreProduct monthly = offered.get("short_sku").getProduct();
        StoreProduct annual = offered.get("long_sku").getProduct();

        assertEquals(monthly.getPeriod().getValue() + " " + monthly.getPeriod().getUnit(), text(premium, R.id.txt_monthly));
        assertEquals(annual.getPeriod().getValue() + " " + annual.getPeriod().getUnit(), text(premium, R.id.txt_annual));
        assertTrue(text(premium, R.id.txt_monthly_description).startsWith(monthly.getPrice().getCurrencyCode() + " " + amount(monthly) + " / "));
        assertTrue(text(premium, R.id.txt_annual_description).startsWith(annual.getPrice().getCurrencyCode() + " " + amount(annual) + " / "));
        assertTrue(text(premium, R.id.billing_info).startsWith(annual.getPrice().getCurrencyCode() + " " + amount(annual) + " "));
        long saving = Math.round(100 * (1 - Double.parseDouble(amount(annual)) / 12 / Double.parseDouble(amount(monthly))));
        assertTrue(text(premium, R.id.txt_annual_savings).contains(saving + "%"));

        for (int id : new int[]{R.id.btn_monthly, R.id.btn_annual, R.id.btn_trial}) {
            assertTrue(premium.findViewById(id).performClick());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(RevenueCatPurchaseManager.INSTANCE.isActive());
            assertFalse(RevenueCatPurchaseManager.INSTANCE.isBillable());
            assertFalse(premium.isFinishing());
        }
    }
}
