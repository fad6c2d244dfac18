// Stand-in for RevenueCat's UpdatedCustomerInfoListener: told when the customer's info changes.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;

public interface UpdatedCustomerInfoListener {
    void onReceived(CustomerInfo customerInfo);
}
