/* Stand-in for the OneStore in-app purchase SDK, which no registry here serves (see PurchaseClient.java). */
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    String developerPayload;
    /**
     * Stored but never read by the stub client, which grants by id and payload.
     */
    String productType;
    String productId;

    public static PurchaseFlowParams newBuilder() {
        return new PurchaseFlowParams();
    }

    public PurchaseFlowParams setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
        return this;
    }

    public PurchaseFlowParams setProductType(String productType) {
        this.productType = productType;
        return this;
    }

    public PurchaseFlowParams setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public PurchaseFlowParams build() {
        return this;
    }
}
