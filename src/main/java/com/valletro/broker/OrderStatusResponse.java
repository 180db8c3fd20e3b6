/*
 * Declares only getters over one order row, with the price as a float, the quantities as longs,
 * the side as a single char and the order time as a Calendar.
 */
package com.valletro.broker;

import com.valletro.trade.Response;

import java.util.Calendar;

/**
 * The orders of the day (504), one row per order.
 */
public interface OrderStatusResponse extends Response {

    String getOrderNo();

    String getSymbol();

    String getName();

    float getPrice();

    long getQuantity();

    long getFilledQuantity();

    char getSide();

    String getStatus();

    Calendar getOrderTime();

    String getTradeType();

    String getExchangeCode();
}
