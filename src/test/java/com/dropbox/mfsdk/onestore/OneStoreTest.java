/*
 * Follows a OneStore purchase end to end against the test server. An order is created and signed
 * with the app key, the pay page's bridge opens OneStorePay, and the outcome reaches the game's
 * listener as type 3. Other tests feed OneStoreBillingManager purchases the store still holds.
 * They check which are credited, consumed, kept or only logged, using the order cache keyed
 * "OneStore" plus the product id. They also check how store error answers are handled.
 */
package com.dropbox.mfsdk.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.dropbox.mfsdk.SdkTestCase;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.entry.OrderCache;
import com.dropbox.mfsdk.utils.OrderCacheManager;
import com.dropbox.mfsdk.view.PayCenterActivity;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class OneStoreTest extends SdkTestCase {

    @Test
    public void serverOrderIsSignedAndABadSignatureIsRefused() throws Exception {
        String order = createOrder("gem_1");
        // The server remembers which product each order id was made for.
        assertEquals("gem_1", server.orders.get(order));

        // The request is signed with MFContext.appKey, so a key the server does not know yields
        // 403 and no second order.
        MFContext.appKey = "not-the-app-key";
        OneStoreApiService.GetOneStoreOrder("gem_1", "token-1", "ext", reply);
        waitUntil(() -> !events.isEmpty());
        assertEquals("failed 403 bad signature", events.get(0));
        assertEquals(1, server.orders.size());
    }

    /** The pay page's bridge opens OneStorePay, which caches the order and runs the purchase. */
    private OneStorePay buyThroughPayPage(String orderId) throws Exception {
        PayCenterActivity payCenter = openPayCenter("gem_1");
        callBridge(payCenter, "onCallOneStore", orderId);
        Intent intent = shadowOf(payCenter).getNextStartedActivity();
        assertEquals(OneStorePay.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OneStorePay.class, intent).create().get();
    }

    @Test
    public void unpaidPurchaseFailsAndCloses() throws Exception {
        // Nothing was set to pay, so the purchase comes back as user canceled. The game hears a
        // failure with that code and the server credits nothing.
        OneStorePay pay = buyThroughPayPage(createOrder("gem_1"));
        waitUntil(pay::isFinishing);
        assertEquals(List.of("failed 3 " + IapResult.RESULT_USER_CANCELED + " User canceled"), events);
        assertTrue(server.credited.isEmpty());
    }

    @Test
    public void paidPurchaseIsCreditedConsumedAndReported() throws Exception {
        String order = createOrder("gem_1");
        // With this call made before buying, the purchase below completes.
        PurchaseClient.payNextPurchase();
        OneStorePay pay = buyThroughPayPage(order);
        waitUntil(pay::isFinishing);
        assertEquals(List.of("success 3 gem_1"), events);
        // A paid order ends up credited on the server, logged to AppsFlyer with its id, cleared
        // from the store's owned list and removed from the order cache.
        assertTrue(server.credited.contains(order));
        assertTrue(AppsFlyerLib.getInstance().loggedEvents.stream().anyMatch(e -> e.contains(order)));
        assertTrue(PurchaseClient.owned.isEmpty());
        assertNull(OrderCacheManager.readOrderInfo(pay, "OneStoregem_1"));
    }

    /**
     * Stores a locked order cache entry under "OneStore" + productId for the given order, uuid and
     * notified flag.
     */
    private void cache(Activity activity, String productId, String orderId, String uuid, boolean notified) {
        OrderCacheManager.writeOrderInfo(activity, "OneStore" + productId, new OrderCache.Builder()
                .setOrderId(orderId).setUuid(uuid).setPrice("2.5").setNotified(notified).setLock(true).build());
    }

    @Test
    public void pendingPurchasesAreRecoveredByTheirCache() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        cache(game, "notified", "o-1", "u1", true);
        String order = createOrder("unnotified");
        cache(game, "unnotified", order, "u1", false);
        // Its uuid differs from MFContext.UID "u1", so it belongs to another player.
        cache(game, "other", "o-3", "someone-else", false);
        PurchaseClient.grant("notified", "o-1");
        PurchaseClient.grant("unnotified", order);
        PurchaseData other = PurchaseClient.grant("other", "o-3");
        PurchaseClient.grant("uncached", "o-4");

        OneStoreBillingManager.getInstance(game).loadPurchases();
        // Waits for three of the four purchases to leave the owned list and for one report.
        waitUntil(() -> PurchaseClient.owned.size() == 1 && events.size() == 1);

        // The notified purchase is cleared without a new report, and the unnotified one is
        // credited and reported. The other player's purchase stays owned with its cache untouched.
        // The uncached one is cleared after the server receives a "Cache missing" log.
        assertEquals(List.of(other), PurchaseClient.owned);
        assertEquals(List.of("success 3 unnotified"), events);
        assertTrue(server.credited.contains(order));
        assertTrue(server.logs.get(0).startsWith("Cache missing"));
        assertNull(OrderCacheManager.readOrderInfo(game, "OneStorenotified"));
        assertNull(OrderCacheManager.readOrderInfo(game, "OneStoreunnotified"));
        assertFalse(OrderCacheManager.readOrderInfo(game, "OneStoreother").isNotified());
    }

    @Test
    public void storeErrorsAskForLoginUpdateOrReachTheCallback() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OneStoreBillingManager manager = OneStoreBillingManager.getInstance(game);
        manager.setCallback(new OneStoreBillingManager.Callback() {
            @Override
            public void onPurchaseSuccess(String productId) {
                events.add("purchased " + productId);
            }

            @Override
            public void onConsumeFinished(PurchaseData data, IapResult result) {
                events.add("consumed " + data.getProductId());
            }

            @Override
            public void onError(String msg) {
                events.add("error " + msg);
            }
        });

        // When the next store answer is 10, loading purchases shows a login dialog.
        PurchaseClient.answerNext(10);
        manager.loadPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(login);
        assertTrue(login.isShowing());

        cache(game, "gem_1", "o-1", "u1", true);
        PurchaseClient.grant("gem_1", "o-1");
        // When the answer is 11, a held purchase is still consumed and reaches the callback.
        PurchaseClient.answerNext(11);
        manager.loadPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("consumed gem_1"), events);

        PurchaseClient.answerNext(3);
        manager.loadPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        // Answer 3 reaches onError as "Error 3(3)", the second event.
        assertEquals("error Error 3(3)", events.get(1));
    }
}
