/*
 * Holds the account code and the account data from the login; both start as empty strings, and
 * only the code can be read back.
 */
package com.valletro.android.model;

/**
 * The account that the trading service's gateway login answered.
 */
public class AccountProfile {

    private String accountCode = "";
    private String accountData = "";

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public void setAccountData(String accountData) {
        this.accountData = accountData;
    }
}
