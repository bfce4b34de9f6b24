// Stand-in for the SDK's server (accounts, real-name, online time, pay list, orders, update, notice):
// in memory, on 127.0.0.1, for the tests and the example. It is not the real server.
package com.ixtalor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XTServerStub {
    public int visitorLimitMinutes = 60;
    public int minorLimitMinutes = 90;

    private static class Account {
        String uid, password, idCard = "", realName = "", playToken;
        long onlineStart = -1;
        final List<Map<String, String>> roles = new ArrayList<>();
        final List<String> reports = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Double> orders = new HashMap<>();
    private final List<String> paid = new ArrayList<>();
    private final Map<String, Boolean> payList = new LinkedHashMap<>();
    private String notice, latestVersion, latestUrl, lastOrder;
    private long clockOffset;
    private int orderSeq;
    private HttpServer server;

    public static XTServerStub start() {
        XTServerStub stub = new XTServerStub();
        stub.setPayList("alipay:true", "wxpay:true");
        try {
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        stub.server.createContext("/", stub::serve);
        stub.server.start();
        return stub;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Entries "pay_code:true|false", in the server's order. */
    public synchronized void setPayList(String... entries) {
        payList.clear();
        for (String entry : entries) {
            String[] parts = entry.split(":");
            payList.put(parts[0], Boolean.parseBoolean(parts[1]));
        }
    }

    public synchronized void setNotice(String notice) {
        this.notice = notice;
    }

    public synchronized void setLatestVersion(String version, String url) {
        latestVersion = version;
        latestUrl = url;
    }

    public synchronized void advanceClock(int minutes) {
        clockOffset += minutes * 60000L;
    }

    /** Orders stay unpaid until this is called. */
    public synchronized void markPaid(String orderNumber) {
        paid.add(orderNumber);
    }

    public synchronized String lastOrderNumber() {
        return lastOrder;
    }

    public synchronized double orderPrice(String orderNumber) {
        return orders.get(orderNumber);
    }

    public synchronized List<String> reports(String account) {
        return new ArrayList<>(accounts.get(account).reports);
    }

    public synchronized List<Map<String, String>> roles(String account) {
        return new ArrayList<>(accounts.get(account).roles);
    }

    /** Creates or replaces an account and signs it in; returns its token. */
    public synchronized String createAccount(String account, String password, String idCard, String realName) {
        Account a = newAccount(account, password);
        a.idCard = idCard;
        a.realName = realName;
        return issueToken(a);
    }

    public synchronized String playToken(String account) {
        return accounts.get(account).playToken;
    }

    public synchronized boolean hasToken(String token) {
        return tokens.containsKey(token);
    }

    private Account newAccount(String name, String password) {
        Account a = new Account();
        a.uid = String.valueOf(10001 + accounts.size());
        a.password = password;
        a.playToken = "pt" + UUID.randomUUID();
        accounts.put(name, a);
        return a;
    }

    private String issueToken(Account a) {
        String token = "tk" + UUID.randomUUID();
        tokens.put(token, a);
        return token;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private boolean isMinor(String idCard) {
        String birthday = idCard.length() == 18 ? idCard.substring(6, 14) : "19" + idCard.substring(6, 12);
        LocalDate today = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate();
        return Period.between(LocalDate.parse(birthday, DateTimeFormatter.BASIC_ISO_DATE), today).getYears() < 18;
    }

    /** 0 ok, 1 limited (minor), 2 time over (visitor), 3 fatigue (minor past the limit). */
    private int onlineState(Account a) {
        long minutes = a.onlineStart < 0 ? 0 : (now() - a.onlineStart) / 60000;
        if (a.idCard.isEmpty()) {
            return minutes >= visitorLimitMinutes ? 2 : 0;
        }
        return isMinor(a.idCard) ? (minutes >= minorLimitMinutes ? 3 : 1) : 0;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JSONObject answer;
        try {
            synchronized (this) {
                answer = handle(exchange.getRequestURI().getPath(), p);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject reply(int code, String msg, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).putOpt("data", data);
    }

    /** One answer a request; null for an unknown path. */
    private JSONObject handle(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/sdk/user/login")) {
            String name = p.getOrDefault("account", ""), password = p.getOrDefault("password", "");
            if (name.isEmpty() || password.isEmpty()) {
                return reply(0, "请输入账号和密码", null);
            }
            Account a = accounts.containsKey(name) ? accounts.get(name) : newAccount(name, password);
            if (!a.password.equals(password)) {
                return reply(0, "密码错误", null);
            }
            boolean timeOut = a.onlineStart >= 0 && onlineState(a) >= 2;
            JSONObject configuration = new JSONObject().put("visitors", a.idCard.isEmpty() ? 1 : 0)
                    .put("visitor_time_out", timeOut ? 1 : 0).put("id_card", a.idCard)
                    .put("real_name", a.realName).put("id_card_status", 1);
            return reply(1, "成功", new JSONObject().put("uid", a.uid).put("token", issueToken(a))
                    .put("id_card", a.idCard).put("real_name", a.realName).put("user_play_token", a.playToken)
                    .put("sdk_configuration", configuration));
        } else if (path.equals("/sdk/notice")) {
            return notice == null ? reply(0, "暂无公告", null) : reply(1, "成功", new JSONObject().put("content", notice));
        } else if (path.equals("/sdk/update")) {
            return latestVersion == null || latestVersion.equals(p.get("version")) ? reply(0, "已是最新版本", null)
                    : reply(1, "成功", new JSONObject().put("version", latestVersion).put("url", latestUrl));
        }
        Account a = tokens.get(p.getOrDefault("token", ""));
        if (a == null) {
            return path.startsWith("/sdk/") ? reply(0, "token无效", null) : null;
        }
        switch (path) {
            case "/sdk/user/logout":
                tokens.remove(p.get("token"));
                return reply(1, "成功", null);
            case "/sdk/user/role":
                p.remove("token");
                a.roles.add(p);
                return reply(1, "成功", null);
            case "/sdk/report":
                a.reports.add(p.get("type"));
                return reply(1, "成功", null);
            case "/sdk/user/realname": {
                String name = p.getOrDefault("real_name", ""), idCard = p.getOrDefault("id_card", "");
                if (name.isEmpty() || (idCard.length() != 15 && idCard.length() != 18)) {
                    return reply(0, "身份证号码有误", null);
                }
                a.realName = name;
                a.idCard = idCard;
                return reply(1, "成功", new JSONObject().put("uid", a.uid));
            }
            case "/sdk/user/online":
                if (a.onlineStart < 0) {
                    a.onlineStart = now();
                }
                return reply(1, "成功", new JSONObject().put("state", onlineState(a)));
            case "/sdk/pay/list": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Boolean> entry : payList.entrySet()) {
                    list.put(new JSONObject().put("pay_code", entry.getKey()).put("pay_status", entry.getValue()));
                }
                return reply(1, "成功", new JSONObject().put("pay_list", list));
            }
            case "/sdk/pay/create": {
                String payCode = p.getOrDefault("pay_code", "");
                if (!a.playToken.equals(p.get("user_play_token")) || payCode.isEmpty()) {
                    return reply(0, "下单失败", null);
                }
                lastOrder = "XT" + now() + (++orderSeq);
                orders.put(lastOrder, Double.parseDouble(p.get("product_price")));
                JSONArray urls = new JSONArray().put(new JSONObject()
                        .put("result", address() + "/pay/" + lastOrder + "?pay_code=" + payCode));
                return reply(1, "成功", new JSONObject().put("order_number", lastOrder).put("pay_url", urls));
            }
            case "/sdk/pay/query":
                return !orders.containsKey(p.get("ordernumber")) ? reply(0, "订单不存在", null)
                        : reply(1, "成功", new JSONObject().put("status", paid.contains(p.get("ordernumber")) ? 1 : 0));
            default:
                return null;
        }
    }
}
