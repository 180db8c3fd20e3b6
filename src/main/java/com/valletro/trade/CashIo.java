/*
 * Getters over cash in/out records, known only by field number; all return text except getField3,
 * a float.
 */
package com.valletro.trade;

/**
 * The cash in/out records (602).
 */
public interface CashIo extends Response {

    String getField1();

    String getField2();

    float getField3();

    String getField4();

    String getField5();

    String getField6();

    String getField7();

    String getField8();

    String getField9();

    String getField10();
}
