/*
 * Read-only view of the trade login answer: account, quote-service login, session and
 * password-policy values, almost all returned as text. The quote-service password alone comes back
 * as a char array.
 */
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

    String getUserCode();

    String getPasswordPositions();

    String getRegistrationRequired();

    String getChangePasswordRequired();

    String getPasswordExpiryEnabled();

    String getPasswordExpiryMessage();

    String getPasswordReminder();

    String getField13Alt();

    String getPasswordExpiring();

    String getField15Alt();

    String getField17Alt();

    String getRegistrationExpiry();

    String getAccountCode();

    String getPasswordReminderOption();

    String getTypeId();

    String getField6();

    String getAuthMethod();

    String getLoginName();

    String getPhoneNumber();

    String getOtpContact();

    String getStatus();

    String getTimer();

    String getMessage();
}
