/*
 * Sends the SDK's server calls. Each public method fills a map with its own fields and hands it to
 * post with a fixed request id from 11 to 15. post adds the player's UID and app id, then signs
 * the whole map with Crypto.MakeSignature2, so the signature covers those two fields as well. It
 * then queues a string POST on the shared CallServer. The reply reaches the caller's IResponse
 * through MFOnResponseListener.
 */
package com.dropbox.mfsdk.base;

import com.dropbox.mfsdk.net.CallServer;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.response.MFOnResponseListener;
import com.dropbox.mfsdk.utils.Crypto;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

import java.util.HashMap;
import java.util.Map;

public class ApiService {

    public static void OneStoreNotify(String originalJson, String signature, String payload, IResponse callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("original_json", originalJson);
        params.put("purchase_signature", signature);
        params.put("payload", payload);
        // 11 is the NoHttp "what" id, which is handed back with the reply.
        post(RemoteRequestUrl.oneStoreNotify(), 11, params, callback);
    }

    public static void GoogleNotify(String originalJson, String signature, String extInfo, IResponse callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("original_json", originalJson);
        params.put("purchase_signature", signature);
        params.put("extInfo", extInfo);
        post(RemoteRequestUrl.googleNotify(), 12, params, callback);
    }

    /**
     * purchaseTime and failCode are stored as numbers; in the signed text they appear through
     * their decimal toString.
     */
    public static void Log(String originalJson, String orderId, String price, String payload, long purchaseTime,
                           int failCode, String reason, IResponse callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("original_json", originalJson);
        params.put("order_id", orderId);
        params.put("price", price);
        params.put("payload", payload);
        params.put("purchase_time", purchaseTime);
        params.put("fail_code", failCode);
        params.put("reason", reason);
        post(RemoteRequestUrl.log(), 13, params, callback);
    }

    public static void SendCode(String email, IResponse callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        post(RemoteRequestUrl.sendCode(), 14, params, callback);
    }

    public static void ResetPassword(String email, String code, String password, IResponse callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        params.put("password", password);
        post(RemoteRequestUrl.resetPassword(), 15, params, callback);
    }

    /**
     * Adds the player and app, signs the map as OneStoreApiService does, and posts it.
     */
    private static void post(String url, int what, Map<String, Object> params, IResponse callback) {
        // These two must be in the map before signing, because the signature covers every entry
        // present. The signature is added last, so it is not part of its own input.
        params.put("uuid", MFContext.UID);
        params.put("app_id", MFContext.appid);
        params.put("signature", Crypto.MakeSignature2(params));
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        // Every entry, signature included, goes out as a form parameter.
        request.add(params);
        CallServer.getInstance().add(what, request, new MFOnResponseListener(callback));
    }
}
