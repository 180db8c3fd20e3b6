/*
 * Holds the startup answer's price bands as raw rows with no getters of its own; printing shows
 * only the first three columns of each row.
 */
package com.valletro.trade.response;

import com.valletro.protocol.SessionResponse;

/**
 * The {@code SpreadTableResponse} class represents the answer to the startup request (506): the
 * price bands of the spread table, one row each.
 *
 */
final class SpreadTableResponse extends ResponseBase implements SessionResponse {

    /**
     * Instantiates a new spread table response.
     */
    public SpreadTableResponse() {
        super(3);
    }
}
