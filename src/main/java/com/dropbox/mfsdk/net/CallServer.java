/*
 * Shared NoHttp request queue that every server call goes through. ApiService adds each signed
 * POST here, and NoHttp calls the listener with the same "what" id when the reply arrives.
 */
package com.dropbox.mfsdk.net;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

/**
 * One request queue for every server call.
 */
public class CallServer {

    private static CallServer instance;
    /**
     * Created once with the singleton, so all requests share one queue.
     */
    private final RequestQueue queue = NoHttp.newRequestQueue();

    public static synchronized CallServer getInstance() {
        if (instance == null) {
            instance = new CallServer();
        }
        return instance;
    }

    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        queue.add(what, request, listener);
    }
}
