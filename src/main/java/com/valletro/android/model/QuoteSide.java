/*
 * Holds one order-book side's price levels for a symbol and swaps in a whole array on each update.
 * The volatile field makes a newly set array visible to readers on other threads without locking.
 * Level is immutable, so an array a reader has fetched stays the same snapshot while a newer one
 * is set.
 */
package com.valletro.android.model;

/**
 * One side of a symbol's order book as the quote feed streams it: the asks or the bids, best
 * price first. The feed replaces the levels as a whole on each depth update, so a reader always
 * sees one consistent book side.
 */
public class QuoteSide extends StreamedSide {

    /** One price level: its price, the volume queued at it and the number of orders. */
    public static class Level {

        private final String price;
        private final long volume;
        private final int orders;

        public Level(String price, long volume, int orders) {
            this.price = price;
            this.volume = volume;
            this.orders = orders;
        }

        public String getPrice() {
            return price;
        }

        public long getVolume() {
            return volume;
        }

        public int getOrders() {
            return orders;
        }
    }

    /**
     * Starts empty, so a reader that runs before the first update gets zero levels rather than
     * null.
     */
    private volatile Level[] levels = new Level[0];

    /**
     * @param symbol the six-digit symbol
     */
    public QuoteSide(String symbol) {
        super(symbol);
    }

    /**
     * Returns the levels, best price first; the array is never changed after it is set.
     *
     * @return the levels, empty if the side has none
     */
    public Level[] getLevels() {
        return levels;
    }

    public void setLevels(Level[] levels) {
        // A null becomes an empty array, so getLevels never returns null and callers can loop
        // without checking.
        this.levels = levels != null ? levels : new Level[0];
    }
}
