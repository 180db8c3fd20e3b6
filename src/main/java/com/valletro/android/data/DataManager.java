/*
 * Runs a background fetch of broker numbers and names, one at a time. The singleton does nothing
 * until setContext has been given the MWinner application and setEnabled(true) has been called.
 * start then launches a daemon thread that reads the account's language, downloads the list,
 * parses it into a map, saves it and broadcasts within the app. The running flag is guarded by the
 * instance's lock, so a second start is ignored until the first thread ends, whether that fetch
 * succeeds or fails.
 */
package com.valletro.android.data;

import android.content.Context;
import android.content.Intent;

import com.valletro.android.SettingsStore;
import com.valletro.android.UrlBuilder;
import com.valletro.android.Util;
import com.valletro.dzh.MWinner;

import java.util.HashMap;

/**
 * The background refresh of the app's reference data, started at the login screen: it fetches the
 * exchange's broker names from the quote service, keeps them with {@link SettingsStore} and
 * broadcasts {@link #ACTION_UPDATE_BROKER}, on which the teletext screen reloads them.
 */
public final class DataManager {

    /** Broadcast once new broker names are kept. */
    public static final String ACTION_UPDATE_BROKER = "com.valletro.taishing.action.UPDATE_BROKER";

    /** Separators of the quote service's answers: row and field. */
    private static final char ROW = 0x1D;
    /**
     * Rows and fields are split on these control characters, so a broker name may contain spaces
     * or commas.
     */
    private static final char FIELD = 0x1F;

    /**
     * getInstance creates it lazily while holding the class lock.
     */
    private static DataManager instance;

    private Context context;
    private boolean enabled;
    /**
     * True from start until the fetch thread ends; it is read and written only under this
     * instance's lock.
     */
    private boolean running;

    private DataManager() {
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Sets the application context that the refresh reads and broadcasts with (the application
     * hands itself over when it starts).
     *
     * @param context the application context
     */
    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Fetches the broker names in the background, if enabled and not already under way. A failed
     * fetch keeps the names kept before.
     */
    public synchronized void start() {
        // Returns quietly unless the refresh is enabled and idle and the context is the MWinner
        // application; a null or any other context never starts a fetch.
        if (!enabled || running || !(context instanceof MWinner)) {
            return;
        }
        running = true;
        // Captured before the thread starts, so a later setContext does not change the context
        // this fetch uses.
        final MWinner application = (MWinner) context;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshBrokers(application);
                }
                finally {
                    // Cleared under the same lock that start checks, and in finally, so a fetch
                    // that throws still lets the next start run.
                    synchronized (DataManager.this) {
                        running = false;
                    }
                }
            }
        }, "data-manager");
        // As a daemon, the thread never keeps the process alive by itself.
        thread.setDaemon(true);
        thread.start();
    }

    /** Fetches, keeps and announces the broker names: rows of broker number and name. */
    private void refreshBrokers(MWinner application) {
        // Duplicate broker numbers keep the last name seen.
        HashMap<String, String> brokers = new HashMap<String, String>();
        try {
            int language = SettingsStore.loadAccountInfo(application).getLanguage();
            String answer = Util.httpGet(application, UrlBuilder.getBrokerListUrl(language));
            for (String row : answer.split(String.valueOf(ROW))) {
                // A limit of -1 keeps trailing empty fields, so a row of a number followed by an
                // empty name still yields two fields and stores an empty name. Rows with a blank
                // number are skipped.
                String[] fields = row.split(String.valueOf(FIELD), -1);
                if (fields.length >= 2 && !fields[0].trim().isEmpty()) {
                    brokers.put(fields[0].trim(), fields[1].trim());
                }
            }
        }
        catch (Exception e) {
            // Any failure, from the settings read, the download or the parsing, discards what was
            // parsed and keeps the names saved before, and nothing is broadcast.
            return;
        }
        // An answer that yields no brokers also leaves the saved names in place; only a non-empty
        // map replaces them.
        if (!brokers.isEmpty()) {
            SettingsStore.saveBrokerInfoMap(application, brokers);
            // setPackage limits delivery to this app's own receivers.
            application.sendBroadcast(new Intent(ACTION_UPDATE_BROKER).setPackage(application.getPackageName()));
        }
    }
}
