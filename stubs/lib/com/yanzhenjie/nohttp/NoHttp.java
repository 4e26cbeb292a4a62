/*
 * Stand-in for the NoHttp library, which no registry here serves: only the members this SDK calls,
 * doing real HTTP with HttpURLConnection.
 */
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public class NoHttp {

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<>(url, method);
    }

    /**
     * One worker thread runs requests in turn; NoHttp's default queue runs several at once.
     */
    public static RequestQueue newRequestQueue() {
        return new RequestQueue();
    }
}
