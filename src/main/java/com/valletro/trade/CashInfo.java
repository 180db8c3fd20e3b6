/*
 * Read-only getters over an account's cash summary, with amounts as doubles and currencies as text
 * codes. Where a getter is documented, it names the column it reads; the other getters leave the
 * column to the implementation.
 */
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

    /** Returns the cash paid in that has not cleared yet (col 2). */
    double getUnclearedCash();

    /** Returns the cash withdrawn (col 6). */
    double getWithdrawalAmount();

    /** Returns the purchasing power that pending orders hold (col 8). */
    double getUsedPurchasingPower();

    /** Returns the total assets: cash and the market value of the positions (col 10). */
    double getTotalAssets();

    /** Returns the kind of account, e.g. cash or margin (col 11); empty where not given. */
    String getMarginType();
}
