/*
 * Quantity and price formats with US symbols, so grouping and decimal marks don't follow the
 * device locale. Both round half-even by DecimalFormat default, so a quantity of 12000.5 prints
 * "12,000" and 12001.5 prints "12,002".
 */
package com.valletro.android;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formats shared by the trading screens. They are used on the UI thread only, as
 * DecimalFormat is not thread-safe.
 */
public final class Formats {

    /** A quantity with grouping commas: 12000 is "12,000". */
    public static final DecimalFormat QUANTITY_FORMAT = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));

    /** A price with three decimals: 1.5 is "1.500". */
    public static final DecimalFormat PRICE_FORMAT = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));

    private Formats() {
    }
}
