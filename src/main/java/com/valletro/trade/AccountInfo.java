package com.valletro.trade;

/**
 * The trade login answer (500, 524): account, quote-service credentials and session.
 */
public interface AccountInfo extends Response {

    String getAccountId();

    String getMdpUserId();

    char[] getMdpPassword();

    String getSessionId();

    String getField7();

    String getField9();

    String getField10();

    String getField11();

    String getField13();

    String getField15();

    String getField16();

    String getField17();

    String getField13Alt();

    String getField14();

    String getField15Alt();

    String getField17Alt();

    String getField2();

    String getAccountCode();

    String getField18();

    String getField19();

    String getField6();

    String getField8();
}
