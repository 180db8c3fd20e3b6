/*
 * Exposes IPO master records, one per row, as twenty String columns, 1 through 20, of the
 * currently selected row. Every getter is the same cast over getValue with a fixed index. A caller
 * picks a record with selectRow and then reads the fields it needs. Column 0 is not read. A getter
 * returns null where its column is empty, and a non-String value makes the cast throw
 * ClassCastException.
 */
package com.valletro.trade.response;

import com.valletro.trade.IpoMaster;

/**
 * The {@code IpoMasterResponse} class represents a value object with
 * information of the IPO master records.
 *
 */
final class IpoMasterResponse extends ResponseBase implements IpoMaster {

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField1()
     */
    @Override
    public String getField1() {
        // Reads the current row rather than row 0, so the result changes when the selection moves.
        return (String) super.getValue(super.currentRow(), 1);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField2()
     */
    @Override
    public String getField2() {
        return (String) super.getValue(super.currentRow(), 2);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField3()
     */
    @Override
    public String getField3() {
        return (String) super.getValue(super.currentRow(), 3);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField4()
     */
    @Override
    public String getField4() {
        return (String) super.getValue(super.currentRow(), 4);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField5()
     */
    @Override
    public String getField5() {
        return (String) super.getValue(super.currentRow(), 5);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField6()
     */
    @Override
    public String getField6() {
        return (String) super.getValue(super.currentRow(), 6);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField7()
     */
    @Override
    public String getField7() {
        return (String) super.getValue(super.currentRow(), 7);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField8()
     */
    @Override
    public String getField8() {
        return (String) super.getValue(super.currentRow(), 8);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField9()
     */
    @Override
    public String getField9() {
        return (String) super.getValue(super.currentRow(), 9);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField10()
     */
    @Override
    public String getField10() {
        // getFieldN always reads column N; keeping that rule means a new getter needs only the
        // next index.
        return (String) super.getValue(super.currentRow(), 10);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField11()
     */
    @Override
    public String getField11() {
        return (String) super.getValue(super.currentRow(), 11);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField12()
     */
    @Override
    public String getField12() {
        return (String) super.getValue(super.currentRow(), 12);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField13()
     */
    @Override
    public String getField13() {
        return (String) super.getValue(super.currentRow(), 13);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField14()
     */
    @Override
    public String getField14() {
        return (String) super.getValue(super.currentRow(), 14);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField15()
     */
    @Override
    public String getField15() {
        return (String) super.getValue(super.currentRow(), 15);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField16()
     */
    @Override
    public String getField16() {
        return (String) super.getValue(super.currentRow(), 16);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField17()
     */
    @Override
    public String getField17() {
        return (String) super.getValue(super.currentRow(), 17);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField18()
     */
    @Override
    public String getField18() {
        return (String) super.getValue(super.currentRow(), 18);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField19()
     */
    @Override
    public String getField19() {
        return (String) super.getValue(super.currentRow(), 19);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoMaster#getField20()
     */
    @Override
    public String getField20() {
        // Column 20 is the highest index read, which fits the 21 passed to ResponseBase.
        return (String) super.getValue(super.currentRow(), 20);
    }

    /**
     * Instantiates a new IPO master response.
     */
    public IpoMasterResponse() {
        // 21 covers column indices 0 to 20.
        super(21);
    }
}
