/*
 * Singleton that turns a paid order into an AppsFlyer "af_purchase" event carrying the order id
 * and revenue.
 */
package com.dropbox.mfsdk.mfevent;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports events to the attribution service.
 */
public class FBAppsflyer {

    private static final FBAppsflyer instance = new FBAppsflyer();

    public static FBAppsflyer getInstance() {
        return instance;
    }

    /**
     * Called by GooglePay only after the server accepted the purchase. price is the game's price
     * string, already parsed to a double.
     */
    public void payEvent(Context context, String orderId, double price) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_order_id", orderId);
        values.put("af_revenue", price);
        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", values);
    }
}
