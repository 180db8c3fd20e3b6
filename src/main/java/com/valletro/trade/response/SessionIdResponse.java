/*
 * Wraps a session id, read as a String from column 0 of the selected row, with a one-line print
 * that does nothing for a null stream. No constructor is declared, so ResponseBase's no-argument
 * constructor is used.
 */
package com.valletro.trade.response;

import com.valletro.trade.SessionId;

import java.io.PrintStream;

/**
 * The {@code SessionIdResponse} class represents a value object with
 * information of the session id of current stage.
 *
 */
public class SessionIdResponse extends ResponseBase implements SessionId {

    /* (non-Javadoc)
     * @see com.valletro.trade.SessionId#getSessionId()
     */
    @Override
    public String getSessionId() {
        return (String) super.getValue(super.currentRow(), 0);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.SessionId#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }
        out.println("Session ID             : " + getSessionId());
    }
}
