/*
 * Holds the executions of an order, one per row: trade id, price, quantity, time and charge from
 * columns 1 to 5 of the selected row. OrderResponse creates one and fills it through load with the
 * nested rows of an order. print walks every row. No constructor is declared, so ResponseBase's
 * no-argument constructor is used.
 */
package com.valletro.trade.response;

import com.valletro.trade.TradeExecutions;

import java.io.PrintStream;
import java.util.Calendar;

/**
 * The {@code OrderExecutionResponse} class represents a value object with
 * information of the execution of order.
 *
 */
final class OrderExecutionResponse extends ResponseBase implements TradeExecutions {

    /**
     * Returns the trade id of the current row.
     *
     * @return the trade id
     */
    public String getTradeId() {
        return (String) super.getValue(currentRow(), 1);
    }

    /**
     * Returns the execution time of the current row.
     *
     * @return the execution time
     */
    public Calendar getTimestamp() {
        // Column 4 is parsed with a date-and-time pattern; print checks for null before calling
        // getTime.
        return (Calendar) super.getObject(currentRow(), 4, Calendar.class, "yyyy-MM-dd HH:mm:ss");
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.TradeExecutions#getPrice()
     */
    @Override
    public float getPrice() {
        return super.getFloat(currentRow(), 2);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.TradeExecutions#getQuantity()
     */
    @Override
    public long getQuantity() {
        return super.getLong(currentRow(), 3);
    }

    /**
     * Returns the charge of the current row.
     *
     * @return the charge
     */
    public double getCharge() {
        return super.getDouble(currentRow(), 5);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.TradeExecutions#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }
        // rowCount is read once; each pass selects row i so the getters read that execution.
        int size = rowCount();
        for (int i = 0; i < size; i++) {
            selectRow(i);
            out.println("TradeID      : " + getTradeId());
            out.println("Qty          : " + getQuantity());
            out.println("Price        : " + getPrice());
            out.println("Charge       : " + getCharge());
            out.println("C.Timestamp  : " + (getTimestamp() != null ? getTimestamp().getTime() : ""));
        }
    }
}
