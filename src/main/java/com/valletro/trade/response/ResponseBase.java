/*
 * Holds an answer as a table of rows and columns plus an optional error, and gives subclasses
 * typed readers over it. A caller loads rows or sets an error, then selects a row, and subclass
 * getters read their columns from currentRow. Missing cells read as null for objects and as zero
 * for numbers rather than failing, and the selected row is only checked when a cell is read.
 */
package com.valletro.trade.response;

import com.valletro.trade.Response;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The base of every gateway answer: the rows of columns that the answer carries, the row that
 * the getters read, and the error that the gateway answered instead.
 */
public abstract class ResponseBase implements Response {

    /** The error message with which the gateway ends a session that another login took over. */
    private static final String ANOTHER_LOGIN = "Another user login this account!";

    /** The error with which the gateway ends a session after a password change. */
    private static final String PASSWORD_CHANGED = "SEE520";

    private final int columns;

    /**
     * Starts empty rather than null so that rowCount and print work before load.
     */
    private Object[][] rows = new Object[0][];

    private int currentRow;

    private String errorCode;

    private String errorMessage;

    protected ResponseBase() {
        this(0);
    }

    /**
     * Instantiates a new response.
     *
     * @param columns the number of columns a row is printed with (0: as many as it has)
     */
    protected ResponseBase(int columns) {
        this.columns = columns;
    }

    @Override
    public void load(Object[][] rows) {
        // A null table becomes empty, and the selection goes back to row 0.
        this.rows = null != rows ? rows : new Object[0][];
        this.currentRow = 0;
    }

    @Override
    public void setError(String code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    @Override
    public boolean hasError() {
        // Either half of the error is enough; a code with no message still counts.
        return null != errorCode || null != errorMessage;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public boolean isSessionExpired() {
        // The password-change value matches exactly in either the code or the message, but the
        // login text only as a substring of the message.
        return PASSWORD_CHANGED.equals(errorCode) || PASSWORD_CHANGED.equals(errorMessage)
                || (null != errorMessage && errorMessage.contains(ANOTHER_LOGIN));
    }

    @Override
    public int rowCount() {
        return rows.length;
    }

    @Override
    public void selectRow(int row) {
        currentRow = row;
    }

    protected int currentRow() {
        return currentRow;
    }

    /**
     * Returns the value of a column, or null where the row or the column is missing.
     */
    protected Object getValue(int row, int column) {
        // Covers every way a cell can be absent: negative or too-large row, null row, or a row
        // shorter than the column.
        if (row < 0 || row >= rows.length || null == rows[row] || column < 0 || column >= rows[row].length) {
            return null;
        }
        return rows[row][column];
    }

    private String getNumber(int row, int column) {
        Object value = getValue(row, column);
        // Thousands separators are stripped and blanks read as zero, e.g. " 1,234.5 " becomes
        // "1234.5" and null or "" becomes "0".
        String text = null != value ? value.toString().replace(",", "").trim() : "";
        return text.isEmpty() ? "0" : text;
    }

    protected float getFloat(int row, int column) {
        return Float.parseFloat(getNumber(row, column));
    }

    protected double getDouble(int row, int column) {
        return Double.parseDouble(getNumber(row, column));
    }

    protected long getLong(int row, int column) {
        // Parsed as a double and truncated toward zero, so "100.0" gives 100 and "1.9" gives 1;
        // values beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
        return (long) Double.parseDouble(getNumber(row, column));
    }

    protected int getInt(int row, int column) {
        return (int) getLong(row, column);
    }

    /**
     * Returns a column read as the given type: a Calendar parsed with the format (a date
     * pattern), the Character at the format's index, or a nested table (Object[][]).
     *
     * @return the value, or null where it is missing or doesn't parse
     */
    protected Object getObject(int row, int column, Class<?> type, Object format) {
        Object value = getValue(row, column);
        // A cell that already has the requested type comes back as it is; this is how a nested
        // Object[][] table arrives, since no conversion exists for it.
        if (null == value || type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (Calendar.class == type) {
            try {
                Calendar calendar = Calendar.getInstance();
                // The format must be a String pattern here; a new SimpleDateFormat in the default
                // locale and time zone parses the text, and text that fails to parse gives null.
                calendar.setTime(new SimpleDateFormat((String) format).parse(text));
                return calendar;
            }
            catch (ParseException e) {
                return null;
            }
        }
        if (Character.class == type) {
            int index = (Integer) format;
            // The format is an index into the text: index 0 of "S" gives 'S', and an index past
            // the end gives null.
            return index < text.length() ? Character.valueOf(text.charAt(index)) : null;
        }
        return null;
    }

    /**
     * Prints the error, or each row's columns.
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }
        if (hasError()) {
            out.println("Error        : " + errorCode + " " + errorMessage);
            return;
        }
        for (Object[] row : rows) {
            // A positive column count caps each printed row, e.g. a 20-cell row with columns 18
            // prints 18 cells; 0 prints every cell.
            int size = columns > 0 ? Math.min(columns, row.length) : row.length;
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < size; i++) {
                line.append(i > 0 ? " | " : "").append(row[i]);
            }
            out.println(line);
        }
    }
}
