// Stand-in for RevenueCat's Purchases client: the store answers unpaid (no entitlements, no offerings).
package com.revenuecat.purchases;

import android.content.Context;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;

import java.util.Collections;

public class Purchases {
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
        callback.onReceived(new Offerings(null));
    }

    /** The store is not reached: every purchase fails, nothing is bought. */
    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        callback.onError(new PurchasesError(), false);
    }
}
