/*
 * Stand-in for the game's HTTP server, for tests and the launcher.
 * Local stand-in only: listens on 127.0.0.1 (a random free port) with the
 * JDK's com.sun.net.httpserver, answers each path from its input with JSON,
 * and keeps its state in memory.
 */
package com.brivovex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final int port;
    private OkHttpClient client;

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> users = new HashMap<String, Account>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, Boolean> orders = new HashMap<String, Boolean>();
    private final List<String> requests = new ArrayList<String>();
    private long nextUid = 10001;
    private int orderCounter = 0;

    private static final class Account {
        final String uid;
        String password;
        boolean bound;

        Account(String uid, String password) {
            this.uid = uid;
            this.password = password;
        }
    }

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        port = server.getAddress().getPort();
        baseUrl = "http://127.0.0.1:" + port;
    }

    /** Starts a server on a random free port of 127.0.0.1. */
    public static StandInServer start() {
        try {
            StandInServer s = new StandInServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stand-in server", e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return baseUrl;
    }

    /** A client that sends every request to this server, keeping path and query. */
    public synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();
                            HttpUrl url = original.url().newBuilder()
                                    .scheme("http")
                                    .host("127.0.0.1")
                                    .port(port)
                                    .build();
                            return chain.proceed(original.newBuilder().url(url).build());
                        }
                    })
                    .build();
        }
        return client;
    }

    /** Marks a known order as paid. */
    public void markPaid(String orderNo) {
        synchronized (lock) {
            if (!orders.containsKey(orderNo)) {
                throw new IllegalArgumentException("unknown order: " + orderNo);
            }
            orders.put(orderNo, Boolean.TRUE);
        }
    }

    /** The last SMS code kept for tel, or null. */
    public String smsCode(String tel) {
        synchronized (lock) {
            return smsCodes.get(tel);
        }
    }

    /** Each request's path and query, in order. */
    public List<String> requests() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<String>(requests));
        }
    }

    // ---- request handling ----

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String json;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            String target = rawQuery == null ? path : path + "?" + rawQuery;
            System.out.println("[server] " + exchange.getRequestMethod() + " " + target);
            synchronized (lock) {
                requests.add(target);
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(rawQuery, params);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
            }
            json = answer(path, params);
            if (json == null) {
                status = 404;
                json = obj("ret", 0, "msg", "not found");
            }
        } catch (RuntimeException e) {
            status = 500;
            json = obj("ret", 0, "msg", "server error: " + e);
        }
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** The JSON answer for a path, or null when the path is unknown. */
    private String answer(String path, Map<String, String> p) {
        synchronized (lock) {
            if (path.equals("/oauth/game-client-url")) {
                String appId = p.get("jh_app_id");
                if (isEmpty(appId) || isEmpty(p.get("sign"))) {
                    return obj("ret", 0, "msg", "参数错误");
                }
                return obj("ret", 1, "content",
                        baseUrl + "/game/index.html?jh_app_id=" + enc(appId));
            }
            if (path.equals("/user/register")) {
                String name = p.get("user_name");
                if (isEmpty(name) || users.containsKey(name)) {
                    return obj("ret", 0, "msg", "用户名已存在");
                }
                String uid = String.valueOf(nextUid++);
                users.put(name, new Account(uid, nz(p.get("password"))));
                return obj("ret", 1, "uid", uid, "msg", "注册成功");
            }
            if (path.equals("/user/login")) {
                String name = p.get("user_name");
                Account a = name == null ? null : users.get(name);
                if (a == null || !a.password.equals(nz(p.get("password")))) {
                    return obj("ret", 0, "msg", "用户名或密码错误");
                }
                return obj("ret", 1, "uid", a.uid, "user_name", name, "session_id", token());
            }
            if (path.equals("/user/checkBindTel")) {
                Account a = account(p);
                if (a == null) {
                    return obj("ret", 0, "msg", "用户不存在");
                }
                return obj("ret", 1, "bound", a.bound);
            }
            if (path.equals("/user/sendSmsCode")) {
                String tel = nz(p.get("tel_num"));
                if (!tel.matches("[0-9]{11}")) {
                    return obj("ret", 0, "msg", "手机号格式错误");
                }
                smsCodes.put(tel, String.format("%06d", random.nextInt(1000000)));
                return obj("ret", 1, "msg", "发送成功");
            }
            if (path.equals("/user/bindTel")) {
                Account a = account(p);
                if (a == null) {
                    return obj("ret", 0, "msg", "用户不存在");
                }
                String kept = smsCodes.get(nz(p.get("tel_num")));
                if (kept == null || !kept.equals(p.get("code"))) {
                    return obj("ret", 0, "msg", "验证码错误");
                }
                a.bound = true;
                return obj("ret", 1, "msg", "绑定成功");
            }
            if (path.equals("/user/userChangePwd")) {
                Account a = account(p);
                if (a == null || !a.password.equals(nz(p.get("password")))) {
                    return obj("ret", 0, "msg", "原密码错误");
                }
                a.password = nz(p.get("new_password"));
                return obj("ret", 1, "msg", "修改成功");
            }
            if (path.equals("/api/createOrder") || path.startsWith("/api/createOrder/")) {
                return createOrder(path, p);
            }
            if (path.equals("/api/checkOrder")) {
                Boolean paid = orders.get(nz(p.get("order_sn")));
                if (paid == null) {
                    return obj("ret", 0, "content", "0", "msg", "订单不存在");
                }
                return obj("ret", 1, "content", paid.booleanValue() ? "1" : "0");
            }
            return null;
        }
    }

    private String createOrder(String path, Map<String, String> p) {
        Object fee;
        try {
            fee = new JSONObject(nz(p.get("order_data"))).opt("total_fee");
        } catch (JSONException e) {
            fee = null;
        }
        if (fee == null || fee instanceof JSONObject || fee instanceof JSONArray) {
            return obj("ret", 0, "msg", "订单参数错误");
        }
        String totalFee = fee instanceof String ? dec((String) fee) : String.valueOf(fee);
        if (isEmpty(totalFee)) {
            return obj("ret", 0, "msg", "订单参数错误");
        }
        String type = p.get("type");
        if (isEmpty(type) && path.startsWith("/api/createOrder/")) {
            type = dec(path.substring("/api/createOrder/".length()));
        }
        orderCounter = orderCounter % 9999 + 1;
        String no = "JH" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%04d", orderCounter);
        orders.put(no, Boolean.FALSE);
        return obj("ret", 1, "jh_trade_no", no, "url", baseUrl + "/pay/gateway",
                "post_params", "jh_trade_no=" + enc(no) + "&total_fee=" + enc(totalFee)
                        + "&type=" + enc(nz(type)));
    }

    private Account account(Map<String, String> p) {
        String name = p.get("user_name");
        return name == null ? null : users.get(name);
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    // ---- helpers ----

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** URL-decodes s, or gives it back unchanged when it is not valid encoding. */
    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (isEmpty(text)) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(dec(k), dec(v));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A JSON object from key/value pairs. */
    private static String obj(Object... kv) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                json.put(String.valueOf(kv[i]), kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
