/*
 * Label ids for the portfolio's cash summary and a shared money format. The labels are matched to
 * values by position, so inserting or moving one shifts the label of every later value.
 * numberFormat fixes US symbols, so output uses a comma and a dot whatever the device locale, and
 * it rounds half-even by DecimalFormat default: 0.125 prints "0.12" and -1234.5 prints
 * "-1,234.50".
 */
package com.valletro.android;

import com.valletro.taishing.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * What the screens show and how they format it.
 */
public final class DisplayConfig {

    /**
     * The labels of the portfolio's cash summary, in the order in which the cash answer's values
     * are filled in: account, total cash, uncleared cash, withdrawals, used purchasing power,
     * pending orders, net cash (total plus uncleared less pending), total assets.
     */
    public static final int[] cashInfoLabels = {
            R.string.enterprise_portfolio_account,
            R.string.enterprise_portfolio_total_cash,
            R.string.enterprise_portfolio_uncleared_cash,
            R.string.enterprise_portfolio_withdrawal,
            R.string.enterprise_portfolio_used_purchasing_power,
            R.string.enterprise_portfolio_pending_value,
            R.string.enterprise_portfolio_net_cash,
            R.string.enterprise_portfolio_total_assets
    };

    /** Amounts of money: grouped thousands and two decimals, e.g. "1,234,567.50". */
    public static final DecimalFormat numberFormat = new DecimalFormat("#,##0.00",
            DecimalFormatSymbols.getInstance(Locale.US));

    private DisplayConfig() {
    }
}
