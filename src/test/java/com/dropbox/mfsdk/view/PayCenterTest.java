/*
 * Checks PayCenterActivity as opened by openPayCenter. Its page loads and back closes it. Bridge
 * calls from the page report to the game, open a browser or run a Google Play purchase.
 */
package com.dropbox.mfsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.dropbox.mfsdk.SdkTestCase;
import com.dropbox.mfsdk.utils.ResourceUtils;

import org.junit.Test;

import java.util.List;

public class PayCenterTest extends SdkTestCase {

    @Test
    public void payPageLoadsAndBackCloses() {
        PayCenterActivity payCenter = openPayCenter("gem_1");
        assertEquals("https://pay.example/center", shadowOf(webViewOf(payCenter)).getLastLoadedUrl());
        payCenter.findViewById(ResourceUtils.getId(payCenter, "back")).performClick();
        assertTrue(payCenter.isFinishing());
    }

    @Test
    public void bridgeReportsClosesAndOpensTheBrowser() throws Exception {
        PayCenterActivity closed = openPayCenter("gem_1");
        callBridge(closed, "onClose", "");
        PayCenterActivity failed = openPayCenter("gem_1");
        callBridge(failed, "onPayError", "");
        // onClose reports a type 3 success and onPayError a failure with code 356; both close the
        // page.
        assertEquals(List.of("success 3 success", "failed 3 356 failed"), events);
        assertTrue(closed.isFinishing() && failed.isFinishing());

        PayCenterActivity browser = openPayCenter("gem_1");
        callBridge(browser, "onActivateBrowser", "https://shop.example/item");
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://shop.example/item"), view.getData());
        // The address is handed to whatever handles ACTION_VIEW, and the page closes.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void googlePlayUnpaidFailsAndPaidIsCreditedAndConsumed() throws Exception {
        callBridge(openPayCenter("gem_1"), "onCallGooglePay", "");
        waitUntil(() -> !events.isEmpty());
        // Nothing was set to pay, so the purchase is user canceled with code 1.
        assertEquals(List.of("failed 3 1 User canceled"), events);

        // Cleared so that the second purchase's report is checked on its own.
        events.clear();
        BillingClient.payNextPurchase();
        callBridge(openPayCenter("gem_2"), "onCallGooglePay", "");
        waitUntil(() -> !events.isEmpty());
        assertEquals(List.of("success 3 gem_2"), events);
        assertEquals(1, server.credited.size());
        assertTrue(BillingClient.owned.isEmpty());
        // The paid purchase is credited once, consumed, and logged to AppsFlyer with an order id
        // containing "GPA.".
        assertTrue(AppsFlyerLib.getInstance().loggedEvents.stream().anyMatch(e -> e.contains("GPA.")));
    }
}
