package billing;

/**
 * A screen or component that says whether the billing client should be set up for it.
 */
public interface BillingLifecycleHost {
    boolean shouldInitializeBillingClient();
}
