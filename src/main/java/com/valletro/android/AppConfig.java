/*
 * Resource ids and page addresses for the start-up alerts, the login screen's more page and the
 * change password dialog. ALERT_TITLES and ALERT_MESSAGES are parallel arrays read at the same
 * alert position, so an alert added to one must be added to the other at the same index. The two
 * address arrays follow the settings' language index of Constants.LANGUAGE_CODES: 0 English, 1
 * simplified, 2 traditional Chinese.
 */
package com.valletro.android;

import com.valletro.taishing.R;

/**
 * The app's alerts and the pages it points to, by language index where they differ.
 */
public final class AppConfig {

    /** Titles of the start-up alerts: rooted device, (unused), update, old Android version. */
    public static final int[] ALERT_TITLES = {
            R.string.alert_title_rooted, R.string.alert_title_notice, R.string.alert_title_update,
            R.string.alert_title_old_android};

    /** Messages of the start-up alerts, in the order of {@link #ALERT_TITLES}. */
    public static final int[] ALERT_MESSAGES = {
            R.string.alert_message_rooted, R.string.alert_message_notice, R.string.alert_message_update,
            R.string.alert_message_old_android};

    /** The "more" page of the login screen. */
    public static final String[] MORE_INFO_MESSAGES = {
            "http://www.quotes.example/apps/info/more_en.html",
            "http://www.quotes.example/apps/info/more_sc.html",
            "http://www.quotes.example/apps/info/more_tc.html"};

    /** The notice shown in the change password dialog. */
    public static final String[] NOTICE_URLS = {
            "http://www.quotes.example/apps/info/password_notice_en.txt",
            "http://www.quotes.example/apps/info/password_notice_sc.txt",
            "http://www.quotes.example/apps/info/password_notice_tc.txt"};

    private AppConfig() {
    }
}
