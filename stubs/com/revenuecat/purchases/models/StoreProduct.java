// Stand-in for RevenueCat's StoreProduct: a store product's price and billing period.
package com.revenuecat.purchases.models;

public class StoreProduct {
    private final Price price;
    private final Period period;

    public StoreProduct(Price price, Period period) {
        this.price = price;
        this.period = period;
    }

    public Price getPrice() {
        return price;
    }

    public Period getPeriod() {
        return period;
    }
}
