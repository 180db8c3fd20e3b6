/*
 * Lists of status codes that decide which order actions the status screen offers. Codes are
 * compared as exact strings, so every numeric queued code has to be listed on its own.
 * MODIFY_ONLY_STATUS is empty, so no code ever matches it.
 */
package com.valletro.android;

/**
 * The order status codes grouped by what the order status screen offers for them besides the
 * details: modify and cancel, cancel only, or modify only. A code in no group offers the details
 * alone.
 */
public final class OrderStatusGroups {

    /**
     * Orders still open at the exchange: new, queued (also the numeric queued codes the queue
     * filter lists) and partially executed, whose rest can still change.
     */
    public static final String[] MODIFY_AND_CANCEL_STATUS = {
        "NEW", "Q", "PEX", "301", "311", "313", "321", "322", "323"
    };

    /** Orders waiting for the broker's approval: they can be withdrawn, not changed. */
    public static final String[] CANCEL_ONLY_STATUS = {"WA"};

    /** No status allows a change without also allowing a cancel. */
    public static final String[] MODIFY_ONLY_STATUS = {};

    private OrderStatusGroups() {
    }
}
