/* Stand-in for the OneStore in-app purchase SDK, which no registry here serves (see PurchaseClient.java). */
package com.gaa.sdk.iap;

public class ConsumeParams {
    PurchaseData purchaseData;
    String developerPayload;

    /**
     * Returns the params itself, not a Builder as in the OneStore SDK.
     */
    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseData(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
        return this;
    }

    public ConsumeParams setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
