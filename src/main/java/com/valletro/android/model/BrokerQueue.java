/*
 * Keeps one side's broker queue as an array that the feed replaces whole. Because the field is
 * volatile and the setter turns null into an empty array, readers see either the old array or the
 * new one and never null. While walking the entries, callers use isSpreadMarker to tell
 * price-level markers from broker numbers.
 */
package com.valletro.android.model;

/**
 * One side of a symbol's broker queue as the quote feed streams it: the broker numbers queued on
 * the asks or the bids, in queue order. An entry that starts with '+' is not a broker but marks
 * where the queue of the price level that many spreads from the best one begins (e.g. "+1").
 */
public class BrokerQueue extends StreamedSide {

    private volatile String[] entries = new String[0];

    /**
     * @param symbol the six-digit symbol
     */
    public BrokerQueue(String symbol) {
        super(symbol);
    }

    /**
     * Returns the entries in queue order; the array is never changed after it is set.
     *
     * @return the entries, empty if the queue is
     */
    public String[] getEntries() {
        return entries;
    }

    public void setEntries(String[] entries) {
        this.entries = entries != null ? entries : new String[0];
    }

    /**
     * Returns true for an entry that marks a price level rather than naming a broker.
     *
     * @param entry an entry of the queue
     * @return true for a spread marker
     */
    public static boolean isSpreadMarker(String entry) {
        // An empty string does not start with '+' and so counts as a broker entry.
        return entry.startsWith("+");
    }
}
