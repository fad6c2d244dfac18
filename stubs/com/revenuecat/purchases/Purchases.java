// Stand-in for RevenueCat's Purchases client: the store answers unpaid (no entitlements, every purchase
// fails); its current offering lists the products of the app's plans.
package com.revenuecat.purchases;

import android.content.Context;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.Period;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Purchases {
    /** The store's listing: a package per plan, its product's price and billing period (none when bought once). */
    private static final List<Package> LISTED_PACKAGES = Arrays.asList(
            listed("short_sku", "$4.99", 1, Period.Unit.MONTH),
            listed("long_sku", "$29.99", 1, Period.Unit.YEAR),
            listed("trial_sku", "$4.99", 1, Period.Unit.MONTH),
            listed("lifetime_sku", "$49.99", 0, null),
            listed("one_time_offer_sku", "$19.99", 0, null));
    private static Purchases sharedInstance;
    private UpdatedCustomerInfoListener updatedCustomerInfoListener;

    public static Purchases configure(Context context, String apiKey) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) throw new IllegalStateException("Purchases is not configured");
        return sharedInstance;
    }

    public UpdatedCustomerInfoListener getUpdatedCustomerInfoListener() {
        return updatedCustomerInfoListener;
    }

    public void setUpdatedCustomerInfoListener(UpdatedCustomerInfoListener listener) {
        updatedCustomerInfoListener = listener;
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(new CustomerInfo(new EntitlementInfos(Collections.emptyMap())));
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        callback.onReceived(new Offerings(new Offering(LISTED_PACKAGES)));
    }

    private static Package listed(String identifier, String price, int periodCount, Period.Unit periodUnit) {
        Period period = periodUnit == null ? null : new Period(periodCount, periodUnit);
        return new Package(identifier, new StoreProduct(new Price(price, "USD"), period));
    }

    /** The store is not reached: every purchase fails, nothing is bought. */
    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        callback.onError(new PurchasesError(), false);
    }
}
