/*
 * Reads and writes LoginSettings in a private shared-preferences file. load always returns a new
 * object, and on first run every value is its default, false or empty. The remember pair, the type
 * and the server are written by three separate methods, each touching only its own keys, so saving
 * one never resets another. Writes use apply, which returns at once and stores in the background.
 */
package com.valletro.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.valletro.android.model.LoginSettings;

/**
 * Keeps the login account between starts: the user id (when the user asked to be remembered),
 * the remember flag and the chosen server and login type. The password is never kept.
 */
public final class LoginPrefs {

    /**
     * Renaming the file would start every user from the defaults again.
     */
    private static final String NAME = "login";

    private LoginPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static LoginSettings load(Context context) {
        SharedPreferences prefs = prefs(context);
        LoginSettings settings = new LoginSettings();
        settings.setRemember(prefs.getBoolean("remember", false));
        settings.setUserName(prefs.getString("user_name", ""));
        settings.setServerId(prefs.getString("server_id", ""));
        settings.setTypeId(prefs.getString("type_id", ""));
        return settings;
    }

    /**
     * With remember off the stored id is overwritten with empty, so unticking the box forgets an
     * id saved earlier.
     */
    public static void save(Context context, LoginSettings settings) {
        prefs(context).edit()
                .putBoolean("remember", settings.isRemember())
                .putString("user_name", settings.isRemember() ? settings.getUserName() : "")
                .apply();
    }

    public static void saveTypeId(Context context, LoginSettings settings) {
        prefs(context).edit().putString("type_id", settings.getTypeId()).apply();
    }

    public static void saveServerId(Context context, LoginSettings settings) {
        prefs(context).edit().putString("server_id", settings.getServerId()).apply();
    }
}
