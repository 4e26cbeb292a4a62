/*
 * Adapts NoHttp's listener to IResponse, so each ApiService caller receives either the raw body
 * string or a code and message.
 */
package com.dropbox.mfsdk.response;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

/**
 * Hands a NoHttp reply on to an IResponse: the body to onSuccess(String), a failure to onFailed.
 */
public class MFOnResponseListener implements OnResponseListener<String> {

    private final IResponse callback;

    public MFOnResponseListener(IResponse callback) {
        this.callback = callback;
    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        callback.onSuccess(response.get());
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        // The failure code is the HTTP response code, and the message comes from the exception
        // NoHttp recorded.
        callback.onFailed(response.responseCode(), response.getException().getMessage());
    }
}
