/*
 * Sorts the two callbacks of ResponseListener into a success hook and a failure hook, so a
 * subclass overrides only the outcome it needs.
 */
package com.valletro.trading;

import com.valletro.android.ResponseListener;
import com.valletro.trade.Request;
import com.valletro.trade.Response;

/**
 * A listener that splits the answers to a trade request into successes and failures: an answer
 * that carries the gateway's error, and an error in sending or reading, go to
 * {@link #onFailure(Request, Object)}; any other answer goes to {@link #onSuccess(Request, Object)}.
 * Both do nothing unless overridden.
 */
public class TradingListenerAdapter extends ResponseListener {

    @Override
    public void onResponse(Request request, Object response) {
        // Only a Response can carry the gateway's error. Any other answer object, null included,
        // fails the instanceof test and counts as a success.
        if (response instanceof Response && ((Response) response).hasError()) {
            onFailure(request, response);
        }
        else {
            onSuccess(request, response);
        }
    }

    @Override
    public void onError(Request request, Exception error) {
        // The exception itself is passed as the failure object, so an onFailure override has to
        // check its type to tell it apart from an error answer.
        onFailure(request, error);
    }

    /**
     * Called with an answer that carries no error.
     *
     * @param request the request
     * @param response the answer
     */
    public void onSuccess(Request request, Object response) {
    }

    /**
     * Called with an answer that carries the gateway's error, or with the exception that kept
     * the request from being answered.
     *
     * @param request the request
     * @param failure the answer or the exception
     */
    public void onFailure(Request request, Object failure) {
    }
}
