/*
 * Persists user settings as separate keys in a private "settings" preferences file and rebuilds
 * them into one AppSettings object cached on the application. loadAccountInfo must run first: it
 * builds that shared object. Each save method then writes one or two of its fields back under the
 * same key loadAccountInfo reads. Symbol lists are stored as comma-joined integers, which
 * readSymbols parses back. Broker names live in a separate "brokers" file, so replacing them never
 * touches the other settings.
 */
package com.valletro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.SessionState;
import com.valletro.dzh.MWinner;

import java.util.List;

/**
 * Keeps the user's settings between starts, one value at a time, in the app's shared preferences.
 */
public final class SettingsStore {

    private static final String NAME = "settings";

    private SettingsStore() {
    }

    private static SharedPreferences prefs(Context context) {
        // Every settings key here goes to this one private file. Only the broker names use a file
        // of their own.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives the one settings object of the app, which the application keeps: loaded on the first
     * call, with their defaults where nothing was saved.
     *
     * @param context the context
     * @return the settings
     */
    public static synchronized AppSettings loadAccountInfo(Context context) {
        // The method is synchronized on the class, so two threads asking at once still build a
        // single object. The application context must be an MWinner, because that object holds the
        // cached settings.
        MWinner application = (MWinner) context.getApplicationContext();
        // Once the settings are cached, every call returns the same object. Preference values
        // written later by other code are not read again.
        if (application.getSettings() != null) {
            return application.getSettings();
        }
        SharedPreferences prefs = prefs(context);
        AppSettings settings = new AppSettings();
        // Each read falls back to the value a fresh AppSettings already holds, so a key that was
        // never saved keeps its default.
        settings.setLanguage(prefs.getInt("language", settings.getLanguage()));
        settings.setDataVersion(prefs.getInt("data_version", settings.getDataVersion()));
        settings.setHomePage(prefs.getInt("home_page", settings.getHomePage()));
        settings.setStartPage(prefs.getInt("start_page", settings.getStartPage()));
        settings.setTextSize(prefs.getInt("text_size", settings.getTextSize()));
        settings.setColorMode(prefs.getInt("color_mode", settings.getColorMode()));
        settings.setOrderStatusSort(prefs.getInt("order_status_sort", settings.getOrderStatusSort()));
        settings.setOrderStatusFilter(prefs.getInt("order_status_filter", settings.getOrderStatusFilter()));
        settings.setPortfolioTab(prefs.getInt("portfolio_tab", settings.getPortfolioTab()));
        // The new object's lists are filled in place. A missing key reads as "", which adds
        // nothing.
        readSymbols(prefs.getString("portfolio", ""), settings.getPortfolio());
        readSymbols(prefs.getString("watchlist", ""), settings.getWatchlist());
        readSymbols(prefs.getString("recent_symbols", ""), settings.getRecentSymbols());
        readSymbols(prefs.getString("teletext_symbols", ""), settings.getTeletextSymbols());
        settings.setDualSymbol(prefs.getInt("dual_symbol", settings.getDualSymbol()));
        settings.setTeletextTab(prefs.getInt("teletext_tab", settings.getTeletextTab()));
        settings.setShowBrokerName(prefs.getBoolean("show_broker_name", settings.isShowBrokerName()));
        settings.setShowTeletextTip(prefs.getBoolean("show_teletext_tip", settings.isShowTeletextTip()));
        settings.setShowBrokersTip(prefs.getBoolean("show_brokers_tip", settings.isShowBrokersTip()));
        // -1 marks a missing key and leaves the default last symbol in place. A saved value of -1
        // cannot be told apart and is ignored the same way.
        if (prefs.getInt("last_symbol", -1) != -1) {
            settings.setLastSymbol(prefs.getInt("last_symbol", -1));
        }
        // The object is cached before it is returned, so later calls and every screen sharing the
        // application work on this same object.
        application.setSettings(settings);
        return settings;
    }

    /**
     * Returns the quote-service session of a new start: empty until the login fills it.
     *
     * @param context the context
     * @return the session
     */
    public static SessionState loadSession(Context context) {
        // Nothing is read from storage: each call returns a new, empty session.
        return new SessionState();
    }

    /** Saves the symbol last shown and the recent symbols. */
    public static void saveSettings(Context context, AppSettings settings) {
        // Both values go in one edit. apply updates the in-memory preferences at once and writes
        // the file in the background. Recent symbols use the comma format that readSymbols parses.
        prefs(context).edit().putInt("last_symbol", settings.getLastSymbol())
                .putString("recent_symbols", TextUtils.join(",", settings.getRecentSymbols())).apply();
    }

    public static void savePortfolio(Context context, AppSettings settings) {
        prefs(context).edit().putString("portfolio", TextUtils.join(",", settings.getPortfolio())).apply();
        // The portfolio-updated flag is cleared as soon as the write is queued.
        settings.setPortfolioUpdated(false);
    }

    public static void saveWatchlist(Context context, AppSettings settings) {
        // Uses the same comma-joined format as the portfolio, which readSymbols reads back at the
        // next load.
        prefs(context).edit().putString("watchlist", TextUtils.join(",", settings.getWatchlist())).apply();
    }

    public static void saveHomePage(Context context, AppSettings settings) {
        prefs(context).edit().putInt("home_page", settings.getHomePage()).apply();
    }

    public static void saveStartPage(Context context, AppSettings settings) {
        prefs(context).edit().putInt("start_page", settings.getStartPage()).apply();
    }

    public static void saveDataVersion(Context context, AppSettings settings) {
        prefs(context).edit().putInt("data_version", settings.getDataVersion()).apply();
    }

    public static void saveTextSize(Context context, AppSettings settings) {
        prefs(context).edit().putInt("text_size", settings.getTextSize()).apply();
    }

    public static void saveColorScheme(Context context, AppSettings settings) {
        prefs(context).edit().putInt("color_mode", settings.getColorMode()).apply();
    }

    /**
     * Appends the integers in text to symbols. "5,700" adds 5 and 700, and "5,,700" adds the same
     * two numbers. "" splits into one empty piece, which is skipped. Each non-empty piece must
     * parse as an int, or a NumberFormatException ends the load.
     */
    private static void readSymbols(String text, List<Integer> symbols) {
        for (String symbol : text.split(",")) {
            if (!symbol.isEmpty()) {
                symbols.add(Integer.parseInt(symbol));
            }
        }
    }

    /** Saves the order status screen's filter (all, queued or executed orders). */
    public static void saveOrderStatusFilter(Context context, AppSettings settings) {
        prefs(context).edit().putInt("order_status_filter", settings.getOrderStatusFilter()).apply();
    }

    /** Saves the order status screen's sort order (by time, status or side). */
    public static void saveOrderStatusSort(Context context, AppSettings settings) {
        prefs(context).edit().putInt("order_status_sort", settings.getOrderStatusSort()).apply();
    }

    /** Saves the portfolio's tab (stock positions or cash), which opens again next time. */
    public static void savePortfolioTab(Context context, AppSettings settings) {
        prefs(context).edit().putInt("portfolio_tab", settings.getPortfolioTab()).apply();
    }

    /** Saves the teletext screen's symbols, the one shown first. */
    public static void saveTeletextSymbols(Context context, AppSettings settings) {
        // An empty list is stored as "", which loads back as no symbols.
        prefs(context).edit().putString("teletext_symbols", TextUtils.join(",", settings.getTeletextSymbols())).apply();
    }

    /** Saves the second symbol of the teletext screen's dual quote tab. */
    public static void saveDualSymbol(Context context, AppSettings settings) {
        prefs(context).edit().putInt("dual_symbol", settings.getDualSymbol()).apply();
    }

    /** Saves the teletext screen's tab, which opens again next time. */
    public static void saveTeletextTab(Context context, AppSettings settings) {
        prefs(context).edit().putInt("teletext_tab", settings.getTeletextTab()).apply();
    }

    /** Saves whether the broker queues show broker names rather than numbers. */
    public static void saveShowBrokerName(Context context, AppSettings settings) {
        prefs(context).edit().putBoolean("show_broker_name", settings.isShowBrokerName()).apply();
    }

    /** Saves whether the broker queue tab still shows its tip. */
    public static void saveTeletextTipShown(Context context, AppSettings settings) {
        prefs(context).edit().putBoolean("show_teletext_tip", settings.isShowTeletextTip()).apply();
    }

    /** Saves whether the brokers tab still shows its tip. */
    public static void saveBrokersTipShown(Context context, AppSettings settings) {
        prefs(context).edit().putBoolean("show_brokers_tip", settings.isShowBrokersTip()).apply();
    }

    /**
     * Loads the broker names that {@link #saveBrokerInfoMap} kept.
     *
     * @param context the context
     * @return the names by broker number, empty if none were kept
     */
    public static java.util.HashMap<String, String> loadBrokerInfoMap(Context context) {
        java.util.HashMap<String, String> brokers = new java.util.HashMap<String, String>();
        // getAll returns every key of the brokers file, and String.valueOf turns a value of any
        // stored type into text. An empty file gives an empty map.
        for (java.util.Map.Entry<String, ?> entry : context.getSharedPreferences(BROKERS_NAME, Context.MODE_PRIVATE)
                .getAll().entrySet()) {
            brokers.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return brokers;
    }

    /** Keeps the broker names by broker number, in place of those kept before. */
    public static void saveBrokerInfoMap(Context context, java.util.Map<String, String> brokers) {
        // The clear in this same editor takes effect before the puts that follow, whatever order
        // they are called in. Any broker number missing from the new map is therefore removed, and
        // everything is written in one apply.
        SharedPreferences.Editor editor = context.getSharedPreferences(BROKERS_NAME, Context.MODE_PRIVATE).edit().clear();
        for (java.util.Map.Entry<String, String> entry : brokers.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /** The preferences file of the broker names. */
    private static final String BROKERS_NAME = "brokers";
}
