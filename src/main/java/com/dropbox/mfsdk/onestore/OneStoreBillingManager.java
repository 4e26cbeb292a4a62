/*
 * Handles OneStore in-app purchases for one Activity: it looks up a product, launches the store's
 * purchase flow, and for each purchase the store reports, it checks a locally cached order record,
 * notifies the game server and then consumes the item. Every store call goes through
 * executeRequest, which connects the PurchaseClient first when no connection is known and runs the
 * queued call from the setup callback. The client, the Activity and the connection flag are
 * static, so all instances share them and each constructor call replaces them. Results go both to
 * the global MFSdk listener and to the optional Callback set by the hosting Activity.
 */
package com.dropbox.mfsdk.onestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.ApiService;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.entry.OrderCache;
import com.dropbox.mfsdk.mfevent.FBAppsflyer;
import com.dropbox.mfsdk.response.BaseResponse;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.utils.OrderCacheManager;
import com.dropbox.mfsdk.utils.SDKLogger;
import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesListener;
import com.gaa.sdk.iap.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

public class OneStoreBillingManager {

    private static final String TAG = OneStoreBillingManager.class.getSimpleName();

    private static OneStoreBillingManager mInstance;
    private static PurchaseClient mPurchaseClient;
    private static Activity mActivity;

    /**
     * Set true by the setup callback and false on disconnect; while it is false, each
     * executeRequest starts its own connection attempt.
     */
    private static boolean isConnected = false;
    private Callback mCallback;


    /**
     * Hooks for the hosting Activity, each invoked only when a callback has been set; OneStorePay
     * closes itself from onConsumeFinished and onError.
     */
    public interface Callback {
        void onPurchaseSuccess(String productId);
        void onConsumeFinished(PurchaseData data, IapResult result);
        void onError(String msg);
    }

    /**
     * Builds a new manager, and with it a new PurchaseClient, when none exists or onDestroy has
     * cleared the Activity; otherwise the activity argument is ignored and the earlier Activity
     * stays in use.
     */
    public static OneStoreBillingManager getInstance(Activity activity) {
        if (mInstance == null || mActivity == null) {
            mInstance = new OneStoreBillingManager(activity);
        }

        return mInstance;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public static OneStoreBillingManager getManager() {
        return mInstance;
    }

    public PurchaseClient getClient() {
        return mPurchaseClient;
    }

    /**
     * Stores the Activity in the shared static field and builds a PurchaseClient whose update
     * listener receives each purchase flow's result; the client is connected later, inside
     * executeRequest.
     */
    public OneStoreBillingManager(Activity activity) {
        mActivity = activity;
        PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> {
            // A success passes every returned purchase to handlePurchases; a failure, or a success
            // with a null list, is reported as a pay failure with the store's code and message.
            if (result.isSuccess() && purchases != null) {
                SDKLogger.d(TAG, "PurchaseUpdated:" + purchases.size());
                if (purchases.size() > 0) {
                    for (PurchaseData purchaseData : purchases) {
                        SDKLogger.d(TAG, "PurchaseUpdated:" + purchaseData.getProductId());
                        handlePurchases(purchaseData);
                    }
                }
            } else {
                onPayFail(result.getResponseCode(), result.getMessage());
            }
        };

        mPurchaseClient = PurchaseClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .build();
    }

    /**
     * Asks the store for inapp purchases and feeds each one through handlePurchases by way of
     * purchasesListener; this also runs after a successful install or update of the store service.
     */
    public void loadPurchases() {
        executeRequest(() -> {
            SDKLogger.d(TAG, "loadPurchases()");
            mPurchaseClient.queryPurchasesAsync("inapp", purchasesListener);
        });
    }

    /**
     * On failure the result goes to handleError, which may open the login or install flow instead
     * of reporting an error.
     */
    private final PurchasesListener purchasesListener = (resultCode, purchaseDataList) -> {
        if (resultCode.isSuccess() && purchaseDataList != null) {
            onLoadPurchaseInApp(purchaseDataList);
        } else {
            handleError(resultCode);
        }
    };

    private void onLoadPurchaseInApp(List<PurchaseData> purchaseDataList) {
        SDKLogger.i(TAG, "onLoadPurchaseInApp() :: purchaseDataList - " + purchaseDataList.toString());
        if (purchaseDataList.size() > 0) {
            for (PurchaseData purchaseData : purchaseDataList) {
                handlePurchases(purchaseData);
                SDKLogger.d(TAG, "onLoadPurchaseInApp() ::" + purchaseData.getProductId());
            }
        }
    }

    /**
     * Returns after logging when productId is null or empty. Otherwise it looks up the product's
     * details and starts a purchase flow for each detail returned; developerPayload travels with
     * the purchase and comes back for the server notify and the pay event.
     */
    public void launchPurchase(String productId, String developerPayload) {
        if (productId == null || productId.isEmpty()) {
            SDKLogger.e(TAG, "ProductId invalid");
            return;
        }
        List<String> productIdList = new ArrayList<>(1);
        productIdList.add(productId);
        SDKLogger.d(TAG, "launchPurchase::" + productId);
        queryPurchaseDetail(productIdList, (result, list) -> {
            // A successful lookup with a null list launches nothing and reports nothing.
            if (result.isSuccess()) {
                if (list != null) {
                    for (ProductDetail productDetail : list) {
                        SDKLogger.d(TAG, "QueryPurchaseDetailSuccess" + productDetail.toString());
                        launchPurchaseFlowAsync(productDetail, developerPayload);
                    }
                }
            } else {
                onPayFail(result.getResponseCode(), result.getMessage());
            }
        });
    }

    /**
     * The lookup is limited to inapp products, and the store client calls the given listener once
     * details arrive.
     */
    private void queryPurchaseDetail(List<String> productIdList, ProductDetailsListener productDetailsListener) {
        executeRequest(() -> {
            ProductDetailsParams params = ProductDetailsParams.newBuilder()
                    .setProductType("inapp")
                    .setProductIdList(productIdList)
                    .build();
            mPurchaseClient.queryProductDetailsAsync(params, productDetailsListener);
        });
    }

    /**
     * Uses the shared Activity rather than a caller's, so the flow opens over whichever Activity
     * last built the manager.
     */
    public void launchPurchaseFlowAsync(ProductDetail productDetail, String developerPayload) {
        executeRequest(() -> {
            PurchaseFlowParams params = PurchaseFlowParams.newBuilder()
                    .setDeveloperPayload(developerPayload)
                    .setProductType("inapp")
                    .setProductId(productDetail.getProductId())
                    .build();
            mPurchaseClient.launchPurchaseFlow(mActivity, params);
            SDKLogger.d(TAG, "launchPurchaseFlowAsync");
        });
    }

    /**
     * Settles one store purchase using the order that OneStorePay cached under "OneStore" plus the
     * product id. With no cache entry it uploads a log with code 21003. If the cache says the
     * server was already notified, it consumes at once; if the cached user differs from
     * MFContext.UID, it only logs; otherwise it notifies the server and consumes on an ok reply.
     */
    private void handlePurchases(PurchaseData purchaseData) {
        SDKLogger.e(TAG, "consumeItem() :: getProductId - " + purchaseData.getProductId() + " getPurchaseId -" + purchaseData.getPurchaseId());
        OrderCache orderCache = OrderCacheManager.readOrderInfo(mActivity, "OneStore" + purchaseData.getProductId());
        if (orderCache != null) {
            // The lock flag is written back at once, before the notify round trip.
            orderCache.setLock(true);
            OrderCacheManager.writeOrderInfo(mActivity, "OneStore" + purchaseData.getProductId(), orderCache);

            if (orderCache.isNotified()) {
                SDKLogger.e(TAG, "Notified, direct consume!");
                consumeAsync(purchaseData);
            } else if(!orderCache.getUuid().equals(MFContext.UID)) {
                SDKLogger.e(TAG, "Different user");
            } else {
                // Notify
                MFContext.PRODUCT_PRICE = orderCache.getPrice();

                SDKLogger.d(TAG, "ReadOrderChase:" + orderCache.toString());
                ApiService.OneStoreNotify(purchaseData.getOriginalJson(), purchaseData.getSignature(),
                        purchaseData.getDeveloperPayload(), new IResponse() {
                            @Override
                            public void onSuccess(Object result) {

                            }

                            @Override
                            public void onSuccess(String result) {
                                // The lock is cleared on any string reply, ok or not, and saved by
                                // the write at the end of this method; onFailed leaves the cache
                                // as it was written before the request.
                                orderCache.setLock(false);
                                if (result.equals("ok")) {
                                    // Double.parseDouble needs a numeric string such as "1.99"; a
                                    // null or non-numeric price throws here, before the cache is
                                    // updated.
                                    double price = Double.parseDouble(MFContext.PRODUCT_PRICE);
                                    FBAppsflyer.getInstance().payEvent(mActivity, purchaseData.getDeveloperPayload(), price);

                                    // Once saved below, notified makes a later handlePurchases
                                    // call for this product consume directly instead of notifying
                                    // the server again.
                                    orderCache.setNotified(true);
                                    consumeAsync(purchaseData);
                                    if (mCallback != null) {
                                        mCallback.onPurchaseSuccess(purchaseData.getProductId());
                                    }
                                    SDKLogger.d(TAG, "OneStoreNotifySuccess");
                                    // The product id is what is passed as onPaySuccess's orderId
                                    // argument.
                                    onPaySuccess(purchaseData.getProductId());
                                } else {
                                    // Any reply other than the exact string ok counts as a failed
                                    // notify: it is logged to the server with code 21002 and
                                    // reported as a pay failure, and the purchase is consumed only
                                    // if that log upload succeeds.
                                    uploadLog(purchaseData, 21002, "OneStoreNotifyFailed");
                                    onPayFail(21002, "OneStoreNotifyFailed");
                                }

                                // Saves the updated lock and notified flags; consumeListener
                                // deletes this entry once a consume succeeds.
                                OrderCacheManager.writeOrderInfo(mActivity, "OneStore" + purchaseData.getProductId(), orderCache);
                                SDKLogger.i("WriteOrderId", orderCache.toString());
                            }

                            @Override
                            public void onFailed(int code, String message) {
                                onPayFail(code, "OneStoreNotifyFailed" + "::" + message);
                            }
                        });
            }
        } else {
            uploadLog(purchaseData, 21003, "Cache missing");
        }
    }

    /**
     * Reports to the server a purchase that could not be settled, together with the global price.
     * The purchase is consumed only when the reply parses and its messageCode is 10770; any other
     * reply, a parse error or a failed request leaves it unconsumed.
     */
    private void uploadLog(PurchaseData purchase, int failCode, String reason) {
        ApiService.Log(purchase.getOriginalJson(), purchase.getOrderId(), MFContext.PRODUCT_PRICE,
                purchase.getDeveloperPayload(), purchase.getPurchaseTime(), failCode, reason,
                new IResponse() {
                    @Override
                    public void onSuccess(Object result) {

                    }

                    @Override
                    public void onSuccess(String result) {
                        SDKLogger.d(TAG, "Upload onSuccess : " + result);
                        try {
                            BaseResponse<String> response = JSONObject.parseObject(result, new TypeReference<BaseResponse<String>>() {});
                            if (response.messageCode == 10770) {
                                SDKLogger.d(TAG, "Upload log success");
                                consumeAsync(purchase);
                            }
                        } catch (Exception e) {
                            SDKLogger.e(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        SDKLogger.e(TAG, message);
                    }
                });
    }

    /**
     * Consumes through the store, using the purchase's own payload; the outcome arrives in
     * consumeListener.
     */
    private void consumeAsync(final PurchaseData data) {
        executeRequest(() -> {
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseData(data)
                    .setDeveloperPayload(data.getDeveloperPayload())
                    .build();
            mPurchaseClient.consumeAsync(params, consumeListener);
            SDKLogger.d(TAG, "ConsumeAsync");
        });
    }

    private final ConsumeListener consumeListener = new ConsumeListener() {
        @Override
        public void onConsumeResponse(IapResult resultCode, PurchaseData purchaseData) {
            // Only a successful consume removes the cached order, so after a failed one the
            // record, including any notified flag, stays for the next attempt.
            if (resultCode.isSuccess()) {
                SDKLogger.d(TAG, "ConsumeAsyncSuccess");
                OrderCacheManager.removeOrderInfo(mActivity, "OneStore" + purchaseData.getProductId());
                if(mCallback != null) {
                    mCallback.onConsumeFinished(purchaseData, resultCode);
                }
            } else {
                handleError(resultCode);
            }
        }
    };

    /**
     * Runs the call now when connected; otherwise the call waits until the setup started by
     * startConnectService finishes.
     */
    private void executeRequest(Runnable runnable) {
        if (isConnected) {
            runnable.run();
        } else {
            startConnectService(runnable);
        }
    }

    private void startConnectService(final Runnable executeOnSuccess) {
        PurchaseClientStateListener purchaseClientStateListener = new PurchaseClientStateListener() {
            @Override
            public void onSetupFinished(IapResult resultCode) {
                SDKLogger.d(TAG, "OneStore setup finished");
                isConnected = true;
                executeOnSuccess.run();
            }

            @Override
            public void onServiceDisconnected() {
                isConnected = false;
            }
        };
        mPurchaseClient.startConnection(purchaseClientStateListener);
    }

    /**
     * Login flow
     */
    private final IapResultListener loginIapResultListener = iapResult -> SDKLogger.d(TAG, iapResult.getMessage());

    /**
     * Returns quietly when the client or Activity is gone. Otherwise it shows a Yes/No dialog
     * whose Yes button starts the store's login flow; the login result is only logged, and no
     * purchase is retried from here.
     */
    private void loadLoginFlow() {
        SDKLogger.d(TAG, "loadLoginFlow()");
        if (mPurchaseClient == null) {
            SDKLogger.d(TAG, "PurchaseClient is not initialized");
            return;
        }

        if (mActivity == null) {
            return;
        }

        String message = "원스토어 계정 정보를 확인 할 수 없습니다. 로그인 하시겠습니까?";
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mPurchaseClient.launchLoginFlowAsync(mActivity, loginIapResultListener);
            }
        };

        alertDecision(message, onClickListener);
    }

    /**
     * Update or install OneStore service.
     */
    private void updateOrInstallOneStoreService() {
        // Skipped once onDestroy has cleared the Activity.
        if (mActivity != null) {
            mPurchaseClient.launchUpdateOrInstallFlow(mActivity, installIapResultListener);
        }
    }

    /**
     * Listener for the update or install callback for the OneStore Service.
     */
    private final IapResultListener installIapResultListener = iapResult -> {
        // After a successful install or update, pending purchases are loaded again; a failure is
        // only logged.
        if (iapResult.isSuccess()) {
           loadPurchases();

        } else {
            SDKLogger.w(TAG, "launchUpdateOrInstall() got an error response code: " + iapResult.getResponseCode());
        }
    };

    /**
     * runOnUiThread lets callers on any thread show the dialog; No has no listener and only closes
     * it.
     */
    private void alertDecision(final String mesg, final DialogInterface.OnClickListener posListener) {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setMessage(mesg)
                        .setPositiveButton("Yes", posListener)
                        .setNegativeButton("No", null)
                        .create();
                alertDialog.show();
            });
        }
    }

    /**
     * Any other code goes only to the Callback, not to the global listener as onPayFail does; for
     * example, message "x" with code 3 becomes "x(3)".
     */
    private void handleError(IapResult resultCode) {
        // 10: login needed, 11: update or install needed
        if (resultCode.getResponseCode() == 10) {
            SDKLogger.d(TAG, "handleErrorCode() NEED_LOGIN");
            loadLoginFlow();
        } else if (resultCode.getResponseCode() == 11) {
            SDKLogger.d(TAG, "handleErrorCode() NEED_UPDATE");
            updateOrInstallOneStoreService();
        } else {
            String errorMessage = resultCode.getMessage() + "(" + resultCode.getResponseCode() + ")";
            SDKLogger.e(TAG, "handleErrorCode() error: " + errorMessage);
            if(mCallback != null) {
                mCallback.onError(errorMessage);
            }
        }
    }

    /**
     * Reports to the global SDK listener with 3 as its first argument plus the store or server
     * code, then to the Callback, which lets OneStorePay close.
     */
    private void onPayFail(int code, String tips) {
        MFSdk.mfContext.imfListener.onFailed(3, code, tips);
        if(mCallback != null) {
            mCallback.onError(tips);
        }
    }

    private void onPaySuccess(String orderId) {
        MFSdk.mfContext.imfListener.onSuccess(3, orderId);
    }

    /**
     * Ends the store connection and clears the static client and Activity, so the next getInstance
     * builds a fresh manager.
     */
    public void onDestroy() {
        if (mPurchaseClient != null) {
            mPurchaseClient.endConnection();
            mPurchaseClient = null;
            mActivity = null;
        }
    }
}
