/* Stand-in for Google Play Billing, which no registry here serves (see BillingClient.java). */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    /**
     * Holds only the SKU; Play's SkuDetails is parsed from JSON carrying price, title and type.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
