/*
 * Carries the result of placing an order: one order number read as a String from row 0, column 0,
 * which print writes without a trailing newline.
 */
package com.valletro.trade.response;

import com.valletro.trade.PlaceOrder;

import java.io.PrintStream;

/**
 * The {@code PlaceOrderResponse} class represents a value object with
 * information of the order registered for current user.
 *
 */
final class PlaceOrderResponse extends ResponseBase implements PlaceOrder {

    /**
     * Instantiates a new place order response.
     */
    public PlaceOrderResponse() {
        super(1);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.PlaceOrder#getOrderNo()
     */
    @Override
    public String getOrderNo() {
        return (String) super.getValue(0, 0);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.PlaceOrder#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }
        // Uses print, not println, so the next output continues on the same line.
        out.print("Order ID: " + getOrderNo());
    }
}
