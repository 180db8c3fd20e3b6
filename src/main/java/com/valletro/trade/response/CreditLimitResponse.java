/*
 * Holds a single credit limit read as a String from row 0, column 0, and prints it on one labelled
 * line; a null stream is ignored.
 */
package com.valletro.trade.response;

import com.valletro.trade.CreditLimit;

import java.io.PrintStream;

/**
 * The {@code CreditLimitResponse} class represents a value object with
 * information of the status of credit limit.
 *
 */
final class CreditLimitResponse extends ResponseBase implements CreditLimit  {
    
    /**
     * Returns the trading credit limit.
     *
     * @return the trading credit limit
     */
    public String getCreditLimit() {
        return (String) super.getValue(0, 0);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CreditLimit#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }
        out.println("trading credit limit      : " + getCreditLimit());
    }
    
    /**
     * Instantiates a new Credit limit response.
     */
    public CreditLimitResponse() {
        // Only column 0 is read, and 1 is passed to ResponseBase.
        super(1);
    }
}
