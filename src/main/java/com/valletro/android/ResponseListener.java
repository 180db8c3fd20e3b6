/*
 * Abstract callback for trade requests: onResponse takes an answer and onError takes a failed send
 * or read. It also holds a cancellation counter that only ever grows.
 */
package com.valletro.android;

import com.valletro.trade.Request;

/**
 * Takes the answer to a trade request, on the connection's worker thread.
 */
public abstract class ResponseListener {

    /**
     * Volatile so that a cancel made on one thread is seen when the connection's worker thread
     * reads getCancelCount().
     */
    private volatile int cancelCount;

    /**
     * Called with the answer: a {@code com.valletro.trade.Response}, which may carry the
     * gateway's error.
     *
     * @param request the request
     * @param response the answer
     */
    public abstract void onResponse(Request request, Object response);

    /**
     * Called when the request could not be sent or its answer not read.
     *
     * @param request the request
     * @param error the error
     */
    public abstract void onError(Request request, Exception error);

    /**
     * Drops the answers of the requests made with this listener so far.
     */
    public void cancel() {
        // The count only increases. A value recorded when a request was made therefore differs
        // from getCancelCount() for every request made before the latest cancel.
        cancelCount++;
    }

    public int getCancelCount() {
        return cancelCount;
    }
}
