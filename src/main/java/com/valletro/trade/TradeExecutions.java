/*
 * Execution price and quantity, read row by row through selectRow.
 */
package com.valletro.trade;

/**
 * The trades of an order.
 */
public interface TradeExecutions extends Response {

    float getPrice();

    long getQuantity();
}
