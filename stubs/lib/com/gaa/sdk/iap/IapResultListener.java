/* Stand-in for the OneStore in-app purchase SDK, which no registry here serves (see PurchaseClient.java). */
package com.gaa.sdk.iap;

public interface IapResultListener {
    void onResponse(IapResult result);
}
