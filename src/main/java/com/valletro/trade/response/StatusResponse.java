/*
 * Decides whether a request succeeded by comparing the text in row 0, column 0 with "Success",
 * ignoring case.
 */
package com.valletro.trade.response;

import com.valletro.trade.StatusCheck;

/**
 * The {@code StatusResponse} class represents a value object with
 * information of status check.
 *
 */
final class StatusResponse extends ResponseBase implements StatusCheck {

    /**
     * Returns true, if the request succeeded.
     *
     * @return true, if is success
     */
    @Override
    public boolean isSuccess() {
        // equalsIgnoreCase returns false for null, so "SUCCESS" gives true while a missing or
        // different value gives false.
        return "Success".equalsIgnoreCase((String) super.getValue(0, 0));
    }

    /**
     * Instantiates a new status response.
     */
    public StatusResponse() {
        super(1);
    }
}
