/*
 * Holds each setting as a plain field and keeps four lists of stock codes, newest first. Portfolio
 * and watch list add a code at the front only if it is absent and have no size limit. The recent
 * and teletext lists move a code to the front and trim to MAX_SYMBOLS. Getters hand out the live
 * lists, so a caller that edits them directly skips both rules.
 */
package com.valletro.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's settings, kept by {@code SettingsStore}: language, display, portfolio, watch list
 * and the choices of the quote and order screens.
 */
public class AppSettings {

    /** The most symbols a history list (recent, teletext) keeps; the oldest goes first. */
    private static final int MAX_SYMBOLS = 20;

    private int language;
    private int dataVersion;
    /**
     * Starts at -1, like textSize, colorMode and lastSymbol, so until set these differ from the
     * zero default of the other fields.
     */
    private int homePage = -1;
    private int startPage;
    private int textSize = -1;
    private int colorMode = -1;
    private int theme;
    /**
     * Stays -1 until setLastSymbol is first called.
     */
    private int lastSymbol = -1;
    /** The dual quote tab's second symbol; the feed needs a real code from the start. */
    private int dualSymbol = 388;
    private int teletextTab;
    private int chartType;
    private int dataFlash = 1;
    private boolean showBrokerName = true;
    private boolean showTeletextTip = true;
    private boolean showBrokersTip = true;
    /**
     * Raised by updatePortfolio and lowered only through setPortfolioUpdated; adding a stock does
     * not raise it.
     */
    private boolean portfolioUpdated;
    private int orderStatusSort;
    /** The order status filter: 3 all orders, 4 queued, 5 executed. */
    private int orderStatusFilter = 3;
    /** The portfolio's tab: 0 stock positions, 1 cash. */
    private int portfolioTab;
    /**
     * All four lists are final and returned by reference, never copied.
     */
    private final List<Integer> portfolio = new ArrayList<Integer>();
    private final List<Integer> watchlist = new ArrayList<Integer>();
    private final List<Integer> recentSymbols = new ArrayList<Integer>();
    private final List<Integer> teletextSymbols = new ArrayList<Integer>();

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public int getHomePage() {
        return homePage;
    }

    public void setHomePage(int homePage) {
        this.homePage = homePage;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getColorMode() {
        return colorMode;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public int getTheme() {
        return theme;
    }

    public List<Integer> getPortfolio() {
        return portfolio;
    }

    /**
     * Adds a stock to the front of the portfolio.
     *
     * @param symbol the stock code
     * @return false if the portfolio already holds it
     */
    public boolean addToPortfolio(int symbol) {
        // A new code goes first, e.g. adding 5 to [3, 1] gives [5, 3, 1], while adding 3 returns
        // false and changes nothing.
        return addTo(portfolio, symbol);
    }

    /** Marks the portfolio as changed, so that the next save writes it. */
    public void updatePortfolio() {
        portfolioUpdated = true;
    }

    public void setPortfolioUpdated(boolean portfolioUpdated) {
        this.portfolioUpdated = portfolioUpdated;
    }

    public List<Integer> getWatchlist() {
        return watchlist;
    }

    public boolean addWatchlistStock(int symbol) {
        // Follows the portfolio's rule: insert at the front, reject duplicates, no size limit.
        return addTo(watchlist, symbol);
    }

    public List<Integer> getRecentSymbols() {
        return recentSymbols;
    }

    public int getLastSymbol() {
        return lastSymbol;
    }

    /**
     * Sets the symbol last shown, which also moves to the front of the recent symbols.
     *
     * @param symbol the stock code
     */
    public void setLastSymbol(int symbol) {
        lastSymbol = symbol;
        // Repeating the current symbol still moves it to the front, leaving a single copy.
        moveToFront(recentSymbols, symbol);
    }

    public List<Integer> getTeletextSymbols() {
        return teletextSymbols;
    }

    /**
     * Moves a symbol to the front of the teletext symbols.
     *
     * @param symbol the stock code
     */
    public void addTeletextSymbol(int symbol) {
        moveToFront(teletextSymbols, symbol);
    }

    public int getDualSymbol() {
        return dualSymbol;
    }

    public void setDualSymbol(int dualSymbol) {
        this.dualSymbol = dualSymbol;
    }

    public int getTeletextTab() {
        return teletextTab;
    }

    public void setTeletextTab(int teletextTab) {
        this.teletextTab = teletextTab;
    }

    public int getChartType() {
        return chartType;
    }

    public int getDataFlash() {
        return dataFlash;
    }

    public void setDataFlash(int dataFlash) {
        this.dataFlash = dataFlash;
    }

    public boolean isShowBrokerName() {
        return showBrokerName;
    }

    public void setShowBrokerName(boolean showBrokerName) {
        this.showBrokerName = showBrokerName;
    }

    public boolean isShowTeletextTip() {
        return showTeletextTip;
    }

    public void setShowTeletextTip(boolean showTeletextTip) {
        this.showTeletextTip = showTeletextTip;
    }

    public boolean isShowBrokersTip() {
        return showBrokersTip;
    }

    public void setShowBrokersTip(boolean showBrokersTip) {
        this.showBrokersTip = showBrokersTip;
    }

    public int getOrderStatusSort() {
        return orderStatusSort;
    }

    public void setOrderStatusSort(int orderStatusSort) {
        this.orderStatusSort = orderStatusSort;
    }

    public int getOrderStatusFilter() {
        return orderStatusFilter;
    }

    public void setOrderStatusFilter(int orderStatusFilter) {
        this.orderStatusFilter = orderStatusFilter;
    }

    public int getPortfolioTab() {
        return portfolioTab;
    }

    public void setPortfolioTab(int portfolioTab) {
        this.portfolioTab = portfolioTab;
    }

    private static boolean addTo(List<Integer> list, int symbol) {
        // The int is boxed and compared with equals, so a match does not depend on which Integer
        // instance holds the code.
        if (list.contains(symbol)) {
            return false;
        }
        list.add(0, symbol);
        return true;
    }

    private static void moveToFront(List<Integer> list, int symbol) {
        // Passing an Integer removes the first equal element, whereas a plain int would be taken
        // as an index. For example, moving 7 in [2, 7, 9] gives [7, 2, 9].
        list.remove(Integer.valueOf(symbol));
        list.add(0, symbol);
        // Trims from the end, so adding a new code when 20 are held drops the oldest and leaves
        // 20.
        while (list.size() > MAX_SYMBOLS) {
            list.remove(list.size() - 1);
        }
    }
}
