/*
 * Installs a process-wide cookie store for the URL connections of java.net.
 */
package com.valletro.android;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * One-time start-up of the app's networking, done when the login screen opens.
 */
public final class AppStartup {

    private AppStartup() {
    }

    /**
     * Keeps the cookies that the servers set for the rest of the run, so that their sessions hold
     * across requests.
     */
    public static void init() {
        // Checks first, so a second call keeps the installed manager and its stored cookies
        // instead of replacing them.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
