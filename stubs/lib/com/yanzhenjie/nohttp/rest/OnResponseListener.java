/* Stand-in for NoHttp's response listener (see NoHttp.java). */
package com.yanzhenjie.nohttp.rest;

/**
 * NoHttp's listener also has onStart and onFinish.
 */
public interface OnResponseListener<T> {
    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);
}
