/*
 * Static purchase hooks, most of which do nothing: isEnabled returns true, the deprecated legacy
 * getters return an empty string, and the start, cancel and verify hooks have empty bodies. Three
 * helpers forward to the listener: processPurchase calls verify, acknowledgePurchase calls
 * restore, and consumePurchase calls consume.
 */
package app.core;

import com.android.billingclient.api.Purchase;

public final class PurchaseUtils {
    public static boolean isEnabled(PurchaseListener listener) {
        return true;
    }
    @Deprecated
    public static String getLegacyName(PurchaseListener listener) {
        return "";
    }
    @Deprecated
    public static String getLegacyId(PurchaseListener listener) {
        return "";
    }
    public static void onPurchaseStarted(PurchaseListener listener, Purchase purchase) { }
    public static void onPurchaseCanceled(PurchaseListener listener, Purchase purchase) { }
    public static void verifyPurchase(PurchaseListener listener, Purchase purchase) { }
    public static void processPurchase(PurchaseListener listener, Purchase purchase) { listener.verify(purchase); }
    public static void acknowledgePurchase(PurchaseListener listener, Purchase purchase) { listener.restore(purchase); }
    public static void consumePurchase(PurchaseListener listener, Purchase purchase) { listener.consume(purchase); }
}
