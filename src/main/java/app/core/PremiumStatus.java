/*
 * Contract for reporting premium ownership, whether a trial is active, and the current
 * subscription status.
 */
package app.core;

import app.base.SubscriptionStatus;

public interface PremiumStatus {
    boolean isPremium();
    boolean isTrialActive();
    SubscriptionStatus getSubscriptionState();
}
