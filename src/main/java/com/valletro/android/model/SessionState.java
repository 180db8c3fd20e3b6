/*
 * A plain mutable holder of the quote-service session, with no logic of its own. The two login
 * values come from the trade login and the rest from the quote login's answer. String fields start
 * as "" and the ints at 0, so before that answer getUserType returns 0, outside the documented
 * tiers 1 to 3.
 */
package com.valletro.android.model;

/**
 * The quote-service session: the login id and credential that the trade login handed over, and
 * what the quote service's login ("13") answered for them.
 */
public class SessionState {

    private String loginId = "";
    private String credential = "";
    private String accountType = "";
    private int userType;
    /**
     * primaryFlag and secondaryFlag are stored and returned exactly as given, with no range check.
     */
    private int primaryFlag;
    private int secondaryFlag;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * Returns the user's tier: 1 enterprise snapshot quotes, 2 demo, 3 full teletext.
     *
     * @return the tier
     */
    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getPrimaryFlag() {
        return primaryFlag;
    }

    public void setPrimaryFlag(int primaryFlag) {
        this.primaryFlag = primaryFlag;
    }

    public int getSecondaryFlag() {
        return secondaryFlag;
    }

    public void setSecondaryFlag(int secondaryFlag) {
        this.secondaryFlag = secondaryFlag;
    }
}
