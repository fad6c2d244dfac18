/*
 * Enumerates the subscription states shown to the user. Each state carries string resource ids for
 * title, subtitle, button, description and badge, plus flags for paused, active, cancellable and
 * renewable; a zero resource id marks a text the state does not have. Each constant can also hold
 * one billing Purchase set through withPurchase, and because enum constants are single shared
 * instances, that purchase is seen by every holder of the constant. The unknown states answer some
 * queries from PurchasesManager's premium preference and grace period instead of their stored
 * flags.
 */
package app.core;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.syvano.purchases.R;
import com.syvano.purchases.PurchasesManager;

import app.base.SubscriptionStatus;

import java.util.concurrent.TimeUnit;

public enum SubscriptionState implements SubscriptionStatus {
    IN_APP_PURCHASE(
            R.string.sub_in_app_title, 0,
            R.string.sub_in_app_button, R.string.sub_in_app_description, 0,
            false, false, true, true
    ),
    FREE_TRIAL(
            R.string.sub_trial_title, R.string.sub_trial_subtitle,
            R.string.sub_trial_button, R.string.sub_trial_description, 0,
            true, true, true, true
    ),
    FREE_TRIAL_PAUSE_INITIATED(
            R.string.sub_trial_pause_title, R.string.sub_pause_scheduled_subtitle,
            R.string.sub_trial_pause_button, R.string.sub_trial_pause_description, 0,
            true, true, true, true
    ),
    SUBSCRIBED(
            R.string.sub_subscribed_title, 0,
            R.string.sub_subscribed_button, R.string.sub_subscribed_description, 0,
            false, true, true, true
    ),
    SUBSCRIBED_PAUSE_INITIATED(
            R.string.sub_subscribed_pause_title, R.string.sub_pause_scheduled_subtitle,
            R.string.sub_subscribed_pause_button, R.string.sub_subscribed_pause_description, 0,
            true, true, true, true
    ),
    CANCELED(
            R.string.sub_canceled_title, R.string.sub_ends_soon_subtitle,
            R.string.sub_canceled_button, R.string.sub_canceled_description, 0,
            true, true, true, true
    ),
    PAUSED(
            R.string.sub_paused_title, R.string.sub_paused_subtitle,
            R.string.sub_paused_button, R.string.sub_paused_description, R.string.sub_paused_badge,
            true, true, false, true
    ),
    EXPIRED(
            R.string.sub_expired_title, R.string.sub_expired_subtitle,
            R.string.sub_expired_button, R.string.sub_expired_description, 0,
            false, false, false, true
    ),
    GRACE_PERIOD(
            R.string.sub_grace_title, 0,
            R.string.sub_grace_button, R.string.sub_grace_description, 0,
            false, true, true, true
    ),
    REVOKED(
            R.string.sub_revoked_title, R.string.sub_revoked_subtitle,
            R.string.sub_revoked_button, R.string.sub_revoked_description, 0,
            false, false, false, true
    ),
    ACCOUNT_HOLD(
            R.string.sub_account_hold_title, R.string.sub_ends_soon_subtitle,
            R.string.sub_account_hold_button, R.string.sub_account_hold_description, R.string.sub_account_hold_badge,
            true, true, false, true
    ),
    CANCELED_SYSTEM(
            R.string.sub_canceled_system_title, R.string.sub_canceled_system_subtitle,
            R.string.sub_canceled_system_button, R.string.sub_canceled_system_description, 0,
            false, false, false, true
    ),
    NO_SUBSCRIPTIONS(
            R.string.sub_none_title, 0,
            0,0,0,
            false, false, false, false
    ),
    UNKNOWN(
            R.string.sub_unknown_title, R.string.sub_unknown_subtitle,
            0,0,0,
            false, false, false, false
    ),
    UNKNOWN_PREMIUM(
            R.string.sub_unknown_title, R.string.sub_unknown_subtitle,
            0,0,0,
            false, false, true, false
    ),
    UNKNOWN_FREE(
            R.string.sub_unknown_title, R.string.sub_unknown_free_subtitle,
            0,0,0,
            false, false, false, false
    ),
    ;
    /**
     * Fifteen minutes, which is 900,000 ms.
     */
    private static final long CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(15);

    private final int titleRes;
    private final int subtitleRes;
    private final int buttonRes;
    private final int descriptionRes;
    private final int badgeRes;

    private final boolean isRenewable;
    private final boolean isCancellable;
    private final boolean isActive;

    /**
     * Set only by the constructor, although not declared final.
     */
    private boolean isPaused;

    /**
     * Shared by everyone holding this constant and replaced on each withPurchase call.
     */
    private Purchase purchase = null;

    /**
     * Flags arrive in the order paused, active, cancellable, renewable, which differs from the
     * field order; PAUSED, for example, is paused, active and renewable but not cancellable.
     */
    SubscriptionState(
            int titleRes, int subtitleRes,
            int buttonRes, int descriptionRes, int badgeRes,
            boolean isPaused, boolean isActive, boolean isCancellable, boolean isRenewable
    ) {
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.buttonRes = buttonRes;
        this.descriptionRes = descriptionRes;
        this.badgeRes = badgeRes;
        this.isPaused = isPaused;
        this.isActive = isActive;
        this.isCancellable = isCancellable;
        this.isRenewable = isRenewable;
    }

    /**
     * Linear search over the 16 constants; an ordinal outside 0 to 15, such as -1 or 16, yields
     * UNKNOWN.
     */
    public static SubscriptionState fromOrdinal(int ordinal) {
        for (SubscriptionState value : SubscriptionState.values()) {
            if (value.ordinal() == ordinal) {
                return value;
            }
        }

        return UNKNOWN;
    }

    public String getTitle(Context context) {
        return context.getString(titleRes);
    }

    /**
     * Returns the description resource id, which is 0 for NO_SUBSCRIPTIONS and the unknown states.
     */
    public int getMessageRes() {
        return descriptionRes;
    }

    @Override
    public Purchase getPurchase() {
        return purchase;
    }

    @Override
    public SubscriptionStatus copy() {
        return SubscriptionState.fromOrdinal(ordinal()).withPurchase(purchase);
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public boolean isActive() {
        // Only UNKNOWN consults PurchasesManager here; UNKNOWN_PREMIUM and UNKNOWN_FREE return
        // their stored false.
        if (this == UNKNOWN) {
            return PurchasesManager.isPremiumPreferenceSet() || PurchasesManager.isInGracePeriod();
        } else {
            return isActive;
        }
    }

    @Override
    public boolean isCancellable() {
        // All three unknown states take cancellability from the premium preference or grace
        // period, so the stored true of UNKNOWN_PREMIUM is not used.
        if (this == UNKNOWN || this == UNKNOWN_FREE || this == UNKNOWN_PREMIUM) {
            return PurchasesManager.isPremiumPreferenceSet() || PurchasesManager.isInGracePeriod();
        } else {
            return isCancellable;
        }
    }

    /**
     * Uses the same premium-or-grace test as isCancellable and chooses UNKNOWN_PREMIUM when either
     * holds.
     */
    public static SubscriptionState unknownForSubscriber() {
        if (PurchasesManager.isPremiumPreferenceSet() || PurchasesManager.isInGracePeriod()) {
            return UNKNOWN_PREMIUM;
        } else {
            return UNKNOWN_FREE;
        }
    }

    public SubscriptionStatus withPurchase(Purchase purchase) {
        // NO_SUBSCRIPTIONS never keeps a purchase and clears it to null whatever was passed; the
        // method returns this so calls can be chained.
        if (this != NO_SUBSCRIPTIONS) {
            this.purchase = purchase;
        } else {
            this.purchase = null;
        }

        return this;
    }
}
