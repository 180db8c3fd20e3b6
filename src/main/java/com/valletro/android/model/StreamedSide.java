package com.valletro.android.model;

/**
 * The base of one side, ask or bid, of what the quote feed streams for a symbol: its order book
 * side ({@link QuoteSide}) or its broker queue ({@link BrokerQueue}).
 */
public abstract class StreamedSide {

    private final String symbol;
    private final boolean ask;
    private volatile boolean fullRefresh;

    /**
     * @param symbol the six-digit symbol
     * @param ask true for the ask side, false for the bid side
     */
    protected StreamedSide(String symbol, boolean ask) {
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
