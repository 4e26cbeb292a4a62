/*
 * Stand-in for Google Play Billing, which no registry here serves: only the members this SDK
 * calls. A store kept in memory: owned purchases stay until consumed, and every answer comes later
 * on the main looper. A purchase is answered as cancelled by the user (unpaid) unless a test's own
 * call pays the next one.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNext;
    private static int sequence;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;

    /** Test hook: the next purchase flow is paid. */
    public static void payNextPurchase() {
        payNext = true;
    }

    public static BillingClient newBuilder(Context context) {
        // Returns the client itself rather than a Builder.
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always OK; onBillingServiceDisconnected is never called, unlike a real Play connection.
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skusList) {
            // Every requested SKU gets a detail, known or not, holding only its id; Play returns
            // details only for SKUs it knows.
            list.add(new SkuDetails(sku));
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity is ignored; the launch itself always
        // returns OK.
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        List<Purchase> bought = null;
        if (payNext) {
            payNext = false;
            int n = ++sequence;
            Purchase purchase = new Purchase("{\"orderId\":\"GPA." + n + "\",\"productId\":"
                    + JSONObject.quote(params.skuDetails.getSku()) + ",\"purchaseToken\":\"token-" + n
                    + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}", "");
            owned.add(purchase);
            result = new BillingResult(BillingResponseCode.OK, "");
            bought = Collections.singletonList(purchase);
        }
        BillingResult answer = result;
        List<Purchase> purchases = bought;
        handler.post(() -> listener.onPurchasesUpdated(answer, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                owned.remove(purchase);
                result = new BillingResult(BillingResponseCode.OK, "");
                break;
            }
        }
        BillingResult answer = result;
        handler.post(() -> consumeListener.onConsumeResponse(answer, params.purchaseToken));
    }
}
