/*
 * Holds the symbol and a full-refresh mark shared by both kinds of streamed side. The feed side
 * sets the mark, and the view that draws the side reads and clears it, so one draw consumes it.
 */
package com.valletro.android.model;

/**
 * The base of one side, ask or bid, of what the quote feed streams for a symbol: its order book
 * side ({@link QuoteSide}) or its broker queue ({@link BrokerQueue}).
 */
public abstract class StreamedSide {

    private final String symbol;
    /**
     * Volatile so that a mark set on one thread is seen by the thread that draws.
     */
    private volatile boolean fullRefresh;

    /**
     * @param symbol the six-digit symbol
     */
    protected StreamedSide(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Returns true while the side must be drawn from scratch (a new symbol or a snapshot; for a
     * broker queue also a change of how brokers are shown); the view that draws it clears the mark.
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
