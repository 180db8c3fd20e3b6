/*
 * A mutable holder of one currency's formatted balances, filled through setters and read back
 * unchanged. All three fields start as "", so a field never set reads empty rather than null.
 */
package com.valletro.android.model;

/**
 * The cash of the account in one currency, as the portfolio's currency list shows it: the
 * balances are already formatted.
 */
public class CurrencyCashItem {

    private String currency = "";
    /**
     * Kept as text exactly as given, and no arithmetic happens here, so sums or comparisons need
     * the caller to parse the values first.
     */
    private String balance = "";
    private String availableBalance = "";

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * Returns the available balance.
     *
     * @return the balance, or "" where the answer didn't give it
     */
    public String getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(String availableBalance) {
        this.availableBalance = availableBalance;
    }
}
