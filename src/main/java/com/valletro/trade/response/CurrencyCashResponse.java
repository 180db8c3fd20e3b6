/*
 * Presents cash balances broken down by currency, one currency per row. Every getter reads the
 * currently selected row, so callers choose a row with selectRow first. print does this itself,
 * walking rows 0 to rowCount minus 1 and writing one block per currency. Amounts come from
 * getDouble, the rate from getFloat and the identifiers as Strings.
 */
package com.valletro.trade.response;

import com.valletro.trade.CurrencyCash;

import java.io.PrintStream;

/**
 * The {@code CurrencyCashResponse} class represents a value object with
 * information of cash by currency.
 *
 */
final class CurrencyCashResponse extends ResponseBase implements CurrencyCash {

    /**
     * Instantiates a new currency cash response.
     */
    public CurrencyCashResponse() {
        // The getters read columns 1 to 10, and 15 is passed to ResponseBase.
        super(15);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CurrencyCash#getAvailableCash()
     */
    @Override
    public double getAvailableCash() {
        return super.getDouble(super.currentRow(), 3);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CurrencyCash#getCurrencyId()
     */
    @Override
    public String getCurrencyId() {
        return (String) super.getValue(super.currentRow(), 1);
    }

    /**
     * Returns the currency rate.
     *
     * @return the currency rate
     */
    public float getCurrencyRate() {
        // The rate is read with getFloat, so it has float precision while the amounts are doubles.
        return super.getFloat(super.currentRow(), 2);
    }

    /**
     * Returns the uncleared Cash.
     *
     * @return the uncleared Cash
     */
    public double getUnclearedCash() {
        return super.getDouble(super.currentRow(), 5);
    }

    /**
     * Returns the net trade amount.
     *
     * @return the net trade amount
    */
    public double getNetTradeAmount() {
        return super.getDouble(super.currentRow(), 6);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CurrencyCash#getTotalCash()
     */
    @Override
    public double getTotalCash() {
        return super.getDouble(super.currentRow(), 4);
    }

    /**
     * Returns the withdrawal request.
     *
     * @return the withdrawal request
     */
    public double getWithdrawalRequest() {
        return super.getDouble(super.currentRow(), 7);
    }

    /**
     * Returns the unpresented.
     *
     * @return the unpresented
     */
    public double getUnpresented() {
        return super.getDouble(super.currentRow(), 8);
    }

    /**
     * Returns the cash base.
     *
     * @return the cash base
     */
    public String getCashBase() {
        return (String) super.getValue(super.currentRow(), 9);
    }

    /**
     * Returns the reference.
     *
     * @return the reference
     */
    public String getReference() {
        return (String) super.getValue(super.currentRow(), 10);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CurrencyCash#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }

        // rowCount is read once before the loop; with zero rows nothing is printed.
        int size = rowCount();
        for (int i = 0; i < size; i++) {
            // Every getter below reads currentRow, so this call decides which currency the block
            // shows.
            selectRow(i);

            out.println("Currency ID    : " + getCurrencyId());
            out.println("Total Cash     : " + getTotalCash());
            out.println("Currency Rate  : " + getCurrencyRate());
            out.println("Uncleared Cash : " + getUnclearedCash());
            out.println("T.Net Trade Amt: " + getNetTradeAmount());
            out.println("Available cash : " + getAvailableCash());
            out.println("Cash (Base)    : " + getCashBase());
            out.println("Unpresented    : " + getUnpresented());
            out.println("Withdrawal Req : " + getWithdrawalRequest());
            out.println("Reference      : " + getReference());
            out.println();
        }
    }
}
