/*
 * Lists exchanges, one per row, with the code, name and product name taken from columns 1 to 3 of
 * the selected row. Callers select a row before reading. print walks all rows and separates the
 * exchanges with a blank line.
 */
package com.valletro.trade.response;

import com.valletro.trade.ExchangeList;

import java.io.PrintStream;

/**
 * The {@code ExchangeListResponse} class represents a value object with
 * information of the list of exchanges.
 *
 */
final class ExchangeListResponse extends ResponseBase  implements ExchangeList {

    /**
     * Instantiates a new exchange list response.
     */
    public ExchangeListResponse() {
        // The getters read up to column 3, and 6 is passed to ResponseBase.
        super(6);
    }

    /**
     * Returns the exchange code of the current row.
     *
     * @return the exchange code
     */
    public String getExchangeCode() {
        return (String) super.getValue(super.currentRow(), 1);
    }

    /**
     * Returns the exchange name of the current row.
     *
     * @return the exchange name
     */
    public String getExchangeName() {
        return (String) super.getValue(super.currentRow(), 2);
    }

    /**
     * Returns the exchange product name of the current row.
     *
     * @return the exchange product name
     */
    public String getExchangeProductName() {
        return (String) super.getValue(super.currentRow(), 3);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.ExchangeList#print(PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }
        // rowCount is read once; with zero rows nothing is printed, and selectRow(i) sets the row
        // the getters read.
        int size = rowCount();
        for (int i = 0; i < size; i++) {
            selectRow(i);
            out.println("Exchange Code         : " + getExchangeCode());
            out.println("Exchange Name         : " + getExchangeName());
            out.println("Exchange Product Name : " + getExchangeProductName());
            out.println();
        }
    }
}
