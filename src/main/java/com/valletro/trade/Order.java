/*
 * Getters for one order: time as a Calendar, side as a char, quantities as long, prices as float;
 * getTrades returns its executions as a further answer.
 */
package com.valletro.trade;

import java.util.Calendar;

/**
 * One order with its trades (505).
 */
public interface Order extends Response {

    Calendar getCreatedTime();

    String getStatus();

    char getBuySellIndicator();

    long getExecutedQty();

    String getOrderId();

    float getPrice();

    String getProductCode();

    String getProductName();

    long getQuantity();

    float getExecutedPrice();

    String getRejectReason();

    int getLotSize();

    String getTradeType();

    TradeExecutions getTrades();
}
