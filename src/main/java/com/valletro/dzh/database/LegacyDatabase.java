/*
 * Reads the first versions' database once, in the constructor, into three static fields that other
 * code reads afterwards; close then releases the database. The home page comes from the settings
 * table's "home_page" row, and the portfolio and watch list come from the stocks table by list
 * name. Each construction first resets the statics, so a device without the file ends with -1 and
 * two empty arrays.
 */
package com.valletro.dzh.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The database of the app's first versions, read once so that its home page, portfolio and watch
 * list move into the settings. Where the database doesn't exist, there is nothing to move.
 */
public class LegacyDatabase {

    /** The database file of the first versions. */
    static final String NAME = "dzh.db";

    /** The home page of the old settings, or -1 if none. */
    public static int legacyHomePage = -1;

    /** The stock codes of the old portfolio, newest first. */
    public static String[] legacyPortfolio = new String[0];

    /** The stock codes of the old watch list, newest first. */
    public static String[] legacyWatchlist = new String[0];

    private SQLiteDatabase database;

    public LegacyDatabase(Context context) {
        // Reset first, so values from an earlier read never remain when the file is missing.
        legacyHomePage = -1;
        legacyPortfolio = new String[0];
        legacyWatchlist = new String[0];
        File file = context.getDatabasePath(NAME);
        if (!file.exists()) {
            return;
        }
        // Opened read-only. The field stays null when the file is missing, which close checks.
        database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = database.rawQuery("SELECT value FROM settings WHERE name = ?", new String[] {"home_page"});
        // Without a "home_page" row the home page stays -1.
        if (cursor.moveToFirst()) {
            legacyHomePage = cursor.getInt(0);
        }
        cursor.close();
        legacyPortfolio = readCodes("portfolio");
        legacyWatchlist = readCodes("watchlist");
    }

    /**
     * Returns the codes of one list, in ascending position; a list with no rows gives an empty
     * array. It needs the database open, and the constructor calls it only after openDatabase.
     */
    private String[] readCodes(String list) {
        List<String> codes = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT code FROM stocks WHERE list = ? ORDER BY position",
                new String[] {list});
        while (cursor.moveToNext()) {
            codes.add(cursor.getString(0));
        }
        cursor.close();
        return codes.toArray(new String[0]);
    }

    public void close() {
        if (database != null) {
            database.close();
        }
    }
}
