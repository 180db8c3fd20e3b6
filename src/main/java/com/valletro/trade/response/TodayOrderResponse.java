/*
 * Reads the orders of the day from an 18-column row, each getter taking its fixed column from the
 * row selectRow chose; columns 4, 6, 12 and 14 to 17 have no getter. print walks all rows itself
 * and selects each in turn, so afterwards the last row stays selected.
 */
package com.valletro.trade.response;

import com.valletro.broker.OrderStatusResponse;

import java.io.PrintStream;
import java.util.Calendar;

/**
 * The {@code TodayOrderResponse} class represents a value object with
 * the orders of the day, in the columns of {@code OrderResponse}.
 *
 */
final class TodayOrderResponse extends ResponseBase implements OrderStatusResponse {

    /**
     * Instantiates a new today order response.
     */
    public TodayOrderResponse() {
        super(18);
    }

    @Override
    public String getSymbol() {
        return (String) super.getValue(super.currentRow(), 0);
    }

    @Override
    public char getSide() {
        // The side is the first character of column 1, e.g. "S" gives 'S'; an empty or missing
        // cell gives '0'.
        Character c = (Character) super.getObject(super.currentRow(), 1, Character.class, 0);
        return null != c ? c.charValue() : '0';
    }

    @Override
    public float getPrice() {
        return super.getFloat(super.currentRow(), 2);
    }

    @Override
    public long getQuantity() {
        return super.getLong(super.currentRow(), 3);
    }

    @Override
    public long getFilledQuantity() {
        return super.getLong(super.currentRow(), 5);
    }

    @Override
    public String getStatus() {
        return (String) super.getValue(super.currentRow(), 7);
    }

    @Override
    public String getExchangeCode() {
        return (String) super.getValue(super.currentRow(), 8);
    }

    @Override
    public String getOrderNo() {
        return (String) super.getValue(super.currentRow(), 9);
    }

    @Override
    public String getTradeType() {
        String s = (String) super.getValue(super.currentRow(), 10);
        // Trimmed and never null: a missing column gives the empty string.
        return null != s ? s.trim() : "";
    }

    @Override
    public Calendar getOrderTime() {
        // Parsed with a fixed pattern; text in any other form gives null, not an exception.
        return (Calendar) super.getObject(super.currentRow(), 11, Calendar.class, "yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public String getName() {
        return (String) super.getValue(super.currentRow(), 13);
    }

    @Override
    public void print(PrintStream out) {
        // Errors and a null stream fall back to the base print, which shows the error line or
        // nothing.
        if (null == out || hasError()) {
            super.print(out);
            return;
        }
        int size = rowCount();
        for (int i = 0; i < size; i++) {
            selectRow(i);
            out.println("OrderID      : " + getOrderNo());
            out.println("Product Code : " + getSymbol());
            out.println("Product Name : " + getName());
            out.println("Buy/Sell Ind : " + getSide());
            out.println("Qty          : " + getQuantity());
            out.println("Exec.Qty     : " + getFilledQuantity());
            out.println("Price        : " + getPrice());
            out.println("Status       : " + getStatus());
            out.println("Exchange     : " + getExchangeCode());
            out.println("Trade Type   : " + getTradeType());
        }
    }
}
