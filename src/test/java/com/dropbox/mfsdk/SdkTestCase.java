/*
 * Base for the Robolectric tests. Before each test it starts a fresh SdkServer and points
 * RemoteRequestUrl and MFContext at it. It also installs the recording listener and clears static
 * billing and file-chooser state that would otherwise carry over from one test to the next. Server
 * replies arrive off the main thread, so tests call waitUntil, which pumps the main looper, before
 * they check events. The other helpers open pay pages, find an activity's MFWebView and call its
 * page bridge.
 */
package com.dropbox.mfsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.dropbox.mfsdk.base.IMFListener;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.onestore.OneStoreApiService;
import com.dropbox.mfsdk.onestore.OneStoreBillingManager;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.response.BaseResponse;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.server.SdkServer;
import com.dropbox.mfsdk.utils.ResourceUtils;
import com.dropbox.mfsdk.view.MFWebView;
import com.dropbox.mfsdk.view.PayCenterActivity;
import com.gaa.sdk.iap.PurchaseClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the game's part: the server stand-in, the settings and a listener that records what the
 * SDK tells the game (and what a server call answers) as "success type msg" / "failed type code msg".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected static final String APP_KEY = "test-app-key";
    /**
     * SDK callbacks may add to this list while the test thread polls it, hence a copy-on-write
     * list.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected SdkServer server;

    protected final IResponse reply = new IResponse() {
        // Results passed as objects are not recorded. Only string results and failures are, and
        // failures here carry no type, e.g. "failed 403 bad signature".
        @Override
        public void onSuccess(Object result) {

        }

        @Override
        public void onSuccess(String result) {
            events.add(result);
        }

        @Override
        public void onFailed(int code, String message) {
            events.add("failed " + code + " " + message);
        }
    };

    @Before
    public void startGame() throws Exception {
        server = new SdkServer(APP_KEY);
        // This field is static, so every SDK request in the test goes to this test's server.
        RemoteRequestUrl.BASE_URL = server.url();
        // With these addresses empty, the float menu's entries warn instead of opening a page
        // until a test sets one.
        RemoteRequestUrl.User_Center = RemoteRequestUrl.FB_Page = RemoteRequestUrl.Customer_Url = RemoteRequestUrl.Bind_Account = "";
        // This must equal the key the server was built with; OneStoreTest changes it to get a
        // refused request.
        MFContext.appKey = APP_KEY;
        MFContext.appid = "1001";
        MFContext.UID = "u1";
        MFSdk.mfContext.imfListener = new IMFListener() {
            @Override
            public void onSuccess(int type, String msg) {
                events.add("success " + type + " " + msg);
            }

            @Override
            public void onFailed(int type, int code, String msg) {
                events.add("failed " + type + " " + code + " " + msg);
            }
        };
        // An instance kept by an earlier test is shut down first.
        if (OneStoreBillingManager.getManager() != null) {
            OneStoreBillingManager.getManager().onDestroy();
        }
        PurchaseClient.owned.clear();
        BillingClient.owned.clear();
        MFWebView.mUMA = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: server replies come from another thread. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 5 seconds. Each pass runs queued main-thread work, then sleeps 5 ms so
        // that background threads can deliver.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    protected String createOrder(String productId) throws InterruptedException {
        OneStoreApiService.GetOneStoreOrder(productId, "token-1", "ext", reply);
        // The reply is removed from events so the list is empty again for the test's own checks.
        // Its data field is the new order id.
        waitUntil(() -> !events.isEmpty());
        return JSONObject.parseObject(events.remove(0), BaseResponse.class).data.toString();
    }

    protected static PayCenterActivity openPayCenter(String productId) {
        Intent intent = new Intent().putExtra("R", "https://pay.example/center").putExtra("P", productId)
                .putExtra("extInfo", "server-1").putExtra("price", "1.99");
        return Robolectric.buildActivity(PayCenterActivity.class, intent).setup().get();
    }

    /** The MFWebView that an activity puts under its mf_view_web layout. */
    protected static WebView webViewOf(Activity activity) {
        // Relies on the shared web layout: the web view is child 0 of the back control's parent.
        return (WebView) ((ViewGroup) activity.findViewById(ResourceUtils.getId(activity, "back")).getParent()).getChildAt(0);
    }

    /** Calls the page bridge "Morefun" as the page's script would. */
    protected static void callBridge(Activity activity, String name, String msg) throws Exception {
        Object bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("Morefun");
        Method method = bridge.getClass().getMethod(name, String.class);
        // Lets the call through even when the bridge's class itself is not public.
        method.setAccessible(true);
        method.invoke(bridge, msg);
    }
}
