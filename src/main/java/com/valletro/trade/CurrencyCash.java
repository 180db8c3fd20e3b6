/*
 * Getters for one currency's id and its available and total cash.
 */
package com.valletro.trade;

/**
 * The cash of an account by currency (508).
 */
public interface CurrencyCash extends Response {

    double getAvailableCash();

    String getCurrencyId();

    double getTotalCash();
}
