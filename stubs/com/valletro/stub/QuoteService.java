/*
 * STAND-IN for the quote service, not the real one: the login's server configuration (with the
 * data file's news links), the
 * quote-service login ("13"), which checks the credential that the trade login handed over, and
 * the pages the login screen shows (the data file's "pages": path to text). The sessions it
 * hands out are the ones the feed stand-in (FeedServer) accepts. Answers of quote requests are rows (0x1D) of fields (0x1F).
 * The quotes ("0", "58", the lists "2" and "23", "56", "57", "60") and the news headlines are
 * computed from the instruments of the data file, for the sessions that the login handed out
 * (a newer login of an account ends its older session; an unknown session is answered "-202").
 */
package com.valletro.stub;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuoteService implements StandIn.Service {

    static final char ROW = 0x1D;
    static final char FIELD = 0x1F;

    private final Gateway gateway;
    private final String feedAddress;
    private int sessions;
    /** The live sessions: session id to account; and the real-time quotes each session took. */
    private final Map<String, Gateway.Account> live = new HashMap<String, Gateway.Account>();
    private final Map<String, Integer> meters = new HashMap<String, Integer>();
    /** The pages of www.quotes.example: path to text. */
    private final JSONObject pages;

    /**
     * @param data the data file, whose "pages" the service answers
     * @param gateway the gateway stand-in, whose accounts hold the quote-service logins
     * @param feedAddress "host:port" of the streaming feed, handed out as the configuration's IP
     */
    QuoteService(String data, Gateway gateway, String feedAddress) throws Exception {
        this.pages = new JSONObject(data).getJSONObject("pages");
        this.gateway = gateway;
        this.feedAddress = feedAddress;
    }

    @Override
    public synchronized String answer(StandIn.Call call) throws Exception {
        if (call.host.equals("logon.quotes.example")) {
            if (call.path.endsWith("/config.ashx")) {
                StringBuilder config = new StringBuilder("Version=1\nIP=" + feedAddress + "\n");
                for (int i = 0; i < gateway.news.length(); i++) {
                    JSONObject link = gateway.news.getJSONObject(i);
                    config.append("News").append(i + 1).append('=').append(link.getString("title")).append('|')
                            .append(link.getString("url")).append('\n');
                }
                return config.toString();
            }
            if (call.path.endsWith("/login.ashx") && "13".equals(call.fields.get("id"))) {
                return login(call.fields);
            }
        }
        if (call.host.equals("mpdata.quotes.example") || call.path.endsWith("/GetDelayQuoteCDF.ashx")) {
            return quote(call.fields.getOrDefault("id", ""), call.fields);
        }
        if (call.path.endsWith("NewsHeadline.ashx")) {
            JSONObject instrument = instrument(call.fields.get("code"));
            StringBuilder rows = new StringBuilder();
            JSONArray news = instrument != null ? instrument.optJSONArray("news") : null;
            for (int i = 0; news != null && i < news.length(); i++) {
                rows.append(row(news.getJSONArray(i).getString(0), news.getJSONArray(i).getString(1)));
            }
            return rows.toString();
        }
        if (call.host.equals("www.quotes.example") && pages.has(call.path)) {
            return pages.getString(call.path);
        }
        return null;
    }

    /** Row: result ("0" ok), session id, user type, account type, real time (Y/N), primary and secondary flags. */
    private String login(Map<String, String> fields) throws Exception {
        for (Gateway.Account account : gateway.accounts.values()) {
            JSONObject data = account.data;
            if (data.getString("quote_user").equals(fields.get("uid"))
                    && Gateway.sha256(data.getString("quote_key")).equals(fields.get("cred"))) {
                JSONObject quote = data.getJSONObject("quote");
                live.values().remove(account);
                String session = "QS" + (++sessions) + account.id;
                live.put(session, account);
                return String.join(String.valueOf(FIELD), "0", session,
                        String.valueOf(quote.getInt("user_type")), quote.getString("account_type"),
                        quote.getString("real_time"), String.valueOf(quote.getInt("primary")),
                        String.valueOf(quote.getInt("secondary"))) + ROW;
            }
        }
        return "1" + FIELD + "Invalid quote-service login." + ROW;
    }

    /** True for a session that the login handed out. */
    synchronized boolean isSession(String session) {
        return live.containsKey(session);
    }

    /**
     * A quote request of the session "sid" ("57" names the subscriber by "uid" instead). "0" and
     * "58" answer the quote of "code" ("-1" for an unknown code), "58" only its quote method and
     * meter; "2" (delayed) and "23" list the "symbols" (numbers joined by commas) with the list's
     * fields, or every field with "full=1"; "56" and "57" in their own layouts, "57" URL-encoded;
     * "60" the session's subscription count.
     */
    private String quote(String id, Map<String, String> p) throws Exception {
        Gateway.Account account = live.get(p.getOrDefault("sid", ""));
        for (Gateway.Account each : gateway.accounts.values()) {
            if (id.equals("57") && each.data.getString("quote_user").equals(p.get("uid"))) {
                account = each;
            }
        }
        if (account == null) {
            return row("-202");
        }
        JSONObject user = account.data.getJSONObject("quote");
        String method = user.getString("real_time").equals("Y") || user.getInt("user_type") == 1 ? "R" : "D";
        if (id.equals("0") || id.equals("58")) {
            JSONObject instrument = instrument(p.get("code"));
            int meter = id.equals("0") && instrument != null ? meters.merge(p.get("sid"), 1, Integer::sum)
                    : meters.getOrDefault(p.get("sid"), 0);
            String[] f = id.equals("0") ? fields(instrument, false) : new String[63];
            if (f == null) {
                return row("-1");
            }
            f[0] = f[0] != null ? f[0] : p.get("code");
            f[37] = method;
            f[38] = String.valueOf(meter);
            return row(f);
        }
        if (id.equals("60")) {
            String[] f = new String[63];
            f[3] = time(false);
            f[62] = String.valueOf(user.getInt("primary") + user.getInt("secondary"));
            return row(f);
        }
        StringBuilder rows = new StringBuilder();
        for (String code : p.getOrDefault("symbols", "").split(",")) {
            JSONObject q = instrument(code);
            if (q == null) {
                continue;
            }
            String[] f = fields(q, id.equals("2"));
            String symbol = q.getString("symbol") + ".HK";
            String amplitude = num((q.getDouble("high") - q.getDouble("low")) / q.getDouble("prev_close") * 100, 2);
            if (id.equals("56")) {
                f = new String[] {id, symbol, f[1], f[1], "", f[2], f[10], "", "", "", num(q.getDouble("turnover")
                        / q.getDouble("volume"), 3), f[24], f[23], "", "HKD", f[4], f[14], amplitude, f[17], "", "", f[19], f[22]};
            } else if (id.equals("57")) {
                f = new String[] {id, symbol, f[1], f[1], f[3], "", "", f[11], f[12], f[13], f[10], f[9], f[15], f[16],
                        f[21], "", "", "", f[24], f[23], "", num(q.optDouble("dps", 0), 2), "HKD", f[4], f[14],
                        amplitude, f[17], "", f[18], ""};
            } else if (!"1".equals(p.get("full"))) {
                f = Arrays.copyOf(f, 9);
            }
            rows.append(row(f));
        }
        return id.equals("57") ? URLEncoder.encode(rows.toString(), "UTF-8") : rows.toString();
    }

    /** The instrument of a stock code given as a number ("5" or "00005"), or null. */
    private JSONObject instrument(String code) throws Exception {
        for (JSONObject instrument : gateway.instruments.values()) {
            if (code != null && code.matches("\\d{1,9}")
                    && Integer.parseInt(instrument.getString("symbol")) == Integer.parseInt(code)) {
                return instrument;
            }
        }
        return null;
    }

    /** The 63 fields of a quote, in the order of the app's BaseActivity.parseRecords, or null. */
    private String[] fields(JSONObject q, boolean delayed) throws Exception {
        if (q == null) {
            return null;
        }
        String[] f = new String[63];
        double last = q.getDouble("last");
        double change = last - q.getDouble("prev_close");
        int decimals = last < 1 ? 3 : 2;
        String[] prices = {"low", "high", "bid", "ask", "open", "prev_close"};
        for (int i = 0; i < prices.length; i++) {
            f[9 + i] = num(q.getDouble(prices[i]), decimals);
        }
        f[0] = q.getString("symbol");
        f[1] = q.getString("name");
        f[2] = q.getString("type");
        f[3] = time(delayed);
        f[4] = num(last, decimals);
        f[5] = change > 0 ? "+" : change < 0 ? "-" : "";
        f[6] = num(Math.abs(change), decimals);
        f[7] = num(Math.abs(change) / q.getDouble("prev_close") * 100, 2);
        f[8] = num(change, decimals);
        f[15] = String.format(Locale.US, "%,d", q.getLong("volume"));
        f[16] = String.format(Locale.US, "%,d", q.getLong("turnover"));
        f[22] = String.valueOf(q.getInt("lot"));
        if (q.has("eps")) {
            f[17] = num(q.getDouble("eps"), 2);
            f[18] = num(last / q.getDouble("eps"), 2);
            f[19] = num(q.getDouble("dps") / last * 100, 2);
            f[20] = num(q.getDouble("dps") / q.getDouble("eps") * 100, 2);
            f[21] = num(last * q.getDouble("shares") / 1e9, 2) + "B";
            f[23] = num(q.getDouble("year_low"), decimals);
            f[24] = num(q.getDouble("year_high"), decimals);
        }
        if (q.has("underlying")) {
            double spot = gateway.instruments.get(q.getString("underlying")).getDouble("last");
            double strike = q.getDouble("strike");
            double perShare = last / q.getDouble("ratio");
            int side = q.getString("call_put").equals("C") ? 1 : -1;
            double moneyness = side * (spot - strike) / strike * 100;
            double gearing = spot / perShare;
            f[25] = q.getString("underlying");
            f[26] = num((side * (strike - spot) + perShare) / spot * 100, 2);
            f[27] = q.has("delta") ? num(gearing * q.getDouble("delta"), 2) : "";
            f[28] = num(gearing, 2);
            f[29] = q.has("iv") ? num(q.getDouble("iv"), 2) : "";
            f[30] = q.has("delta") ? num(q.getDouble("delta"), 2) : "";
            f[31] = num(strike, 2);
            f[32] = q.has("call_price") ? num(q.getDouble("call_price"), 2) : "";
            f[33] = q.has("call_price") ? num(side * (spot - q.getDouble("call_price")) / spot * 100, 2) : "";
            f[34] = String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(q.getString("expiry"))));
            f[35] = num(Math.abs(moneyness), 2) + "% " + (Math.abs(moneyness) < 0.5 ? "ATM" : moneyness > 0 ? "ITM" : "OTM");
        }
        f[36] = "N";
        f[39] = f[40] = f[2].equals("S") ? "Y" : "X";
        JSONObject cas = q.optJSONObject("cas");
        f[42] = cas != null ? "Y" : "N";
        String[] casFields = {"iep", "iev", "ref", "lower", "upper", "imbalance", "side"};
        for (int i = 0; cas != null && i < casFields.length; i++) {
            f[43 + i] = cas.get(casFields[i]).toString();
        }
        JSONArray vcm = q.optJSONArray("vcm");
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; vcm != null && i < vcm.length(); i++) {
            // each entry's cooling period of five minutes began 60 s, then 30 s, ago
            long start = System.currentTimeMillis() - 60000 + i * 30000;
            f[50 + 6 * i] = "Y";
            for (int j = 0; j < 3; j++) {
                f[51 + 6 * i + j] = num(vcm.getJSONArray(i).getDouble(j), decimals);
            }
            f[54 + 6 * i] = clock.format(new Date(start));
            f[55 + 6 * i] = clock.format(new Date(start + 300000));
        }
        return f;
    }

    private static String time(boolean delayed) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis() - (delayed ? 900000 : 0)));
    }

    private static String num(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** A row: each field ends with a field separator (so empty last fields count), the row with a row separator. */
    private static String row(String... fields) {
        StringBuilder row = new StringBuilder();
        for (String field : fields) {
            row.append(field != null ? field : "").append(FIELD);
        }
        return row.append(ROW).toString();
    }
}
