/*
 * Reads the positions answer as five columns (symbol, name, quantity, average cost and exchange),
 * each getter taking its column from the row selectRow chose. getResult returns this object, so
 * the positions and the answer that carries them are one and the same.
 */
package com.valletro.trade.response;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The {@code PositionResponse} class represents a value object with
 * the stock positions of an account.
 *
 */
final class PositionResponse extends ResponseBase implements com.valletro.trade.PositionResponse {

    /**
     * Instantiates a new position response.
     */
    public PositionResponse() {
        super(5);
    }

    @Override
    public String getSymbol() {
        return (String) super.getValue(super.currentRow(), 0);
    }

    @Override
    public String getName() {
        return (String) super.getValue(super.currentRow(), 1);
    }

    @Override
    public long getQuantity() {
        return super.getLong(super.currentRow(), 2);
    }

    @Override
    public double getAverageCost(int decimals) {
        // BigDecimal.valueOf rounds the decimal text of the double, e.g. 12.3445 kept to 3
        // decimals under HALF_UP gives 12.345; a missing cell reads as 0.0.
        return BigDecimal.valueOf(super.getDouble(super.currentRow(), 3))
                .setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public String getExchangeCode() {
        return (String) super.getValue(super.currentRow(), 4);
    }

    @Override
    public com.valletro.trade.PositionResponse getResult() {
        return this;
    }

    @Override
    public void print(PrintStream out) {
        // A null stream or an error goes to the base print, which prints nothing or the error
        // line.
        if (null == out || hasError()) {
            super.print(out);
            return;
        }
        int size = rowCount();
        for (int i = 0; i < size; i++) {
            selectRow(i);
            out.println("Product Code : " + getSymbol());
            out.println("Product Name : " + getName());
            out.println("Qty          : " + getQuantity());
            out.println("Avg. Cost    : " + getAverageCost(3));
            out.println("Exchange     : " + getExchangeCode());
        }
    }
}
