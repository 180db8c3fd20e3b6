/*
 * Contract for every gateway answer: load supplies the rows, setError records a failure in their
 * place, and subtype getters read whichever row selectRow picked last. In ResponseBase an expired
 * session always also counts as an error, so a caller must test isSessionExpired before hasError
 * to tell the two apart.
 */
package com.valletro.trade;

import java.io.PrintStream;
import java.io.Serializable;

/**
 * An answer of the trade gateway: rows of columns, or an error.
 */
public interface Response extends Serializable {

    /**
     * Loads the rows of the answer, each an array of columns.
     *
     * @param rows the rows
     */
    void load(Object[][] rows);

    /**
     * Sets the error that the gateway answered.
     *
     * @param code the error code
     * @param message the error message
     */
    void setError(String code, String message);

    boolean hasError();

    String getErrorCode();

    String getErrorMessage();

    /**
     * Returns true, if the gateway ended the session (another login, or a changed password).
     *
     * @return true, if the session has expired
     */
    boolean isSessionExpired();

    int rowCount();

    void selectRow(int row);

    /**
     * Prints the answer.
     *
     * @param out the stream to print to
     */
    void print(PrintStream out);
}
