/*
 * Assembles the quote service's fixed page addresses and the query strings of its login, quote,
 * chart, registration and broker-list requests. Values that can carry any text go through encode,
 * which the QuoteParams builders also use. Language codes are taken directly from
 * Constants.LANGUAGE_CODES by index. Unlike QuoteParams, these methods do not clamp that index, so
 * callers must pass one that lies inside the table.
 */
package com.valletro.android;

import com.valletro.dzh.MWinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the addresses and parameters of the quote service's requests.
 */
public final class UrlBuilder {

    /** The server configuration that the login loads first ("Version", "IP"). */
    private static final String CONFIG_URL = "http://logon.quotes.example/product/QWMobile/login/config.ashx";

    private UrlBuilder() {
    }

    public static String getConfigUrl() {
        return CONFIG_URL;
    }

    /**
     * Returns the parameters of the quote-service login ("13").
     *
     * @param application the application
     * @param loginId the login id that the trade login handed over
     * @param credential the credential that the trade login handed over
     * @return the parameters
     */
    public static String buildLoginParams(MWinner application, String loginId, String credential) {
        // Both values are form-encoded. A null login id or credential becomes an empty value, as
        // in "uid=&cred=" followed by the encoded credential.
        return "uid=" + encode(loginId) + "&cred=" + encode(credential);
    }

    /**
     * Form-encodes with UTF-8, so a space becomes "+" and "&" becomes "%26", which keeps one value
     * from splitting the query. Null becomes "". The catch can only rethrow, because every Java
     * platform must support UTF-8.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page that explains the closing auction session, by language; the broker's name follows. */
    public static final String[] CAS_INFO_URLS = {
            "http://www.quotes.example/EN/info/cas.aspx?broker=",
            "http://www.quotes.example/SC/info/cas.aspx?broker=",
            "http://www.quotes.example/TC/info/cas.aspx?broker="};

    /** The page that explains the volatility control mechanism, by language; the broker's name follows. */
    public static final String[] VCM_INFO_URLS = {
            "http://www.quotes.example/EN/info/vcm.aspx?broker=",
            "http://www.quotes.example/SC/info/vcm.aspx?broker=",
            "http://www.quotes.example/TC/info/vcm.aspx?broker="};

    /**
     * Returns the parameters of a quote request ("0", "58").
     *
     * @param application the application
     * @param symbol the stock code
     * @param language the language index
     * @return "code=…&amp;lang=…&amp;sid=…", the last the quote-service session
     */
    public static String buildQuoteParams(MWinner application, String symbol, int language) {
        // An index outside LANGUAGE_CODES throws ArrayIndexOutOfBoundsException here. The code and
        // session id are encoded, but the language code is not.
        return "code=" + encode(symbol) + "&lang=" + Constants.LANGUAGE_CODES[language] + "&sid="
                + encode(application.getSessionId());
    }

    /**
     * Returns the address of a chart image of one stock, drawn at the given size.
     *
     * @param application the application, which holds the chart server's address
     * @param symbol the stock code
     * @param realTime true for real-time prices, false for delayed ones
     * @param language the language index
     * @param theme the chart's colour theme (0 light, 1 dark)
     * @param width the width in pixels
     * @param height the height in pixels
     * @return the address
     */
    public static String getChartUrl(MWinner application, String symbol, boolean realTime, int language, int theme,
            int width, int height) {
        // The chart server's address is read from the application on each call. rt is 1 or 0, and
        // theme, width and height go in as plain integers, e.g. "&theme=1&w=320&h=240".
        return application.getChartUrl() + "?code=" + encode(symbol) + "&rt=" + (realTime ? 1 : 0) + "&lang="
                + Constants.LANGUAGE_CODES[language] + "&theme=" + theme + "&w=" + width + "&h=" + height;
    }

    /** The registration page of the teletext service, which the demo pages open. */
    private static final String REGISTRATION_URL = "http://www.quotes.example/apps/teletext/register.aspx";

    /** The quote service's list of the exchange's brokers: rows of broker number and name. */
    private static final String BROKER_LIST_URL = "http://www.quotes.example/apps/data/iphone/GetBrokerList.ashx";

    /**
     * Returns the address of the teletext service's registration page.
     *
     * @param language the language index
     * @return the address
     */
    public static String getRegistrationUrl(int language) {
        // The language code is the only parameter, and its index must lie within LANGUAGE_CODES.
        return REGISTRATION_URL + "?lang=" + Constants.LANGUAGE_CODES[language];
    }

    /**
     * Returns the address of the broker list, with the names in the given language.
     *
     * @param language the language index
     * @return the address
     */
    public static String getBrokerListUrl(int language) {
        // As with the registration page, an index outside LANGUAGE_CODES throws instead of falling
        // back.
        return BROKER_LIST_URL + "?lang=" + Constants.LANGUAGE_CODES[language];
    }
}
