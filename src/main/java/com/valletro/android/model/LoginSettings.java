/*
 * Bundles the typed credentials with the values the trade login returned, as plain getters and
 * setters with no checks or derived values. Every String field starts as "" and remember starts
 * false, so a fresh instance reads empty until the login flow fills it.
 */
package com.valletro.android.model;

/**
 * The login account: what the user typed (kept by {@code LoginPrefs} when remembered), and what
 * the trade login answered for it.
 */
public class LoginSettings {

    private String userName = "";
    private String password = "";
    /**
     * Whether the typed user name and password are to be kept; this class only stores the flag and
     * acts on it nowhere itself.
     */
    private boolean remember;
    private String serverId = "";
    private String typeId = "";
    /**
     * From here down the fields hold the trade login's answer. The setters store whatever they
     * get, so a null passed in replaces the "" default and is then returned as null.
     */
    private String accountNo = "";
    private String tradingToken = "";
    private String secondPasswordPositions = "";
    private String clientId = "";
    private String phoneNumber = "";
    private String orderAccount = "";
    private String subAccount = "";

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getTradingToken() {
        return tradingToken;
    }

    public void setTradingToken(String tradingToken) {
        this.tradingToken = tradingToken;
    }

    public String getSecondPasswordPositions() {
        return secondPasswordPositions;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getOrderAccount() {
        return orderAccount;
    }

    public void setOrderAccount(String orderAccount) {
        this.orderAccount = orderAccount;
    }

    public String getSubAccount() {
        return subAccount;
    }

}
