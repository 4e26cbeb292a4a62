/*
 * Server-call callback; MFOnResponseListener uses only onSuccess(String) and onFailed.
 */
package com.dropbox.mfsdk.response;

public interface IResponse {
    void onSuccess(Object result);

    void onSuccess(String result);

    void onFailed(int code, String message);
}
