/*
 * Screen that also tracks purchase state and receives one call per billing lifecycle event, each
 * given the affected Purchase: verification, consumption, acknowledgement, cancellation, restore,
 * expiry, account hold, grace period and pause.
 */
package app.core;

import app.base.ManagedScreen;
import app.base.PurchaseStateListener;

import com.android.billingclient.api.Purchase;

public interface PurchaseListener extends PurchaseStateListener, ManagedScreen {
    void verify(Purchase purchase);
    void consume(Purchase purchase);
    void acknowledge(Purchase purchase);
    void cancel(Purchase purchase);
    void restore(Purchase purchase);
    void expire(Purchase purchase);
    void onAccountHold(Purchase purchase);
    void onGracePeriod(Purchase purchase);
    void onSubscriptionPaused(Purchase purchase);
}
