package com.valletro.android.model;

/**
 * One trade of an order, the element type of the order details screen's transaction list.
 */
public class TransactionRecord {
}
