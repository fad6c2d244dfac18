// Stand-in for RevenueCat's EntitlementInfo: one entitlement and the state of the subscription behind it.
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {
    private final boolean isActive;
    private final boolean willRenew;
    private final PeriodType periodType;
    private final String productIdentifier;
    private final Date billingIssueDetectedAt;

    public EntitlementInfo(boolean isActive, boolean willRenew, PeriodType periodType,
                           String productIdentifier, Date billingIssueDetectedAt) {
        this.isActive = isActive;
        this.willRenew = willRenew;
        this.periodType = periodType;
        this.productIdentifier = productIdentifier;
        this.billingIssueDetectedAt = billingIssueDetectedAt;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean getWillRenew() {
        return willRenew;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public Date getBillingIssueDetectedAt() {
        return billingIssueDetectedAt;
    }
}
