/*
 * STAND-IN for the trade gateway, not the real one. It decodes the parameters that the app's
 * TradeRequests encodes (Blowfish, ECB, the key the app names, Base64), keeps the accounts,
 * cash, positions and orders of its data file in memory, and computes each answer from the
 * request and that state, in the JSON that the app's TradingClient reads:
 * {"rows": [[column, ...], ...]} or {"error_code": ..., "error_message": ...}.
 */
package com.valletro.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Gateway implements StandIn.Service {

    static final String HOST = "mobile.broker.example";
    static final String ROOT = "/AyersWebServer/";
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    /** An account of the data file, with what the requests change. */
    static final class Account {
        final String id;
        String password;
        final JSONObject data;
        final Map<String, double[]> cash = new LinkedHashMap<String, double[]>(); // ccy -> total, available, withdrawn
        final Map<String, double[]> positions = new LinkedHashMap<String, double[]>(); // symbol -> qty, cost
        String session;
        boolean verified;
        /** The pending challenges (nonce, challenge) of the session login (516) and the second login (523). */
        String[] challenge, secondChallenge;

        Account(JSONObject data) throws Exception {
            this.id = data.getString("id");
            this.password = data.getString("password");
            this.data = data;
            JSONObject cashData = data.getJSONObject("cash");
            for (String ccy : keys(cashData)) {
                double amount = cashData.getDouble(ccy);
                cash.put(ccy, new double[] {amount, amount, 0});
            }
            JSONObject held = data.getJSONObject("positions");
            for (String symbol : keys(held)) {
                JSONArray p = held.getJSONArray(symbol);
                positions.put(symbol, new double[] {p.getDouble(0), p.getDouble(1)});
            }
        }
    }

    /** An order as the gateway keeps it. */
    static final class Order {
        String no, account, symbol, name, exchange, type, status, reason = "-1", created;
        char side;
        double price, filledPrice;
        long quantity, filled, lot;
        final List<String[]> trades = new ArrayList<String[]>();
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, JSONObject> instruments = new LinkedHashMap<String, JSONObject>();
    final List<Order> orders = new ArrayList<Order>();
    private final JSONArray spreads;
    /** The news links of the data file ({"title", "url"}), which the quote service's configuration lists. */
    final JSONArray news;
    private final String appVersion;
    private final AtomicInteger sequence = new AtomicInteger(1000);
    private static final SecureRandom RANDOM = new SecureRandom();

    Gateway(String data) throws Exception {
        JSONObject json = new JSONObject(data);
        JSONArray list = json.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            Account account = new Account(list.getJSONObject(i));
            accounts.put(account.id, account);
        }
        list = json.getJSONArray("instruments");
        for (int i = 0; i < list.length(); i++) {
            instruments.put(list.getJSONObject(i).getString("symbol"), list.getJSONObject(i));
        }
        spreads = json.getJSONArray("spreads");
        news = json.getJSONArray("news");
        appVersion = json.getString("app_version");
    }

    @Override
    public synchronized String answer(StandIn.Call call) throws Exception {
        if (!call.host.equals(HOST) || !call.path.startsWith(ROOT)) {
            return null;
        }
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> field : call.fields.entrySet()) {
            p.put(field.getKey(), decode(field.getValue()));
        }
        if ("".equals(p.get("session_id"))) {
            p.remove("session_id"); // sent empty before any login
        }
        String name = call.path.substring(ROOT.length());
        if (name.equals("getSpreadTable")) {
            return rows(spreads);
        }
        Account account = accounts.get(p.getOrDefault("client_acc_code", ""));
        if (account == null && p.getOrDefault("client_acc_code", "").isEmpty() && p.containsKey("session_id")) {
            account = bySession(p.get("session_id")); // orders and heartbeats name the session only
        }
        if (name.equals("mobileVersion.htm")) {
            return new JSONObject().put("android_app_version", appVersion)
                    .put("playstore_url", "market://details?id=com.valletro.taishing").toString();
        }
        if (name.equals("loginAuthen") && account != null && p.containsKey("encoded_password")) {
            // the session's login again, with the password bound to the challenge of 516: keeps the session
            boolean valid = account.session != null
                    && answersChallenge(account.challenge, account.password, p.get("encoded_password"));
            account.challenge = null;
            return valid ? rows(new JSONArray().put(loginRow(account))) : error("LOGIN_FAILED", "Invalid user ID or password.");
        }
        if (name.equals("loginAuthen")) {
            if (account == null || !account.password.equals(p.get("password"))) {
                return error("LOGIN_FAILED", "Invalid user ID or password.");
            }
            account.session = nonce().toUpperCase();
            account.verified = "N".equals(account.data.getString("auth"));
            return rows(new JSONArray().put(loginRow(account)));
        }
        if (account == null) {
            return error("INVALID_ACCOUNT", "Unknown account.");
        }
        if (name.equals("changePassword")) {
            // the account named, checked by its old password, whichever session (if any) is sent
            return changePassword(account, p.get("old_pwd"), p.get("new_pwd"));
        }
        if (p.containsKey("session_id") && !p.get("session_id").equals(account.session)) {
            return error("SESSION", "Another user login this account!");
        }
        if (name.equals("secLoginAuthen") && p.containsKey("encoded_password")) {
            // the second login with the session id (the client id of 515) bound to the challenge of 523
            boolean valid = answersChallenge(account.secondChallenge, account.session, p.get("encoded_password"));
            account.secondChallenge = null;
            return valid ? rows(new JSONArray().put(loginRow(account))) : error("LOGIN_FAILED", "Invalid session.");
        }
        if (name.equals("secLoginAuthen")) {
            return secondLogin(account, p.getOrDefault("token", ""));
        }
        if (p.containsKey("session_id") && !account.verified) {
            return error("NOT_VERIFIED", "The login's second factor is still needed.");
        }
        switch (name) {
            case "sessionCheck":
                return rows(new JSONArray().put(new JSONArray().put(account.session)));
            case "getSessionStatus":
                account.challenge = new String[] {nonce(), nonce()};
                return rows(new JSONArray().put(new JSONArray(java.util.Arrays.asList(account.challenge))));
            case "getSecSessionStatus":
                account.secondChallenge = new String[] {nonce(), nonce()};
                return rows(new JSONArray().put(new JSONArray(java.util.Arrays.asList(account.secondChallenge))));
            case "heartbeat":
                return account.session != null && account.session.equals(p.get("session_id")) ? success()
                        : error("SESSION", "No session.");
            case "getBCAN":
                return account.data.has("bcan")
                        ? rows(new JSONArray().put(new JSONArray().put(account.id).put(account.data.getString("bcan"))))
                        : error("BCAN_NOT_FOUND", "The account has no BCAN.");
            case "PlaceOrder":
                return placeOrder(account, p);
            case "getTodayOrder": {
                JSONArray rows = new JSONArray();
                for (Order order : orders) {
                    if (order.account.equals(account.id)) {
                        rows.put(orderRow(order));
                    }
                }
                return rows(rows);
            }
            case "getSingleOrder": {
                Order order = find(account, p.get("order_no"));
                return order == null ? error("ORDER_NOT_FOUND", "Order not found.")
                        : rows(new JSONArray().put(orderRow(order)));
            }
            case "CancelOrder":
                return cancelOrder(find(account, p.get("order_no")));
            case "UpdateOrder":
                return updateOrder(account, find(account, p.get("order_no")), p);
            case "getCashInfo":
                return cashInfo(account);
            case "getCashInfoByCurrency": {
                JSONArray rows = new JSONArray();
                for (Map.Entry<String, double[]> c : account.cash.entrySet()) {
                    double[] v = c.getValue();
                    rows.put(new JSONArray().put(account.id).put(c.getKey()).put("1").put(money(v[1])).put(money(v[0]))
                            .put("0.00").put("0.00").put(money(v[2])).put("0.00").put(money(v[0])).put(""));
                }
                return rows(rows);
            }
            case "getPosition": {
                JSONArray rows = new JSONArray();
                for (Map.Entry<String, double[]> held : account.positions.entrySet()) {
                    JSONObject instrument = instruments.get(held.getKey());
                    rows.put(new JSONArray().put(held.getKey()).put(instrument.getString("name"))
                            .put(Long.toString((long) held.getValue()[0])).put(Double.toString(held.getValue()[1]))
                            .put(instrument.getString("exchange")));
                }
                return rows(rows);
            }
            case "cashOut":
                return cashOut(account, p);
            default:
                return error("UNKNOWN_REQUEST", "Unknown request " + name + ".");
        }
    }

    /**
     * The login answer: 0 account, 1 login name, 2 registration expiry, 3 phone, 4 quote user,
     * 5 quote key, 6 session, 7 trade types, 8 auth method, 9 user code, 10 second-password
     * positions, 11 registration required, 12 OTP contact, 13 change password required,
     * 14 password expiring, 15 expiry reminder enabled, 16 its message, 17 password reminder,
     * 18 its option, 19 login type, 20 status, 21 timer, 22 message.
     */
    private JSONArray loginRow(Account account) throws Exception {
        JSONObject a = account.data;
        return new JSONArray().put(account.id).put(account.id + "," + a.getString("name"))
                .put(a.getString("registration_expiry")).put(a.getString("phone"))
                .put(a.getString("quote_user")).put(a.getString("quote_key")).put(account.session).put("LO,ELO,SLO")
                .put(account.verified ? "N" : a.getString("auth")).put(a.getString("user_code"))
                .put(a.getString("password_positions")).put(a.getString("registration")).put(a.getString("phone"))
                .put(a.getString("change_password")).put(a.getString("password_expiring"))
                .put("N").put("").put(JSONObject.NULL).put(JSONObject.NULL).put("0").put("0").put("0").put("");
    }

    /** The second factor (524): the user code with the one-time password, or the asked characters of the second password. */
    private String secondLogin(Account account, String token) throws Exception {
        JSONObject a = account.data;
        String expected = a.getString("otp");
        String positions = a.getString("password_positions");
        if (!positions.isEmpty()) {
            StringBuilder asked = new StringBuilder();
            String secret = a.getString("second_password");
            for (int i = 0; i + 1 < positions.length(); i += 2) {
                int position = positions.charAt(i + 1) - '0';
                asked.append(secret.charAt(positions.charAt(i) == 'F' ? position - 1 : secret.length() - position));
            }
            expected = asked.toString();
        }
        if (!token.equals(a.getString("user_code") + expected)) {
            return error("OTP_FAILED", "The one-time password is incorrect.");
        }
        account.verified = true;
        return rows(new JSONArray().put(loginRow(account)));
    }

    private String changePassword(Account account, String oldPassword, String newPassword) throws Exception {
        if (!account.password.equals(oldPassword)) {
            return error("WRONG_PASSWORD", "Incorrect old login password");
        }
        if (newPassword == null || newPassword.length() < 6 || newPassword.equals(oldPassword)) {
            return error("INVALID_PASSWORD", "The new password must have 6 characters or more and differ from the old one.");
        }
        account.password = newPassword;
        account.data.put("change_password", "false"); // the forced change is done
        return success();
    }

    private String placeOrder(Account account, Map<String, String> p) throws Exception {
        JSONObject instrument = instruments.get(p.getOrDefault("product_code", ""));
        if (instrument == null) {
            return error("INVALID_PRODUCT", "Unknown product code.");
        }
        Order order = new Order();
        order.no = Integer.toString(sequence.incrementAndGet());
        order.account = account.id;
        order.symbol = instrument.getString("symbol");
        order.name = instrument.getString("name");
        order.exchange = instrument.getString("exchange");
        order.lot = instrument.getLong("lot");
        order.side = "S".equals(p.get("bs_flag")) ? 'S' : 'B';
        order.type = p.getOrDefault("order_type", "LO");
        order.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        try {
            order.price = Double.parseDouble(p.get("price"));
            order.quantity = Long.parseLong(p.get("qty"));
        } catch (RuntimeException e) {
            return error("INVALID_ORDER", "Invalid price or quantity.");
        }
        if (order.price <= 0 || order.quantity <= 0) {
            return error("INVALID_ORDER", "Invalid price or quantity.");
        }
        orders.add(order);
        order.status = "Q";
        match(account, order);
        return rows(new JSONArray().put(new JSONArray().put(order.no)));
    }

    /** Checks a queued order and fills it at the last price when its price reaches it. */
    private void match(Account account, Order order) throws Exception {
        if (order.quantity % order.lot != 0) {
            reject(order, "The quantity is not a multiple of the lot size.");
            return;
        }
        double last = instruments.get(order.symbol).getDouble("last");
        double[] cash = account.cash.get("HKD");
        double[] held = account.positions.get(order.symbol);
        if (order.side == 'B' && cash[1] < order.price * order.quantity) {
            reject(order, "Insufficient cash.");
        } else if (order.side == 'S' && (held == null || held[0] < order.quantity)) {
            reject(order, "Insufficient position.");
        } else if (order.side == 'B' ? order.price >= last : order.price <= last) {
            order.status = "FEX";
            order.filled = order.quantity;
            order.filledPrice = last;
            order.trades.add(new String[] {order.no, "T" + order.no, Double.toString(last),
                    Long.toString(order.quantity), order.created, money(last * order.quantity * 0.001)});
            double amount = last * order.quantity;
            if (order.side == 'B') {
                cash[0] -= amount;
                cash[1] -= amount;
                double quantity = held == null ? 0 : held[0];
                double cost = held == null ? 0 : held[1];
                account.positions.put(order.symbol, new double[] {quantity + order.quantity,
                        (quantity * cost + amount) / (quantity + order.quantity)});
            } else {
                cash[0] += amount;
                cash[1] += amount;
                held[0] -= order.quantity;
                if (held[0] == 0) {
                    account.positions.remove(order.symbol);
                }
            }
        }
    }

    private static void reject(Order order, String reason) {
        order.status = "REJ";
        order.reason = reason;
    }

    private Order find(Account account, String no) {
        for (Order order : orders) {
            if (order.no.equals(no) && order.account.equals(account.id)) {
                return order;
            }
        }
        return null;
    }

    private String cancelOrder(Order order) throws Exception {
        if (order == null) {
            return error("ORDER_NOT_FOUND", "Order not found.");
        }
        if (!order.status.equals("Q")) {
            return error("ORDER_CLOSED", "The order can no longer be cancelled.");
        }
        order.status = "CAN";
        return success();
    }

    private String updateOrder(Account account, Order order, Map<String, String> p) throws Exception {
        if (order == null) {
            return error("ORDER_NOT_FOUND", "Order not found.");
        }
        if (!order.status.equals("Q")) {
            return error("ORDER_CLOSED", "The order can no longer be modified.");
        }
        try {
            double price = Double.parseDouble(p.get("price"));
            long quantity = Long.parseLong(p.get("qty"));
            if (price <= 0 || quantity <= 0) {
                throw new NumberFormatException();
            }
            order.price = price;
            order.quantity = quantity;
        } catch (RuntimeException e) {
            return error("INVALID_ORDER", "Invalid price or quantity.");
        }
        match(account, order);
        return success();
    }

    private String cashInfo(Account account) throws Exception {
        double[] cash = account.cash.get("HKD");
        double market = 0;
        for (Map.Entry<String, double[]> held : account.positions.entrySet()) {
            market += held.getValue()[0] * instruments.get(held.getKey()).getDouble("last");
        }
        double pending = 0;
        for (Order order : orders) {
            if (order.account.equals(account.id) && order.side == 'B' && order.status.equals("Q")) {
                pending += order.price * order.quantity;
            }
        }
        JSONArray row = new JSONArray().put(money(cash[0])).put(money(cash[1])).put("0.00").put(money(market))
                .put("0.00").put("HKD").put(money(cash[2])).put(money(pending)).put(money(pending))
                .put(money(cash[1] - pending)).put(money(cash[0] + market)).put("").put("").put("0.00");
        while (row.length() < 22) {
            row.put("");
        }
        return rows(new JSONArray().put(row.put("HKD")));
    }

    private String cashOut(Account account, Map<String, String> p) throws Exception {
        double[] cash = account.cash.get(p.getOrDefault("ccy", ""));
        if (cash == null) {
            return error("INVALID_CURRENCY", "The account holds no cash in this currency.");
        }
        double amount;
        try {
            amount = Double.parseDouble(p.get("amount").replace(",", ""));
        } catch (RuntimeException e) {
            return error("INVALID_AMOUNT", "Invalid amount.");
        }
        if (amount <= 0 || amount > cash[1]) {
            return error("INSUFFICIENT_CASH", "The amount exceeds the available cash.");
        }
        if (p.getOrDefault("bank_code", "").isEmpty() || p.getOrDefault("bank_acc", "").isEmpty()) {
            return error("INVALID_BANK", "Bank code and account are needed.");
        }
        cash[1] -= amount;
        cash[2] += amount;
        return success();
    }

    private Account bySession(String session) {
        for (Account account : accounts.values()) {
            if (session.equals(account.session)) {
                return account;
            }
        }
        return null;
    }

    /** A random challenge or nonce, in hex. */
    private static String nonce() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    /**
     * Checks a secret bound to a challenge (nonce, challenge) as the app binds it: the hex SHA-256
     * of the secret, the challenge and the nonce, one after the other. A missing part never matches.
     */
    private static boolean answersChallenge(String[] challenge, String secret, String encoded) throws Exception {
        if (challenge == null || secret == null || encoded == null) {
            return false;
        }
        return sha256(secret + challenge[1] + challenge[0]).equals(encoded);
    }

    /** The SHA-256 of the text's UTF-8 bytes, in hex. */
    static String sha256(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONArray orderRow(Order o) throws Exception {
        JSONArray trades = new JSONArray();
        for (String[] trade : o.trades) {
            trades.put(new JSONArray(java.util.Arrays.asList(trade)));
        }
        return new JSONArray().put(o.symbol).put(String.valueOf(o.side)).put(Double.toString(o.price))
                .put(Long.toString(o.quantity)).put(Long.toString(o.quantity - o.filled)).put(Long.toString(o.filled))
                .put(Double.toString(o.filledPrice)).put(o.status).put(o.exchange).put(o.no).put(o.type)
                .put(o.created).put(o.reason).put(o.name).put(Long.toString(o.lot)).put("").put(trades).put("");
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<String>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static String money(double value) {
        return String.format("%.2f", value);
    }

    static String rows(JSONArray rows) throws Exception {
        return new JSONObject().put("rows", rows).toString();
    }

    static String success() throws Exception {
        return rows(new JSONArray().put(new JSONArray().put("Success")));
    }

    static String error(String code, String message) throws Exception {
        return new JSONObject().put("error_code", code).put("error_message", message).toString();
    }

    public static String decode(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }
}
