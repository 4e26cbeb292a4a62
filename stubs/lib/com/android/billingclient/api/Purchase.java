/* Stand-in for Google Play Billing, which no registry here serves (see BillingClient.java). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
        try {
            json = new JSONObject(originalJson);
        } catch (JSONException e) {
            // Bad JSON throws IllegalArgumentException here; Play Billing's constructor declares a
            // checked JSONException instead.
            throw new IllegalArgumentException(e);
        }
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
