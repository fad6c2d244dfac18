// Stand-in for RevenueCat's PurchasesError: why a request to the store failed.
package com.revenuecat.purchases;

public class PurchasesError {
}
