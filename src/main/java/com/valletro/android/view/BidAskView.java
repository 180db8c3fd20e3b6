/*
 * Adds only the layout and the session-based depth count to its chart tab, plus two entry points
 * that bind the one quote panel. refresh draws the panel whole, and update draws only what
 * changed, flashing it if data flash is on.
 */
package com.valletro.android.view;

import android.content.Context;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.android.model.SessionState;
import com.valletro.taishing.R;

/**
 * The teletext screen's bid/ask tab: the streaming quote with its order book depth (as many rows
 * as the session's user sees), the auction, and the chart.
 */
public class BidAskView extends ChartQuoteView {

    /**
     * @param context the context
     * @param settings the settings
     * @param session the quote-service session, whose user tier sets the depth rows
     */
    public BidAskView(Context context, AppSettings settings, SessionState session) {
        super(context, settings, R.layout.teletext_bid_ask, depthLevels(session));
    }

    /** Shows a new symbol's quote, book and auction from scratch. */
    public void refresh(QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction) {
        // Index 0 is this tab's only panel. The true flag redraws the book even when its level
        // arrays are the ones drawn before.
        panels[0].bind(quote, asks, bids, auction, true);
    }

    /** Shows what changed. */
    public void update(QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction) {
        panels[0].bind(quote, asks, bids, auction, false);
    }
}
