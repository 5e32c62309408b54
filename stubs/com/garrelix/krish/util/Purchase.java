// Stand-in for the Play Store in-app billing helper's Purchase: one owned SKU.
package com.garrelix.krish.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
