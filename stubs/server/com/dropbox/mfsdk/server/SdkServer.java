/*
 * Stand-in for the SDK's server, used by the tests and the example: a plain HTTP server on
 * 127.0.0.1 and a free port (JDK com.sun.net.httpserver). It refuses a request whose signature does
 * not match its app key, creates orders, credits a notified purchase once, records logs, and mails
 * (prints) and checks password-reset codes. Every reply is computed from the request.
 */
package com.dropbox.mfsdk.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServer {

    public static final int OK = 10000;
    public static final int LOGGED = 10770;

    /** order id -> product id */
    public final Map<String, String> orders = new ConcurrentHashMap<>();
    /** credited OneStore order ids and Play purchase tokens */
    public final Set<String> credited = ConcurrentHashMap.newKeySet();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final String appKey;
    private final HttpServer server;

    public SdkServer(String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The code last mailed to this address. */
    public String codeFor(String email) {
        return codes.get(email);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String reply;
        int status = 200;
        if (!signed(params)) {
            status = 403;
            reply = "bad signature";
        } else {
            reply = answer(exchange.getRequestURI().getPath(), params);
            if (reply == null) {
                status = 404;
                reply = "no such call";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> p) {
        switch (path) {
            case "/order/create": {
                String orderId = "MF" + System.currentTimeMillis() + "-" + sequence.incrementAndGet();
                orders.put(orderId, p.get("product_id"));
                return reply(OK, "order created", orderId);
            }
            case "/onestore/notify": {
                String orderId = p.get("payload");
                String productId = orders.get(orderId);
                if (productId == null) {
                    return "unknown order";
                }
                if (!productId.equals(JSONObject.parseObject(p.get("original_json")).getString("productId"))) {
                    return "product mismatch";
                }
                return credited.add(orderId) ? "ok" : "already credited";
            }
            case "/google/notify":
                return credited.add(JSONObject.parseObject(p.get("original_json")).getString("purchaseToken")) ? "ok" : "already credited";
            case "/log":
                if (p.get("original_json") == null) {
                    return reply(10400, "nothing to log", null);
                }
                logs.add(p.get("reason") + " " + p.get("original_json"));
                return reply(LOGGED, "logged", null);
            case "/password/code": {
                String email = p.get("email");
                if (email == null || !email.contains("@")) {
                    return reply(10401, "invalid e-mail", null);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code);
                System.out.println("[server] mail to " + email + ": your code is " + code);
                return reply(OK, "A code was sent to " + email, null);
            }
            case "/password/reset": {
                String email = p.get("email");
                if (!codes.containsKey(email) || !codes.get(email).equals(p.get("code"))) {
                    return reply(10402, "wrong code", null);
                }
                codes.remove(email);
                passwords.put(email, p.get("password"));
                return reply(OK, "Password reset", null);
            }
            default:
                return null;
        }
    }

    private static String reply(int messageCode, String message, String data) {
        JSONObject json = new JSONObject();
        json.put("messageCode", messageCode);
        json.put("message", message);
        json.put("data", data);
        return json.toJSONString();
    }

    private boolean signed(Map<String, String> params) {
        String signature = params.remove("signature");
        StringBuilder text = new StringBuilder();
        params.forEach((key, value) -> text.append(text.length() > 0 ? "&" : "").append(key).append('=').append(value));
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text + appKey).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)).equals(signature);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
