/*
 * Gives access to IPO enquiry records, one per row, exposing columns 1 to 9 of the selected row as
 * Strings. Columns 0 and 10 are not read. Each getter reads currentRow, so callers must move to a
 * record with selectRow before reading it.
 */
package com.valletro.trade.response;

import com.valletro.trade.IpoEnquiry;

/**
 * The {@code IpoEnquiryResponse} class represents a value object with
 * information of an IPO enquiry.
 *
 */
final class IpoEnquiryResponse extends ResponseBase implements IpoEnquiry {

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoEnquiry#getField1()
     */
    @Override
    public String getField1() {
        // Plain cast: an empty column returns null, and a non-String value throws
        // ClassCastException.
        return (String) super.getValue(super.currentRow(), 1);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoEnquiry#getField2()
     */
    @Override
    public String getField2() {
        return (String) super.getValue(super.currentRow(), 2);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoEnquiry#getField3()
     */
    @Override
    public String getField3() {
        return (String) super.getValue(super.currentRow(), 3);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoEnquiry#getField4()
     */
    @Override
    public String getField4() {
        return (String) super.getValue(super.currentRow(), 4);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.IpoEnquiry#getField5()
     */
    @Override
    public String getField5() {
        return (String) super.getValue(super.currentRow(), 5);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoEnquiry#getField9()
     */
    @Override
    public String getField9() {
        // Placed before getField6 to 8, but like them it reads the column whose index matches its
        // number.
        return (String) super.getValue(super.currentRow(), 9);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoEnquiry#getField6()
     */
    @Override
    public String getField6() {
        return (String) super.getValue(super.currentRow(), 6);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoEnquiry#getField7()
     */
    @Override
    public String getField7() {
        return (String) super.getValue(super.currentRow(), 7);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.IpoEnquiry#getField8()
     */
    @Override
    public String getField8() {
        return (String) super.getValue(super.currentRow(), 8);
    }

    /**
     * Instantiates a new IPO enquiry response.
     */
    public IpoEnquiryResponse() {
        // The getters read up to column 9, and 11 is passed to ResponseBase.
        super(11);
    }
}
