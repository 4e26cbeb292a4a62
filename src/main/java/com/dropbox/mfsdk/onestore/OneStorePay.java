/*
 * Blank, touch-absorbing Activity that records a pending OneStore order in the local cache and
 * then hands the purchase to the shared billing manager, closing itself once the purchase is
 * consumed or an error is reported. The order is stored under "OneStore" plus the sku before the
 * purchase starts, because OneStoreBillingManager looks it up by that key when the store returns
 * the purchase.
 */
package com.dropbox.mfsdk.onestore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.entry.OrderCache;
import com.dropbox.mfsdk.utils.OrderCacheManager;
import com.dropbox.mfsdk.utils.SDKLogger;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

import java.util.Date;

public class OneStorePay extends Activity implements OneStoreBillingManager.Callback {

    private static final String TAG = "OneStorePay";
    public static String mBase64PublicKey = "";
    private String sku = "";
    private String extraData = "";
    private OneStoreBillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout ll = new LinearLayout(this);
        ll.setGravity(Gravity.BOTTOM|Gravity.LEFT);
        ll.setBackgroundDrawable(null);
        // Consumes every touch, so taps on the empty screen have no effect while the store UI
        // runs.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setContentView(ll);

        Intent intent = getIntent();
        sku = intent.getStringExtra("sku");
        // extraData becomes both the cached order id and the developer payload, which the billing
        // manager sends to the server and uses for the pay event.
        extraData = intent.getStringExtra("extraData");
        String extInfo = intent.getStringExtra("extInfo");
        String price = intent.getStringExtra("price");

        OrderCache orderCache = new OrderCache.Builder()
                .setOrderId(extraData)
                .setExtInfo(extInfo==null||extInfo.isEmpty()?"null or empty": extInfo)
                .setCreateTime(new Date().toString())
                .setUuid(MFContext.UID)
                .setChannel("OneStore")
                .setPrice(price)
                .setLock(true)
                .build();
        OrderCacheManager.writeOrderInfo(this, "OneStore" + sku, orderCache);
        SDKLogger.i("WriteOrderId", orderCache.toString());

        // getInstance reuses an existing manager unless its Activity was cleared, so this Activity
        // becomes the flow's host only when a new manager is built.
        billingManager = OneStoreBillingManager.getInstance(this);
        billingManager.setCallback(this);
        billingManager.launchPurchase(sku, extraData);
    }

    /**
     * Left empty: the Activity closes from onConsumeFinished or onError instead.
     */
    @Override
    public void onPurchaseSuccess(String productId) {

    }

    @Override
    public void onConsumeFinished(PurchaseData data, IapResult result) {
        finish();
    }

    @Override
    public void onError(String msg) {
        finish();
    }
}
