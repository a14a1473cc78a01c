// Stand-in for Amazon In-App Purchasing 1.x's Receipt (this store issues none).
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String sku;

    Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
