package com.valletro.android.model;

import java.io.Serializable;

/**
 * One trade of an order: the price and quantity it was executed at.
 */
public class TransactionRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private float price;
    private long quantity;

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
}
