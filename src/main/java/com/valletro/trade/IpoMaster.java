/*
 * Twenty text getters over the IPOs open for application, named only by field number. As with
 * every answer, they read the row that selectRow last chose on the Response it extends.
 */
package com.valletro.trade;

/**
 * The IPOs open for application (606).
 */
public interface IpoMaster extends Response {

    String getField1();

    String getField2();

    String getField3();

    String getField4();

    String getField5();

    String getField6();

    String getField7();

    String getField8();

    String getField9();

    String getField10();

    String getField11();

    String getField12();

    String getField13();

    String getField14();

    String getField15();

    String getField16();

    String getField17();

    String getField18();

    String getField19();

    String getField20();
}
