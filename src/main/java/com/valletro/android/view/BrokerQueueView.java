/*
 * Fixes the broker queue tab at five depth rows and its own queue containers, leaving queue
 * drawing to the base. The tip's visibility is read from the settings once, at construction.
 */
package com.valletro.android.view;

import android.content.Context;
import android.view.View;

import com.valletro.android.model.AppSettings;
import com.valletro.taishing.R;

/**
 * The teletext screen's broker queue tab: the streaming quote with its depth, and the brokers
 * queued on the bid and ask. A tip (until dismissed) says that tapping a queue switches between
 * broker numbers and names.
 */
public class BrokerQueueView extends BrokerQuoteView {

    private static final int DEPTH_LEVELS = 5;

    public BrokerQueueView(Context context, AppSettings settings) {
        super(context, settings, R.layout.teletext_broker_queue, DEPTH_LEVELS,
                R.id.layout_broker_bid_queue, R.id.layout_broker_ask_queue);
        findViewById(R.id.layout_tip).setVisibility(settings.isShowTeletextTip() ? View.VISIBLE : View.GONE);
    }
}
