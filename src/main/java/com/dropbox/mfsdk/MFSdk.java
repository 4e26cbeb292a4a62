/*
 * Holds the state shared across the SDK and runs the Google Play purchase. All results reach the
 * game through the shared MFContext's listener. GooglePay builds a fresh BillingClient on each
 * call, connects, queries the single product and launches the purchase flow. The purchase listener
 * posts each purchase to the server through ApiService.GoogleNotify. Only after the server answers
 * "ok" does it log the pay event and consume the purchase. Every outcome goes to
 * mfContext.imfListener with type 3, so the game must set that listener before calling GooglePay.
 */
package com.dropbox.mfsdk;

import android.app.Activity;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.dropbox.mfsdk.base.ApiService;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.mfevent.FBAppsflyer;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.utils.SDKLogger;

import java.util.Collections;

/**
 * The SDK's entry point for the game.
 */
public class MFSdk {

    private static final String TAG = "MFSdk";

    /**
     * Static and shared: every part of the SDK reports through this instance's imfListener.
     */
    public static MFContext mfContext = new MFContext();
    private static MFSdk instance;
    private BillingClient billingClient;

    /**
     * Lazily created singleton; synchronized so two threads cannot each create one.
     */
    public static synchronized MFSdk getInstance() {
        if (instance == null) {
            instance = new MFSdk();
        }
        return instance;
    }

    /**
     * Hides the navigation bar in immersive mode, when the game asks for that.
     */
    public static void hideNav(Activity activity) {
        // Only acts when the game sets MFContext.IsNeedHideNav. The sticky immersive flag lets the
        // bars reappear briefly on a swipe and then hide again.
        if (MFContext.IsNeedHideNav) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Buys one Play item: connect, find the product, run the purchase flow, have the server credit
     * it, consume it, log the pay event and tell the game (type 3).
     */
    public void GooglePay(final Activity activity, final String productId, final String price, final String extInfo) {
        // The purchase listener is given to the builder, so it is in place before any flow
        // launches. A failed or cancelled flow, or a null purchase list, goes straight to the game
        // as a type-3 failure.
        billingClient = BillingClient.newBuilder(activity).setListener((result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                onGoogleFail(result);
                return;
            }
            // Each purchase is reported and consumed on its own, so the game can hear once per
            // purchase.
            for (Purchase purchase : purchases) {
                ApiService.GoogleNotify(purchase.getOriginalJson(), purchase.getSignature(), extInfo, new IResponse() {
                    @Override
                    public void onSuccess(Object result) {

                    }

                    @Override
                    public void onSuccess(String result) {
                        // Any body other than exactly "ok" is reported as code 21002 with the body
                        // appended, and the purchase is left unconsumed.
                        if (!result.equals("ok")) {
                            mfContext.imfListener.onFailed(3, 21002, "GoogleNotifyFailed::" + result);
                            return;
                        }
                        // price must parse as a double; for example, "0.99" logs revenue 0.99
                        // against this order id.
                        FBAppsflyer.getInstance().payEvent(activity, purchase.getOrderId(), Double.parseDouble(price));
                        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        // Consumption comes only after the server has credited the purchase. On
                        // success the game gets the productId as msg.
                        billingClient.consumeAsync(params, (consumeResult, token) -> {
                            if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                mfContext.imfListener.onSuccess(3, productId);
                            } else {
                                onGoogleFail(consumeResult);
                            }
                        });
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        mfContext.imfListener.onFailed(3, code, "GoogleNotifyFailed::" + message);
                    }
                });
            }
        }).build();
        // All further work waits for the connection. A failed setup reaches the game with the
        // billing response code.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    onGoogleFail(result);
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(productId)).setType("inapp").build();
                billingClient.querySkuDetailsAsync(params, (detailsResult, list) -> {
                    // An unknown product id yields an empty list, which is reported with the
                    // details result's code.
                    if (detailsResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
                        onGoogleFail(detailsResult);
                        return;
                    }
                    // Only the first matching product is bought.
                    billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build());
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; nothing retries, and the game is not told.
                SDKLogger.w(TAG, "Billing service disconnected");
            }
        });
    }

    /**
     * Turns a billing result into a type-3 failure that carries its response code and debug
     * message.
     */
    private void onGoogleFail(BillingResult result) {
        mfContext.imfListener.onFailed(3, result.getResponseCode(), result.getDebugMessage());
    }
}
