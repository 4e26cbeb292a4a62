/* Stand-in for NoHttp's request (see NoHttp.java): a URL, a method and form parameters. */
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request<T> {

    final String url;
    final RequestMethod method;
    private final Map<String, String> params = new LinkedHashMap<>();

    public Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public Request<T> add(Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // String.valueOf sends null as the text null; a repeated key keeps its first place and
            // its last value.
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return this;
    }

    String encodedParams() throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }
}
