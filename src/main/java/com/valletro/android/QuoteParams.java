/*
 * Builds the query strings of the quote service's delayed list, real-time list and subscription
 * requests by joining "key=value" pairs. Both list forms share the three-argument build, and the
 * real-time form adds a full flag to its result; the subscription form identifies the user by
 * login id instead of session id. Every form maps the language index through languageCode, so an
 * index out of range falls back to the first code instead of throwing. Free text goes through
 * UrlBuilder.encode, while symbols and language codes are inserted as they are.
 */
package com.valletro.android;

import android.text.TextUtils;

import com.valletro.android.model.SessionState;
import com.valletro.dzh.MWinner;

import java.util.List;

/**
 * Builds the parameters of the quote service's list requests: "key=value" pairs joined by "&",
 * values URL-encoded, the symbols as numbers joined by commas (e.g. "5,700"). The request task
 * puts them after the request id.
 */
public final class QuoteParams {

    private QuoteParams() {
    }

    /**
     * Returns the parameters of a real-time quote list ("23"):
     * {@code sid=<session>&lang=<code>&symbols=<list>&full=<0|1>}.
     *
     * @param application the application, which holds the quote-service session
     * @param symbols the stock codes
     * @param language the language index of {@link Constants#LANGUAGE_CODES}
     * @param full true for every field of each quote, false for the list's fields
     * @return the parameters
     */
    public static String build(MWinner application, List<Integer> symbols, int language, boolean full) {
        return build(application, symbols, language) + "&full=" + (full ? "1" : "0");
    }

    /**
     * Returns the parameters of a delayed quote list ("2"):
     * {@code sid=<session>&lang=<code>&symbols=<list>}.
     *
     * @param application the application, which holds the quote-service session
     * @param symbols the stock codes
     * @param language the language index of {@link Constants#LANGUAGE_CODES}
     * @return the parameters
     */
    public static String build(MWinner application, List<Integer> symbols, int language) {
        // An empty symbol list joins to "", so the query ends in "symbols=" with no value. A null
        // session id is encoded as an empty value.
        return "sid=" + UrlBuilder.encode(application.getSessionId()) + "&lang=" + languageCode(language)
                + "&symbols=" + TextUtils.join(",", symbols);
    }

    /**
     * Returns the parameters of a subscription quote request ("57"), for the user's primary or
     * secondary subscription: {@code uid=<login id>&lang=<code>&symbols=<list>&feed=<1|2>}.
     *
     * @param session the quote-service session, whose login id identifies the subscriber
     * @param language the language index of {@link Constants#LANGUAGE_CODES}
     * @param symbols the stock codes
     * @param primary true for the primary subscription (feed 1), false for the secondary (feed 2)
     * @return the parameters
     */
    public static String buildSubscription(SessionState session, int language, List<Integer> symbols,
            boolean primary) {
        return "uid=" + UrlBuilder.encode(session.getLoginId()) + "&lang=" + languageCode(language)
                + "&symbols=" + TextUtils.join(",", symbols) + "&feed=" + (primary ? "1" : "2");
    }

    private static String languageCode(int language) {
        // Clamps the index: 0 up to length minus 1 picks that code, while -1 or any index at or
        // past the table's length picks LANGUAGE_CODES[0]. A bad setting therefore never throws
        // here.
        return language >= 0 && language < Constants.LANGUAGE_CODES.length
                ? Constants.LANGUAGE_CODES[language] : Constants.LANGUAGE_CODES[0];
    }
}
