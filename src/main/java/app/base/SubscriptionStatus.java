package app.base;

import com.android.billingclient.api.Purchase;

/**
 * A subscription state together with the purchase it was derived from.
 */
public interface SubscriptionStatus {
    Purchase getPurchase();

    SubscriptionStatus copy();

    boolean isPaused();

    boolean isActive();

    boolean isCancellable();
}
