/*
 * Getters read the current row of the positions answer; a caller steps through the rows with
 * selectRow, and getAverageCost rounds to the number of decimals asked for.
 */
package com.valletro.trade;

/**
 * The stock positions of an account (509), one row per stock.
 */
public interface PositionResponse extends Response {

    String getSymbol();

    String getName();

    long getQuantity();

    /**
     * Returns the average cost of the position, rounded.
     *
     * @param decimals the number of decimals kept
     * @return the average cost
     */
    double getAverageCost(int decimals);

    String getExchangeCode();

    /**
     * Returns the positions that the answer carries.
     *
     * @return the positions
     */
    PositionResponse getResult();
}
