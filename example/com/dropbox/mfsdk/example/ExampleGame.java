/*
 * Drives the SDK end to end under Robolectric, in the order a game would. A local SdkServer
 * answers requests, and its URL becomes RemoteRequestUrl.BASE_URL. The MFContext settings and a
 * listener are set before anything else runs. The test then opens a float ball and the pay center,
 * asks the server for a OneStore order, and passes that order to the pay page's "Morefun"
 * JavaScript bridge. Finally it creates the OneStorePay activity that the bridge starts. The
 * two-slot answer array is shared between the async callbacks and waitFor.
 */
package com.dropbox.mfsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.IMFListener;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.floatwindow.FloatView;
import com.dropbox.mfsdk.onestore.OneStoreApiService;
import com.dropbox.mfsdk.onestore.OneStorePay;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.response.BaseResponse;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.server.SdkServer;
import com.dropbox.mfsdk.view.PayCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Plays the game's part under Robolectric, the host here: the server stand-in, the settings and the
 * listener, the float ball, the pay center for a product, and the page's OneStore bridge called
 * with an order from the server. Run: mvn test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Slot 0 gets the server order or "none: ..."; slot 1 gets the game listener's formatted
     * outcome. Both stay null until a callback writes them, and that null is what waitFor polls.
     */
    private final String[] answer = new String[2];

    @Test
    public void play() throws Exception {
        SdkServer server = new SdkServer("example-app-key");
        // RemoteRequestUrl builds each endpoint from BASE_URL when it is called, so this must be
        // set before the first request.
        RemoteRequestUrl.BASE_URL = server.url();
        // Matches the key given to SdkServer. Crypto.MakeSignature2 appends MFContext.appKey to
        // the text of every request it signs.
        MFContext.appKey = "example-app-key";
        MFContext.appid = "1001";
        MFContext.UID = "player-1";
        MFSdk.mfContext.imfListener = new IMFListener() {
            @Override
            public void onSuccess(int type, String msg) {
                answer[1] = "onSuccess(" + type + ", " + msg + ")";
            }

            @Override
            public void onFailed(int type, int code, String msg) {
                answer[1] = "onFailed(" + type + ", " + code + ", " + msg + ")";
            }
        };

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        new FloatView(game).show();
        Intent pay = new Intent(game, PayCenterActivity.class).putExtra("R", server.url() + "/pay")
                .putExtra("P", "gem_100").putExtra("extInfo", "server-1").putExtra("price", "0.99");
        PayCenterActivity payCenter = Robolectric.buildActivity(PayCenterActivity.class, pay).setup().get();

        OneStoreApiService.GetOneStoreOrder("gem_100", "login-token", "server-1", new IResponse() {
            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onSuccess(String result) {
                answer[0] = JSONObject.parseObject(result, BaseResponse.class).data.toString();
            }

            @Override
            public void onFailed(int code, String message) {
                answer[0] = "none: " + message;
            }
        });
        // Callbacks run on the main looper, so nothing is written to answer until waitFor idles
        // it.
        waitFor(0);
        System.out.println("server order: " + answer[0]);

        // The pay center's content root is taken as a ViewGroup whose first child is the WebView
        // that carries the "Morefun" bridge.
        ViewGroup page = (ViewGroup) ((ViewGroup) payCenter.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf((WebView) page.getChildAt(0)).getJavascriptInterface("Morefun");
        // Reached by reflection because the bridge comes back as a plain Object. setAccessible
        // lets invoke work even when the bridge's class itself is not public.
        Method onCallOneStore = bridge.getClass().getMethod("onCallOneStore", String.class);
        onCallOneStore.setAccessible(true);
        onCallOneStore.invoke(bridge, answer[0]);
        // Robolectric records the intent the bridge started instead of launching it, so the test
        // takes that intent and creates OneStorePay itself.
        Robolectric.buildActivity(OneStorePay.class, shadowOf(payCenter).getNextStartedActivity()).create();
        waitFor(1);
        System.out.println("game listener: " + answer[1]);
        server.stop();
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 5 ms each round. It gives up
     * after roughly 5 seconds and leaves the slot null.
     */
    private void waitFor(int index) throws InterruptedException {
        for (int i = 0; i < 1000 && answer[index] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
