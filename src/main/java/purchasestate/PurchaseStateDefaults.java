package purchasestate;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

import app.base.PurchaseStateListener;
import app.base.SubscriptionStatus;

/**
 * The default answers of {@link PurchaseStateListener}: a listener hears the ready purchases and
 * state changes only, is removed alone, lets billing start, and ignores the rest.
 */
public final class PurchaseStateDefaults {
    private PurchaseStateDefaults() {}

    public static boolean isListenAllChanges(PurchaseStateListener listener) {
        return false;
    }

    public static boolean isRemoveAllInstances(PurchaseStateListener listener) {
        return false;
    }

    public static boolean shouldInitializeBillingClient(PurchaseStateListener listener) {
        return true;
    }

    public static void onPurchaseStateChanged(PurchaseStateListener listener, SubscriptionStatus old, SubscriptionStatus current) {}

    public static void onPurchaseVerifyCallback(PurchaseStateListener listener, boolean verified) {}

    public static void onPurchasesCheckFinished(PurchaseStateListener listener) {}

    public static void onPurchasesUpdatedCallback(PurchaseStateListener listener, BillingResult billingResult, List<Purchase> purchases) {}
}
