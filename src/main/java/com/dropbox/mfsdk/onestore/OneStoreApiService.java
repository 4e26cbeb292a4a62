/*
 * Builds a signed POST request that asks the server to create a OneStore order, and queues it on
 * the shared CallServer with the caller's IResponse wrapped in an MFOnResponseListener.
 */
package com.dropbox.mfsdk.onestore;

import com.dropbox.mfsdk.base.MFContext;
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

public class OneStoreApiService {

    /**
     * Fills the order fields from the arguments and from MFContext globals (user id, pay channel,
     * app id, device id), so those globals must be set before this is called.
     */
    public static void GetOneStoreOrder(String productId, String token, String extInfo, IResponse callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", MFContext.UID);
        params.put("product_id", productId);
        params.put("device_type", MFContext.PAY_CHANNEL);
        params.put("app_id", MFContext.appid);
        params.put("token", token);
        params.put("extInfo", extInfo);
        params.put("tag", "OneStore");
        params.put("dv_id", MFContext.androidId);
        // The signature is computed over the map as filled so far, so it covers the eight fields
        // above; a field added after this line would not be signed.
        params.put("signature", Crypto.MakeSignature2(params));
        Request<String> request = NoHttp.createStringRequest(RemoteRequestUrl.createOrder(), RequestMethod.POST);
        request.add(params);

        CallServer.getInstance().add(10, request, new MFOnResponseListener(callback));
    }
}
