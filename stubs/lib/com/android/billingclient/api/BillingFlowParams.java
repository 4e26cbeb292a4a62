/* Stand-in for Google Play Billing, which no registry here serves (see BillingClient.java). */
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;

    /**
     * Returns the params itself, where Play Billing returns a separate Builder.
     */
    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }
}
