/*
 * Restarts the gateway session by starting the trading service with an explicit intent.
 */
package com.valletro.android;

import android.content.Context;
import android.content.Intent;

import com.valletro.enterprise.TradingService;

/**
 * Keeps the gateway session going.
 */
public final class SessionHelper {

    private SessionHelper() {
    }

    /**
     * Starts the gateway session again: starts the trading service, which holds the connection
     * to the gateway; a running service keeps it.
     *
     * @param context the context
     */
    public static void startSession(Context context) {
        // Starting a service that is already running creates no second instance; Android only
        // hands the running service this intent again.
        context.startService(new Intent(context, TradingService.class));
    }
}
