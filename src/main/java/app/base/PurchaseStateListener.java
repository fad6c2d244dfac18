package app.base;

import com.android.billingclient.api.Purchase;

import java.util.List;

import purchasestate.PurchaseStateDefaults;

/**
 * Hears purchase and subscription state changes from PurchasesManager. Every callback has a
 * default, so a listener overrides only what it needs.
 */
public interface PurchaseStateListener {
    /**
     * True to be told of every purchase update, not only of the ready purchases.
     */
    default boolean isListenAllChanges() {
        return PurchaseStateDefaults.isListenAllChanges(this);
    }

    /**
     * True to have removal drop every registered listener of this class.
     */
    default boolean isRemoveAllInstances() {
        return PurchaseStateDefaults.isRemoveAllInstances(this);
    }

    default void onPurchasesReady(List<Purchase> purchases) {}

    default void onPurchasesUpdated() {}

    default void onPurchaseStateChanged(SubscriptionStatus old, SubscriptionStatus current) {
        PurchaseStateDefaults.onPurchaseStateChanged(this, old, current);
    }

    /**
     * True when the billing client should be set up for this listener.
     */
    default boolean shouldInitializeBillingClient() {
        return PurchaseStateDefaults.shouldInitializeBillingClient(this);
    }
}
