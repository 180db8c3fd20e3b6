/*
 * Exposes one account record, taken from row 0 of a login or account response, through getters
 * over fixed column positions 0 to 22. Most getters cast the raw value to String and return null
 * when the column is absent. A few substitute an empty string or array so that callers can print
 * or compare without null checks. Calendar values are parsed from column 2 by
 * ResponseBase.getObject using a pattern string, and print writes a fixed summary of the main
 * fields.
 */
package com.valletro.trade.response;

import com.valletro.trade.AccountInfo;

import java.io.PrintStream;
import java.util.Calendar;

/**
 * The {@code AccountInfoResponse} class represents a value object of account
 * information of a trader such as expiry, lastlogin and {@code AccountInfo}.
 *
 */
final class AccountInfoResponse extends ResponseBase implements AccountInfo {

    /**
     * Returns the last login date of the trader.
     *
     * @return the last login date
     */
    public Calendar getLastLogin() {
        // Unlike the String getters this reads the current row, not row 0. It asks getObject to
        // parse column 2 as a Calendar with a date-and-time pattern, and print checks the result
        // for null before calling getTime.
        return (Calendar) super.getObject(super.currentRow(), 2, Calendar.class, "yyyy-MM-dd HH:mm:ss");
    }
    
    /**
     * Returns the expire date of the trader.
     *
     * @return the expire date
     */
    public Calendar getExpiry() {
        // Parses the same column 2 as getLastLogin, but with a date-only pattern; the result may
        // be null, which print handles.
        return (Calendar) super.getObject(super.currentRow(), 2, Calendar.class, "yyyy-MM-dd");
    }

    /**
     * Instantiates a new Account info response.
     */
    public AccountInfoResponse() {
        // The getters read columns 0 through 22, and 23 is passed to ResponseBase.
        super(23);
    }
    
    /**
     * Returns the trade type supported by the trader.
     *
     * @return the trade type supported
     */
    public String getTradeTypeSupport() {
        // A null column becomes "", so callers always get a non-null string.
        String s = (String) super.getValue(0, 7);
        return null != s ? s : "";
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.AccountInfo#getAccountId()
     */
    @Override
    public final String getAccountId() {
        // Reads column 0 of row 0, the same value getAccountCode returns.
        return (String) super.getValue(0, 0);
    }
    
    /* ** (non-Javadoc)
     * @see com.valletro.trade.AccountInfo#getMdpUserId()
     */
    @Override
    public String getMdpUserId() {
        return (String) super.getValue(0, 4);
    }
    
    /* ** (non-Javadoc)
     * @see com.valletro.trade.AccountInfo#getMdpPassword()
     */
    @Override
    public char[] getMdpPassword() {
        // The stored string is turned into a new char array; a missing value gives a zero-length
        // array rather than null, so print shows an empty value.
        String s = (String) super.getValue(0, 5);
        return null != s ? s.toCharArray() : new char[0];
    }
    
    /* ** (non-Javadoc)
     * @see com.valletro.trade.AccountInfo#getSessionId()
     */
    @Override
    public String getSessionId() {
        // Reads column 6 and turns null into ""; getField6 reads the same column but returns null
        // when it is absent.
        String s = (String) super.getValue(0, 6);
        return null != s ? s : "";
    }
    
    /**
     * Returns field 7 of the account record, or an empty string.
     *
     * @return the field text
     */
    @Override
    public String getField7() {
        // Same column 7 as getTradeTypeSupport, with the same null-to-empty rule.
        String s = (String) super.getValue(0, 7);
        return null != s ? s : "";
    }
    
    /**
     * Returns field 9 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getUserCode() {
        return (String) super.getValue(0, 9);
    }
    
    /**
     * Returns field 10 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getPasswordPositions() {
        return (String) super.getValue(0, 10);
    }
    
    /**
     * Returns field 11 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getRegistrationRequired() {
        return (String) super.getValue(0, 11);
    }
    
    /**
     * Returns field 13 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getChangePasswordRequired() {
        return (String) super.getValue(0, 13);
    }
    
    /**
     * Returns field 15 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getPasswordExpiryEnabled() {
        return (String) super.getValue(0, 15);
    }
    
    /**
     * Returns field 16 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getPasswordExpiryMessage() {
        return (String) super.getValue(0, 16);
    }
    

    /**
     * Returns field 17 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getPasswordReminder() {
        return (String) super.getValue(0, 17);
    }
    
    /**
     * Returns field 13 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getField13Alt() {
        // Reads the same column 13 as getChangePasswordRequired.
        return (String) super.getValue(0, 13);
    }
    
    /**
     * Returns field 14 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getPasswordExpiring() {
        return (String) super.getValue(0, 14);
    }
    
    /**
     * Returns field 15 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getField15Alt() {
        // Reads the same column 15 as getPasswordExpiryEnabled.
        return (String) super.getValue(0, 15);
    }
    
    /**
     * Returns field 17 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getField17Alt() {
        // Reads the same column 17 as getPasswordReminder.
        return (String) super.getValue(0, 17);
    }
    
    /**
     * Returns field 2 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getRegistrationExpiry() {
        // Returns column 2 as a raw String, the same column getExpiry and getLastLogin parse into
        // Calendar values.
        return (String) super.getValue(0, 2);
    }
    
    /**
     * Returns the account code.
     *
     * @return the account code
     */
    @Override
    public String getAccountCode() {
        return (String) super.getValue(0, 0);
    }
    
    /**
     * Returns field 18 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getPasswordReminderOption() {
        return (String) super.getValue(0, 18);
    }
    
    /**
     * Returns field 19 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getTypeId() {
        return (String) super.getValue(0, 19);
    }
    
    /**
     * Returns field 6 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getField6() {
        return (String) super.getValue(0, 6);
    }
    
    /**
     * Returns field 8 of the account record.
     *
     * @return the field text
     */
    @Override
    public String getAuthMethod() {
        return (String) super.getValue(0, 8);
    }

    /**
     * Column 1 of row 0; like the other plain getters, it returns null when the value is missing
     * and throws ClassCastException if the value is not a String.
     */
    @Override
    public String getLoginName() {
        return (String) super.getValue(0, 1);
    }

    @Override
    public String getPhoneNumber() {
        return (String) super.getValue(0, 3);
    }

    @Override
    public String getOtpContact() {
        return (String) super.getValue(0, 12);
    }

    @Override
    public String getStatus() {
        return (String) super.getValue(0, 20);
    }

    @Override
    public String getTimer() {
        return (String) super.getValue(0, 21);
    }

    @Override
    public String getMessage() {
        // Column 22 is the highest index this class reads.
        return (String) super.getValue(0, 22);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.AccountInfo#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        // A null stream makes print return without output.
        if (null == out) {
            return;
        }
        out.println("Account ID : " + getAccountId());
        out.println("MDPUser ID : " + getMdpUserId());
        // String.valueOf(char[]) builds the text from the array contents, so an absent password
        // prints as an empty string.
        out.println("MDFPassword: " + String.valueOf(getMdpPassword()));
        // getExpiry is called twice, once for the null test and once for the value, and each call
        // parses the column again.
        out.println("Expiry     : " + (getExpiry() != null ? getExpiry().getTime() : ""));
        out.println("LastLogin  : " + (getLastLogin() != null ? getLastLogin().getTime() : ""));
        out.println("SessionID  : " + getSessionId());
        out.println("TradeTypeSupport  : " + getTradeTypeSupport());
        out.println();
    }
}
