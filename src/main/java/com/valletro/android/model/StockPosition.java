/*
 * Joins the gateway's holding figures and the quote's fields in one mutable holder. The holding
 * fields start as "" or 0, while the quote text fields start null, which lets a reader tell a
 * position whose quote hasn't arrived yet. No value is derived here: market value or profit
 * against averageCost must be computed by the caller, after parsing lastPrice from its text.
 */
package com.valletro.android.model;

/**
 * One stock position of the portfolio: what the gateway holds for the account (symbol, name,
 * quantity, average cost, exchange), and the quote the quote service gave for it (last price and
 * change), shown in the portfolio's stock list.
 */
public class StockPosition {

    private String symbol = "";
    private String name = "";
    private long quantity;
    private double averageCost;
    private String exchangeCode = "";
    private String lastPrice;
    private String changeText;
    private String changePercentText;
    private String sign;
    /**
     * Defaults to 0 rather than null, so unlike the text fields it can't show whether a quote
     * came; check lastPrice for that.
     */
    private float changeValue;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public double getAverageCost() {
        return averageCost;
    }

    public void setAverageCost(double averageCost) {
        this.averageCost = averageCost;
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    /**
     * Returns the last price of the quote.
     *
     * @return the price, or null until a quote arrived
     */
    public String getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(String lastPrice) {
        this.lastPrice = lastPrice;
    }

    /**
     * Returns the change from the previous close, formatted; negative values carry their "-".
     *
     * @return the change, or null until a quote arrived
     */
    public String getChangeText() {
        return changeText;
    }

    public void setChangeText(String changeText) {
        this.changeText = changeText;
    }

    public String getChangePercentText() {
        return changePercentText;
    }

    public void setChangePercentText(String changePercentText) {
        this.changePercentText = changePercentText;
    }

    /**
     * Returns "+" for a rise; otherwise null or empty (a fall's text carries its own "-").
     *
     * @return the sign
     */
    public String getSign() {
        // A rise is shown as sign plus changeText, so "+" with "0.25" reads "+0.25". A fall's text
        // "-0.25" already has its sign, leaving sign null or empty.
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public float getChangeValue() {
        return changeValue;
    }

    public void setChangeValue(float changeValue) {
        this.changeValue = changeValue;
    }
}
