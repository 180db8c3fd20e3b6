/*
 * STAND-IN for the quote service, not the real one: the login's server configuration (with the
 * data file's news links), the
 * quote-service login ("13"), which checks the credential that the trade login handed over, and
 * the pages the login screen shows. Answers of quote requests are rows (0x1D) of fields (0x1F).
 */
package com.valletro.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

public final class QuoteService implements StandIn.Service {

    static final char ROW = 0x1D;
    static final char FIELD = 0x1F;

    private final Gateway gateway;
    private final String feedAddress;
    private int sessions;

    /**
     * @param gateway the gateway stand-in, whose accounts hold the quote-service logins
     * @param feedAddress "host:port" of the streaming feed, handed out as the configuration's IP
     */
    QuoteService(Gateway gateway, String feedAddress) {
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
        if (call.host.equals("www.quotes.example") && call.path.startsWith("/apps/info/")) {
            return call.path.contains("password_notice")
                    ? "Passwords have 6 characters or more and must differ from the last one."
                    : "<html><body>Customer service: 5550 0100</body></html>";
        }
        return null;
    }

    /** Row: result ("0" ok), session id, user type, account type, real time (Y/N), primary and secondary flags. */
    private String login(Map<String, String> fields) throws Exception {
        for (Gateway.Account account : gateway.accounts.values()) {
            JSONObject data = account.data;
            if (data.getString("quote_user").equals(fields.get("uid"))
                    && sha256(data.getString("quote_key")).equals(fields.get("cred"))) {
                JSONObject quote = data.getJSONObject("quote");
                return String.join(String.valueOf(FIELD), "0", "QS" + (++sessions) + account.id,
                        String.valueOf(quote.getInt("user_type")), quote.getString("account_type"),
                        quote.getString("real_time"), String.valueOf(quote.getInt("primary")),
                        String.valueOf(quote.getInt("secondary"))) + ROW;
            }
        }
        return "1" + FIELD + "Invalid quote-service login." + ROW;
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
