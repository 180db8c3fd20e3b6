/*
 * Lists currencies with their exchange rates, one per row, reading columns 1 to 3 of the selected
 * row. print visits each row in turn and shows the id, the rate and the base-currency flag.
 */
package com.valletro.trade.response;

import com.valletro.trade.CurrencyRate;

import java.io.PrintStream;

/**
 * The {@code CurrencyRateResponse} class represents a value object with
 * information of the exchange rate of the currency id selected.
 *
 */
final class CurrencyRateResponse extends ResponseBase implements CurrencyRate {

    /**
     * Returns the currency id of the current row.
     *
     * @return the currency id
     */
    public String getCurrencyId() {
        return (String) super.getValue(super.currentRow(), 1);
    }

    /**
     * Returns the currency rate of the current row.
     *
     * @return the currency rate
     */
    public float getCurrencyRate() {
        return super.getFloat(super.currentRow(), 2);
    }

    /**
     * Returns true, if the currency of the current row is the base currency.
     *
     * @return true, if is base currency
     */
    public boolean isBaseCurrency() {
        // Only the exact string "Y" counts, so "y", "N" or a missing value all give false; calling
        // equals on the constant avoids a NullPointerException on null.
        return "Y".equals(super.getValue(super.currentRow(), 3));
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CurrencyRate#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }
        // With zero rows nothing is printed; each pass selects row i so the getters read that row.
        int size = rowCount();
        for (int i = 0; i < size; i++) {
            selectRow(i);
            out.println("Currency ID  : " + getCurrencyId());
            out.println("Currency Rate: " + getCurrencyRate());
            out.println("Base Currency: " + isBaseCurrency());
        }
    }

    /**
     * Instantiates a new currency rate response.
     */
    public CurrencyRateResponse() {
        // The getters read up to column 3, and 6 is passed to ResponseBase.
        super(6);
    }
}
