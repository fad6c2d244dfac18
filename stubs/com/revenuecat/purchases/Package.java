// Stand-in for RevenueCat's Package: an offered package and its store product.
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public class Package {
    private final String identifier;
    private final StoreProduct product;

    public Package(String identifier, StoreProduct product) {
        this.identifier = identifier;
        this.product = product;
    }

    public String getIdentifier() {
        return identifier;
    }

    public StoreProduct getProduct() {
        return product;
    }
}
