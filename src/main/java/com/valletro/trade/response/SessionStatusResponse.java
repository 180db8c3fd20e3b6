/*
 * Exposes two String values, ERND from column 0 and ESESS from column 1 of the selected row, and
 * prints them on labelled lines; a null stream produces no output. As in SessionIdResponse, the
 * implicit constructor calls ResponseBase's no-argument constructor.
 */
package com.valletro.trade.response;

import com.valletro.trade.SessionStatus;

import java.io.PrintStream;

/**
 * <p>
 * The {@code SessionStatusResponse} class represents a value object with
 * information of a session status.
 * </p>
 *
 */
public class SessionStatusResponse extends ResponseBase implements SessionStatus {

    /* (non-Javadoc)
     * @see com.valletro.trade.SessionStatus#getErnd()
     */
    @Override
    public String getErnd() {
        // A plain cast: an empty column returns null and prints as "null".
        return (String) super.getValue(super.currentRow(), 0);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.SessionStatus#getEsess()
     */
    @Override
    public String getEsess() {
        return (String) super.getValue(super.currentRow(), 1);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.SessionStatus#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }
        out.println("ERND             : " + getErnd());
        out.println("ESESS            : " + getEsess());
    }
}
