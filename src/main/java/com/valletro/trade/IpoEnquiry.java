/*
 * Numbered text getters over IPO applications; getField9 is declared between getField5 and
 * getField6.
 */
package com.valletro.trade;

/**
 * The IPO applications (608).
 */
public interface IpoEnquiry extends Response {

    String getField1();

    String getField2();

    String getField3();

    String getField4();

    String getField5();

    String getField9();

    String getField6();

    String getField7();

    String getField8();
}
