/*
 * Reads a single cash summary from row 0 of the response, turning fixed columns into doubles
 * through ResponseBase.getDouble or into strings through getValue. Total cash and market value
 * catch any exception from the read and fall back to 0.0. The other numeric getters let exceptions
 * reach the caller. print lists the main balances in a fixed order.
 */
package com.valletro.trade.response;

import com.valletro.trade.CashInfo;

import java.io.PrintStream;

/**
 * The {@code CashInfoResponse} class represents a value object with
 * information of cash.
 *
 */
final class CashInfoResponse extends ResponseBase implements CashInfo {

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashInfo#getAvailableCash()
     */
    @Override
    public double getAvailableCash() {
        return super.getDouble(0, 1);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashInfo#getMarginValue()
     */
    @Override
    public double getMarginValue() {
        return super.getDouble(0, 4);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashInfo#getPurchasingPower()
     */
    @Override
    public double getPurchasingPower() {
        return super.getDouble(0, 9);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashInfo#getLimitValue()
     */
    @Override
    public double getLimitValue() {
        return super.getDouble(0, 13);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashInfo#getMarketValue()
     */
    @Override
    public double getMarketValue() {
        // Any exception while reading column 3 yields 0.0, so print can still show the remaining
        // balances.
        try {
            return super.getDouble(0, 3);
        }
        catch (Exception e) {
            return 0.0;
        }
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashInfo#getPendingValue()
     */
    @Override
    public double getPendingValue() {
        return super.getDouble(0, 7);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashInfo#getCurrencyCode()
     */
    @Override
    public String getCurrencyCode() {
        return (String) super.getValue(0, 5);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashInfo#getBaseCurrency()
     */
    @Override
    public String getBaseCurrency() {
        return (String) super.getValue(0, 22);
    }

    /**
     * Returns the total cash.
     *
     * @return the total cash
     */
    @Override
    public double getTotalCash() {
        // Same fallback as getMarketValue: an exception on column 0 gives 0.0.
        try {
            return super.getDouble(0, 0);
        }
        catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Returns the used purchasing power.
     *
     * @return the used purchasing power
     */
    public double getUsedPurchasingPower() {
        // Not part of CashInfo; print uses it, and other callers need the concrete type.
        return super.getDouble(0, 8);
    }

    /**
     * Returns the uncleared cash.
     *
     * @return the uncleared cash
     */
    public double getUnclearedCash() {
        return super.getDouble(0, 2);
    }

    /**
     * Returns the cash withdrawn.
     *
     * @return the withdrawn cash
     */
    @Override
    public double getWithdrawalAmount() {
        return super.getDouble(0, 6);
    }

    /**
     * Returns the total assets: cash and the market value of the positions.
     *
     * @return the total assets
     */
    @Override
    public double getTotalAssets() {
        return super.getDouble(0, 10);
    }

    /**
     * Returns the kind of account (cash or margin).
     *
     * @return the kind, or "" where the answer doesn't give it
     */
    @Override
    public String getMarginType() {
        // Column 11 is converted with toString rather than cast, so a non-String value still
        // works; null becomes "".
        Object value = super.getValue(0, 11);
        return null != value ? value.toString() : "";
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashInfo#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        // A null stream makes print return without output.
        if (null == out) {
            return;
        }
        out.println("Total Cash             : " + getTotalCash());
        out.println("Total Available Cash   : " + getAvailableCash());
        out.println("Total Margin Value     : " + getMarginValue());
        out.println("Total Market Value     : " + getMarketValue());
        out.println("Avi.Purchasing Power   : " + getPurchasingPower());
        out.println("Used. Purchasing Power : " + getUsedPurchasingPower());
        out.println("Uncleared cash         : " + getUnclearedCash());
        out.println("Limit value            : " + getLimitValue());
    }
    
    /**
     * Instantiates a new Cash info response.
     */
    public CashInfoResponse() {
        // The getters read columns up to 22, and 23 is passed to ResponseBase.
        super(23);
    }
}
