/*
 * Adds only the order number to the shared error and row handling.
 */
package com.valletro.trade;

/**
 * The answer to a new order (501).
 */
public interface PlaceOrder extends Response {

    String getOrderNo();
}
