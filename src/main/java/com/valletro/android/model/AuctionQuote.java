/*
 * Keeps one symbol's latest auction price, volume and session as strings that the feed overwrites
 * one at a time. Each field is volatile and each setter turns null into an empty string, so
 * readers on other threads never see null. The three values need not come from the same update.
 * isActive only checks that the session is not empty.
 */
package com.valletro.android.model;

/**
 * The auction state of a symbol as the quote feed streams it: the indicative equilibrium price
 * and volume of the running auction session (pre-opening or closing), blank outside one.
 */
public class AuctionQuote {

    private final String symbol;
    private volatile String price = "";
    private volatile String volume = "";
    private volatile String session = "";

    /**
     * @param symbol the six-digit symbol
     */
    public AuctionQuote(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price != null ? price : "";
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume != null ? volume : "";
    }

    /**
     * Returns the auction session: "POS" pre-opening, "CAS" closing, blank outside one.
     *
     * @return the session
     */
    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session != null ? session : "";
    }

    /**
     * Returns true while an auction session runs.
     *
     * @return true in an auction
     */
    public boolean isActive() {
        return session.length() > 0;
    }
}
