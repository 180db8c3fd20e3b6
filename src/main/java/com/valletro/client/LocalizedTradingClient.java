/*
 * Wraps the inherited execute so that a ConnectException or a SocketTimeoutException is rethrown
 * as a new exception of the same type. The new exception carries the message looked up in the
 * current bundle and has the original attached as its cause. When the bundle has no entry for the
 * key, the original exception is rethrown unchanged, just as with no bundle. All other
 * IOExceptions pass through untouched.
 */
package com.valletro.client;

import com.valletro.trade.Request;
import com.valletro.trade.Response;
import com.valletro.trading.client.TradingClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A connection to the trade gateway whose failures to reach the gateway (the connection
 * refused, or no answer in time) carry a message in the user's language, read from the resource
 * bundle that is set (the service loads "resource.text/common" for the chosen language). Without
 * a bundle the failures keep their own messages.
 */
public class LocalizedTradingClient extends TradingClient {

    /** The bundle key of the message for a gateway that refuses the connection. */
    public static final String REFUSED_KEY = "error_trading_gateway_refused";

    /** The bundle key of the message for a gateway that doesn't answer in time. */
    public static final String TIMEOUT_KEY = "error_trading_gateway_timeout";

    private volatile ResourceBundle resourceBundle;

    /**
     * Creates a connection to the gateway's address.
     */
    public LocalizedTradingClient() {
        super();
    }

    /**
     * Sets the bundle that the messages are read from.
     *
     * @param resourceBundle the bundle, or null to keep the failures' own messages
     */
    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * Sends a request and reads its answer; a refused connection or a timeout is thrown again,
     * of the same type, with the bundle's message.
     */
    @Override
    public Response execute(short requestCode, Request request) throws IOException {
        try {
            return super.execute(requestCode, request);
        }
        catch (ConnectException e) {
            // Callers can keep catching the same exception types, because only the message
            // changes, never the type.
            String message = getMessage(REFUSED_KEY);
            if (null == message) {
                throw e;
            }
            ConnectException localized = new ConnectException(message);
            // initCause keeps the original exception and its stack trace reachable. It is allowed
            // here because the constructor taking only a message leaves the cause unset.
            localized.initCause(e);
            throw localized;
        }
        catch (SocketTimeoutException e) {
            String message = getMessage(TIMEOUT_KEY);
            if (null == message) {
                throw e;
            }
            SocketTimeoutException localized = new SocketTimeoutException(message);
            localized.initCause(e);
            throw localized;
        }
    }

    private String getMessage(String key) {
        // The volatile field is read once into a local, so the null test and getString use the
        // same bundle even if another thread replaces it in between.
        ResourceBundle bundle = resourceBundle;
        if (null == bundle) {
            return null;
        }
        try {
            return bundle.getString(key);
        }
        catch (MissingResourceException e) {
            // A missing key is treated like having no bundle, so a bundle that lacks one of the
            // two keys still lets the original exception through.
            return null;
        }
    }
}
