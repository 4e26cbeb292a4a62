/*
 * Stand-in for the OneStore in-app purchase SDK, which no registry here serves: only the members
 * this SDK calls. It is a store kept in memory: owned purchases stay until consumed, and every
 * answer comes later on the main looper, as the real service's do. A purchase is answered as
 * cancelled by the user (unpaid) unless a test's own call pays the next one; a test's own call can
 * also make the next request answer a given response code. Login and update flows succeed.
 */
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseClient {

    public static final List<PurchaseData> owned = new ArrayList<>();
    private static boolean payNext;
    private static int answerNext = IapResult.RESULT_OK;
    private static int sequence;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;

    /** Test hook: the next purchase flow is paid. */
    public static void payNextPurchase() {
        payNext = true;
    }

    /** Test hook: the next request answers this response code. */
    public static void answerNext(int responseCode) {
        answerNext = responseCode;
    }

    /** Adds an owned purchase, as a paid purchase flow does. */
    public static PurchaseData grant(String productId, String developerPayload) {
        int n = ++sequence;
        PurchaseData purchase = new PurchaseData("{\"orderId\":\"ONESTORE-" + n + "\",\"purchaseId\":\"P" + n
                + "\",\"productId\":" + JSONObject.quote(productId) + ",\"developerPayload\":"
                + JSONObject.quote(developerPayload) + ",\"purchaseTime\":" + System.currentTimeMillis() + "}", "");
        owned.add(purchase);
        return purchase;
    }

    public static PurchaseClient newBuilder(Context context) {
        return new PurchaseClient();
    }

    public PurchaseClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public PurchaseClient build() {
        return this;
    }

    /**
     * Reads and clears the answerNext hook, so a forced code lasts one request: after
     * answerNext(3) the next request answers "Error 3" and later ones answer OK.
     */
    private static IapResult nextResult() {
        int code = answerNext;
        answerNext = IapResult.RESULT_OK;
        return new IapResult(code, code == IapResult.RESULT_OK ? "OK" : "Error " + code);
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        handler.post(() -> stateListener.onSetupFinished(new IapResult(IapResult.RESULT_OK, "OK")));
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }

    public void queryPurchasesAsync(String productType, PurchasesListener purchasesListener) {
        IapResult result = nextResult();
        // productType is ignored: all owned purchases are answered, as a copy, and a forced error
        // gives null instead.
        List<PurchaseData> list = result.isSuccess() ? new ArrayList<>(owned) : null;
        handler.post(() -> purchasesListener.onPurchasesResponse(result, list));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        IapResult result = nextResult();
        List<ProductDetail> list = new ArrayList<>();
        // Every listed id gets a detail, registered or not, holding only its id.
        for (String productId : params.productIdList) {
            list.add(new ProductDetail(productId));
        }
        handler.post(() -> detailsListener.onProductDetailsResponse(result, list));
    }

    public void launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        IapResult result = nextResult();
        // With no purchase screen, an OK answer becomes a user cancel unless payNext is set; a
        // forced error leaves payNext set for a later flow.
        if (result.isSuccess() && !payNext) {
            result = new IapResult(IapResult.RESULT_USER_CANCELED, "User canceled");
        }
        List<PurchaseData> bought = null;
        if (result.isSuccess()) {
            payNext = false;
            bought = Collections.singletonList(grant(params.productId, params.developerPayload));
        }
        IapResult answer = result;
        List<PurchaseData> purchases = bought;
        handler.post(() -> listener.onPurchasesUpdated(answer, purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        IapResult result = nextResult();
        if (result.isSuccess() && !owned.remove(params.purchaseData)) {
            result = new IapResult(IapResult.RESULT_ITEM_NOT_OWNED, "Item not owned");
        }
        IapResult answer = result;
        handler.post(() -> consumeListener.onConsumeResponse(answer, params.purchaseData));
    }

    public void launchLoginFlowAsync(Activity activity, IapResultListener resultListener) {
        handler.post(() -> resultListener.onResponse(new IapResult(IapResult.RESULT_OK, "Logged in")));
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        handler.post(() -> resultListener.onResponse(new IapResult(IapResult.RESULT_OK, "Updated")));
    }
}
