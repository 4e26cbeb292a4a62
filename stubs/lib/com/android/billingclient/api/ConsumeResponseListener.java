/* Stand-in for Google Play Billing, which no registry here serves (see BillingClient.java). */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
