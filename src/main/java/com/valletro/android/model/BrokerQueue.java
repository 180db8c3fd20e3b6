package com.valletro.android.model;

/**
 * One side of a symbol's broker queue as the quote feed streams it: the broker numbers queued on
 * the asks or the bids, in queue order. An entry that starts with '+' is not a broker but marks
 * where the queue of the price level that many spreads from the best one begins (e.g. "+1").
 */
public class BrokerQueue {

    private final String symbol;
    private final boolean ask;
    private volatile String[] entries = new String[0];
    private volatile boolean fullRefresh;

    /**
     * @param symbol the six-digit symbol
     * @param ask true for the ask side, false for the bid side
     */
    public BrokerQueue(String symbol, boolean ask) {
        this.symbol = symbol;
        this.ask = ask;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isAsk() {
        return ask;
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
        return entry.startsWith("+");
    }

    /**
     * Returns true while the queue must be drawn from scratch (a new symbol, a snapshot, or a
     * change of how brokers are shown).
     *
     * @return true for a full refresh
     */
    public boolean isFullRefresh() {
        return fullRefresh;
    }

    public void setFullRefresh(boolean fullRefresh) {
        this.fullRefresh = fullRefresh;
    }
}
