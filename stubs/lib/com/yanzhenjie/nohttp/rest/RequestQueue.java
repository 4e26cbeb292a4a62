/*
 * Stand-in for NoHttp's request queue (see NoHttp.java): one worker thread runs the requests in
 * order and posts each result to the main looper. A status outside 2xx is a failure.
 */
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    /**
     * A single daemon thread: results come in the order added, and the thread never keeps the JVM
     * alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "NoHttp");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressWarnings("unchecked")
    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        worker.execute(() -> {
            Response<String> response = execute(request);
            mainHandler.post(() -> {
                if (response.getException() == null) {
                    listener.onSucceed(what, (Response<T>) response);
                } else {
                    listener.onFailed(what, (Response<T>) response);
                }
            });
        });
    }

    private static Response<String> execute(Request<?> request) {
        int code = -1;
        try {
            String params = request.encodedParams();
            boolean post = request.method == RequestMethod.POST;
            // GET carries the form in the query string, POST in the body.
            String url = post || params.isEmpty() ? request.url : request.url + "?" + params;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(request.method.name());
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.getBytes(StandardCharsets.UTF_8));
                }
            }
            code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            return ok ? new Response<>(code, body, null) : new Response<>(code, body, new IOException(body));
        } catch (IOException e) {
            // An IOException before a status arrives leaves code at -1 and the body null.
            return new Response<>(code, null, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
