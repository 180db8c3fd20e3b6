/*
 * Posts trade requests to the gateway over HTTP and turns the JSON answers into responses. send
 * queues a request on a single background thread; that thread calls execute and hands the answer
 * or the exception to the request's listener. execute looks up the code's definition in the
 * registry, builds the form body, posts it, and passes the body text to read, which fills the
 * response through toTable. The volatile connected flag is shared by the calling thread and the
 * background thread, and disconnect ends both sending and delivery. execute ignores the flag and
 * blocks, so it can be called directly off the main thread.
 */
package com.valletro.trading.client;

import com.valletro.android.ResponseListener;
import com.valletro.android.Util;
import com.valletro.trade.Request;
import com.valletro.trade.Response;
import com.valletro.trade.request.RequestDefinitionBase;
import com.valletro.trade.request.RequestRegistry;
import com.valletro.trade.request.TradeRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to the trade gateway. A request is created with its listener, filled with
 * {@link Request#setParameter(int, Object)} and sent with its code: its parameters are posted,
 * named and encoded as its definition in {@link TradeRequests} says, to the definition's path
 * under the gateway's address. The answer is JSON: {"rows": [[column, ...], ...]}, where a column
 * may itself be a nested table, or {"error_code": ..., "error_message": ...}; it is read by the
 * response that the definition creates for the code.
 */
public class TradingClient {

    /** Told of the connection's changes; the trading service keeps one that needs none. */
    public interface ConnectionListener {
    }

    /** The gateway's address, the one the login's version check names. */
    public static final String GATEWAY_URL = "https://mobile.broker.example:8443/AyersWebServer/";

    /**
     * In milliseconds, applied to connecting and to reading separately, so one call can wait up to
     * about a minute in all.
     */
    private static final int TIMEOUT = 30000;

    /**
     * The path of each definition is appended to this with no separator in between, so it must end
     * with the slash, as GATEWAY_URL does.
     */
    private final String address;

    /**
     * Maps a request code to its definition. A code it doesn't know gives null, and execute
     * rejects that code.
     */
    private final RequestRegistry registry;

    /** One thread, so that requests are answered in the order they were sent. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** False once disconnected: nothing more is sent, and no more answers are delivered. */
    private volatile boolean connected = true;

    /**
     * Talks to GATEWAY_URL and uses the request definitions of TradeRequests.
     */
    public TradingClient() {
        this(GATEWAY_URL, new TradeRequests());
    }

    /**
     * Lets another address or registry be used, for example one that points at a local server.
     */
    public TradingClient(String address, RequestRegistry registry) {
        this.address = address;
        this.registry = registry;
    }

    /**
     * Creates a request whose answer goes to the listener.
     *
     * @param listener the listener
     * @return the request
     */
    public Request createRequest(ResponseListener listener) {
        // The request keeps only its listener here; its parameters are filled in by the caller
        // before send.
        return new Request(listener);
    }

    /**
     * Sends a request in the background; its listener gets the answer, or the error, unless it
     * was cancelled, or the client disconnected, meanwhile.
     *
     * @param requestCode the request code
     * @param request the request
     */
    public synchronized void send(final short requestCode, final Request request) {
        // This check and the executor call run under the same lock as disconnect. execute is
        // therefore never handed a task after shutdown, which would throw
        // RejectedExecutionException.
        if (!connected) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // shutdown still runs tasks that were queued before it, so a request waiting in
                // the queue checks again here and is never posted after a disconnect.
                if (!connected) {
                    return;
                }
                Object answer;
                try {
                    // Any exception is caught, not just IOException. An unknown code's
                    // IllegalArgumentException, or a failure inside the definition, reaches the
                    // listener through onError instead of being lost on the executor thread.
                    answer = execute(requestCode, request);
                }
                catch (Exception e) {
                    answer = e;
                }
                ResponseListener listener = request.getListener();
                // Checked after the network call, because the request may have been cancelled, or
                // the client disconnected, while it was waiting for the gateway.
                if (null == listener || request.isCancelled() || !connected) {
                    return;
                }
                // An exception becomes onError; everything else, including a Response that carries
                // the gateway's error, becomes onResponse. TradingListenerAdapter then splits the
                // latter.
                if (answer instanceof Exception) {
                    listener.onError(request, (Exception) answer);
                }
                else {
                    listener.onResponse(request, answer);
                }
            }
        });
    }

    /**
     * Disconnects: requests not yet answered are dropped, with their answers, and later
     * requests are not sent.
     */
    public synchronized void disconnect() {
        // Set before shutdown, so that tasks still running see the flag and drop their answers.
        connected = false;
        executor.shutdown();
    }

    /**
     * Returns true until {@link #disconnect()} is called.
     *
     * @return true, if requests are sent and answered
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends a request and reads its answer.
     *
     * @param requestCode the request code
     * @param request the request
     * @return the answer, which may carry the gateway's error
     * @throws IOException if the gateway can't be reached or its answer can't be read
     */
    public Response execute(short requestCode, Request request) throws IOException {
        // An unknown code fails here, before any connection is opened.
        RequestDefinitionBase definition = registry.getDefinition(requestCode);
        if (null == definition) {
            throw new IllegalArgumentException("Unknown request code " + requestCode);
        }
        StringBuilder body = new StringBuilder();
        // Each parameter is sent under the name its definition gives for that code and key. A key
        // with no name is left out of the body entirely.
        for (Map.Entry<Integer, Object> parameter : request.getParameters().entrySet()) {
            String name = definition.paramName(requestCode, parameter.getKey());
            if (null == name) {
                continue;
            }
            Object value = parameter.getValue();
            // The value first goes through the definition's encode, then is URL-encoded, and a
            // null value is sent as an empty string. For example, two named parameters "qty"→400
            // and "side"→null give "qty=400&side=".
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(definition.encode(null != value ? value.toString() : ""), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address + definition.getPath()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The method comes from the definition. setDoOutput is still set, so the body is
            // always written.
            connection.setRequestMethod(definition.getMethod());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200 counts as a failure, other 2xx codes included, and no body
            // is read in that case.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Gateway answered " + connection.getResponseCode() + " for " + requestCode);
            }
            // The definition picks the response class for the code, and read fills it in.
            Response response = definition.createResponse(requestCode);
            read(response, Util.readAll(connection.getInputStream()));
            return response;
        }
        finally {
            // In finally, so the connection is released on a bad status, an unreadable answer or a
            // timeout as well.
            connection.disconnect();
        }
    }

    /**
     * Fills the response from the answer text. JSON errors are wrapped in IOException, so callers
     * of execute deal with only one checked exception, and the message carries the whole answer.
     */
    private static void read(Response response, String answer) throws IOException {
        try {
            JSONObject json = new JSONObject(answer);
            // Either field is enough to mark an error, and a missing one is passed as null. The
            // rows are still loaded afterwards; an error answer without rows loads an empty table.
            if (json.has("error_code") || json.has("error_message")) {
                response.setError(json.optString("error_code", null), json.optString("error_message", null));
            }
            response.load(toTable(json.optJSONArray("rows")));
        }
        catch (JSONException e) {
            throw new IOException("Unreadable answer: " + answer, e);
        }
    }

    /**
     * Turns a JSON array of row arrays into a table of strings. A null rows array, meaning "rows"
     * was absent, gives a table with no rows.
     */
    private static Object[][] toTable(JSONArray rows) throws JSONException {
        if (null == rows) {
            return new Object[0][];
        }
        Object[][] table = new Object[rows.length()][];
        for (int i = 0; i < table.length; i++) {
            // Every row must itself be an array; anything else throws JSONException, which read
            // turns into an IOException.
            JSONArray row = rows.getJSONArray(i);
            table[i] = new Object[row.length()];
            for (int j = 0; j < table[i].length; j++) {
                Object value = row.get(j);
                // A column that is an array becomes a nested table by the same rules, so its own
                // elements must also be arrays. [[1,2]] becomes {{"1","2"}}, while a flat [1,2]
                // fails. JSON null becomes Java null, and any other value becomes its string form,
                // so the number 400 turns into "400".
                table[i][j] = value instanceof JSONArray ? toTable((JSONArray) value)
                        : JSONObject.NULL.equals(value) ? null : value.toString();
            }
        }
        return table;
    }
}
