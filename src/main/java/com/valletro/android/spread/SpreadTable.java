/*
 * Looks up HKEX price steps from two parallel tables held as exact decimals, where each band runs
 * from one bound up to the next and has its own tick. One shared instance serves every caller.
 * getSpread compares the price against the bounds from the top band down, so the first bound the
 * price clears names its band.
 */
package com.valletro.android.spread;

import java.math.BigDecimal;

/**
 * The HKEX spread table: the tick size, the step between two valid prices, in each price band.
 * Every HKEX security the app trades uses the exchange's standard table (Part A), so the symbol
 * chooses no other table.
 */
public final class SpreadTable {

    private static final SpreadTable INSTANCE = new SpreadTable();

    /** The lower bound of each band; the last bound is the highest valid price. */
    private static final BigDecimal[] BOUNDS = decimals("0.01", "0.25", "0.50", "10.00", "20.00", "100.00",
            "200.00", "500.00", "1000.00", "2000.00", "5000.00", "9995.00");

    /** The tick of each band, from BOUNDS[i] to BOUNDS[i + 1]. */
    private static final BigDecimal[] TICKS = decimals("0.001", "0.005", "0.010", "0.020", "0.050", "0.100",
            "0.200", "0.500", "1.000", "2.000", "5.000");

    private SpreadTable() {
    }

    public static SpreadTable getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the step from a price to the next valid price above or below it: the tick of the band
     * that lies on that side of the price. At a band's bound the band above gives the step up and
     * the band below the step down; 1.00, for example, steps up 0.01 and down 0.01, 10.00 steps up
     * 0.02 and down 0.01.
     *
     * @param up true for the step up, false for the step down
     * @param symbol the security's symbol
     * @param price the price
     * @return the step, or 0 when no valid price lies on that side
     */
    public double getSpread(boolean up, String symbol, double price) {
        // Goes through the double's shortest decimal text, so 0.1 becomes exactly 0.1 and a price
        // lying on a bound compares equal to it rather than just below it.
        BigDecimal value = new BigDecimal(String.valueOf(price));
        if (up ? value.compareTo(BOUNDS[BOUNDS.length - 1]) >= 0 : value.compareTo(BOUNDS[0]) <= 0) {
            return 0;
        }
        for (int i = TICKS.length - 1; i >= 0; i--) {
            // A step up counts a price on a bound as in the band above, while a step down needs
            // the price strictly above the bound. For 20.00 the step up is 0.050 and the step down
            // 0.020.
            if (up ? value.compareTo(BOUNDS[i]) >= 0 : value.compareTo(BOUNDS[i]) > 0) {
                return TICKS[i].doubleValue();
            }
        }
        // Below the lowest bound, a price moves up by the lowest band's tick.
        return up ? TICKS[0].doubleValue() : 0;
    }

    private static BigDecimal[] decimals(String... values) {
        BigDecimal[] decimals = new BigDecimal[values.length];
        for (int i = 0; i < values.length; i++) {
            decimals[i] = new BigDecimal(values[i]);
        }
        return decimals;
    }
}
