/*
 * Exposes cash in/out records, one per row, reading columns 1 to 10 of whichever row is currently
 * selected. Callers move to a record with selectRow and then call the getters. Column 0 is never
 * read. Column 3 is the only one converted, to float, while the rest are cast to String.
 */
package com.valletro.trade.response;

import com.valletro.trade.CashIo;

/**
 * The {@code CashIoResponse} class represents a value object with
 * information of the cash in/out records.
 *
 */
final class CashIoResponse extends ResponseBase implements CashIo {

    /* (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField1()
     */
    @Override
    public String getField1() {
        return (String) super.getValue(super.currentRow(), 1);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField2()
     */
    @Override
    public String getField2() {
        return (String) super.getValue(super.currentRow(), 2);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField3()
     */
    @Override
    public float getField3() {
        // getFloat converts column 3 of the selected row; the other getters are plain String
        // casts, which throw ClassCastException if the stored value has another type.
        return super.getFloat(super.currentRow(), 3);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField4()
     */
    @Override
    public String getField4() {
        return (String) super.getValue(super.currentRow(), 4);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField5()
     */
    @Override
    public String getField5() {
        return (String) super.getValue(super.currentRow(), 5);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField6()
     */
    @Override
    public String getField6() {
        return (String) super.getValue(super.currentRow(), 6);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField7()
     */
    @Override
    public String getField7() {
        return (String) super.getValue(super.currentRow(), 7);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField8()
     */
    @Override
    public String getField8() {
        return (String) super.getValue(super.currentRow(), 8);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField9()
     */
    @Override
    public String getField9() {
        return (String) super.getValue(super.currentRow(), 9);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.CashIo#getField10()
     */
    @Override
    public String getField10() {
        return (String) super.getValue(super.currentRow(), 10);
    }

    /**
     * Instantiates a new Cash io response.
     */
    public CashIoResponse() {
        // The getters read up to column 10, and 11 is passed to ResponseBase.
        super(11);
    }
}
