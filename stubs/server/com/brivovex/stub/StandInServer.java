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
        Object parsed;
        try {
            parsed = new JsonReader(nz(p.get("order_data"))).readDocument();
        } catch (IllegalArgumentException e) {
            parsed = null;
        }
        Object fee = parsed instanceof Map ? ((Map<?, ?>) parsed).get("total_fee") : null;
        if (fee == null || fee instanceof Map || fee instanceof List) {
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

    /** A flat JSON object from key/value pairs (String, Number or Boolean values). */
    private static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (i > 0) {
                sb.append(',');
            }
            quote(sb, String.valueOf(kv[i]));
            sb.append(':');
            Object v = kv[i + 1];
            if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                quote(sb, String.valueOf(v));
            }
        }
        return sb.append('}').toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** A minimal JSON reader: objects become Maps, arrays Lists, numbers their text. */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object readDocument() {
            Object v = value();
            skipSpace();
            if (i != s.length()) {
                throw fail();
            }
            return v;
        }

        private Object value() {
            skipSpace();
            if (i >= s.length()) {
                throw fail();
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                skipSpace();
                if (peek() == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skipSpace();
                    String k = string();
                    skipSpace();
                    expect(':');
                    m.put(k, value());
                    skipSpace();
                    char d = next();
                    if (d == '}') {
                        return m;
                    }
                    if (d != ',') {
                        throw fail();
                    }
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<Object>();
                skipSpace();
                if (peek() == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    skipSpace();
                    char d = next();
                    if (d == ']') {
                        return l;
                    }
                    if (d != ',') {
                        throw fail();
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (start == i) {
                throw fail();
            }
            String num = s.substring(start, i);
            try {
                Double.parseDouble(num);
            } catch (NumberFormatException e) {
                throw fail();
            }
            return new JsonNumber(num);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw fail();
                        }
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw fail();
                        }
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char peek() {
            return i < s.length() ? s.charAt(i) : '\0';
        }

        private char next() {
            if (i >= s.length()) {
                throw fail();
            }
            return s.charAt(i++);
        }

        private void expect(char c) {
            if (next() != c) {
                throw fail();
            }
        }

        private IllegalArgumentException fail() {
            return new IllegalArgumentException("bad JSON at " + i);
        }
    }

    /** A JSON number, kept as written. */
    private static final class JsonNumber extends Number {
        private static final long serialVersionUID = 1L;
        private final String text;

        JsonNumber(String text) {
            this.text = text;
        }

        @Override
        public int intValue() {
            return (int) doubleValue();
        }

        @Override
        public long longValue() {
            return (long) doubleValue();
        }

        @Override
        public float floatValue() {
            return (float) doubleValue();
        }

        @Override
        public double doubleValue() {
            return Double.parseDouble(text);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
