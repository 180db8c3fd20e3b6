/*
 * Collects the numbered parameters of one gateway call and pairs them with the listener that takes
 * the answer. The listener's cancel count is captured when the request is constructed and compared
 * later, so a request made before a cancel reports itself cancelled. A null listener is never
 * cancelled.
 */
package com.valletro.trade;

import com.valletro.android.ResponseListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the trade gateway: its parameters by id (the request definition names them) and
 * the listener that takes the answer.
 */
public class Request {

    private final ResponseListener listener;

    private final int cancelCount;

    /**
     * LinkedHashMap keeps the parameters in the order they were set; setting an id again replaces
     * its value without moving it.
     */
    private final Map<Integer, Object> parameters = new LinkedHashMap<Integer, Object>();

    public Request(ResponseListener listener) {
        this.listener = listener;
        this.cancelCount = null != listener ? listener.getCancelCount() : 0;
    }

    public void setParameter(int id, Object value) {
        parameters.put(id, value);
    }

    public Map<Integer, Object> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public ResponseListener getListener() {
        return listener;
    }

    /**
     * Returns true, if the listener was cancelled after this request was created.
     *
     * @return true, if the answer is no longer wanted
     */
    public boolean isCancelled() {
        return null != listener && listener.getCancelCount() != cancelCount;
    }
}
