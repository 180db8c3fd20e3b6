/*
 * A mutable record per order, filled through setters and read back unchanged. It mixes text ids, a
 * float price, long quantities, and the status name and colour the screen shows beside the raw
 * status. Being Serializable lets a list of them travel in the broadcast the class comment names.
 */
package com.valletro.android.model;

import java.io.Serializable;

/**
 * One order of the order status list: what the gateway answered for it (504), and the status
 * name and colour the screen shows. The trading service broadcasts a list of these under
 * "stock_list".
 */
public class OrderStatusRecord implements Serializable {

    /**
     * A fixed version id lets a serialized record still read back after compatible changes to the
     * class. Changing it makes earlier serialized forms fail to read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Text fields start null, numbers at zero and buy at false until the setters run; no setter
     * checks its value.
     */
    private String orderNo;
    private String name;
    private String symbol;
    private float price;
    private long quantity;
    /**
     * Kept apart from quantity; nothing here holds it at or below quantity.
     */
    private long filledQuantity;
    private boolean buy;
    private String status;
    private String tradeType;
    private String exchangeCode;
    private int statusColor;
    private String statusName;
    private String date;
    private String time;
    /**
     * The sort key, set separately from the date and time texts. A caller that changes one should
     * set the others too, or the sort order and the shown time disagree.
     */
    private long timeMillis;
    private String dateTime;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public long getFilledQuantity() {
        return filledQuantity;
    }

    public void setFilledQuantity(long filledQuantity) {
        this.filledQuantity = filledQuantity;
    }

    public boolean isBuy() {
        return buy;
    }

    public void setBuy(boolean buy) {
        this.buy = buy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    public int getStatusColor() {
        return statusColor;
    }

    public void setStatusColor(int statusColor) {
        this.statusColor = statusColor;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns when the order was placed, the key the time sorts use.
     *
     * @return the time in milliseconds since the epoch
     */
    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
