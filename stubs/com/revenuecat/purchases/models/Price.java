// Stand-in for RevenueCat's Price: a formatted price and its currency code.
package com.revenuecat.purchases.models;

public class Price {
    private final String formatted;
    private final String currencyCode;

    public Price(String formatted, String currencyCode) {
        this.formatted = formatted;
        this.currencyCode = currencyCode;
    }

    public String getFormatted() {
        return formatted;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
