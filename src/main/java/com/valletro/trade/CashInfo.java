package com.valletro.trade;

/**
 * The cash summary of an account (507).
 */
public interface CashInfo extends Response {

    double getAvailableCash();

    double getMarginValue();

    double getPurchasingPower();

    double getLimitValue();

    double getMarketValue();

    double getPendingValue();

    String getCurrencyCode();

    String getBaseCurrency();

    double getTotalCash();
}
