/*
 * Puts a broker queue panel beside the single quote panel. refresh and update bind the quote and
 * then hand both queues to that panel, which redraws a side only when its array is new or it
 * carries the full-refresh mark. The names map and the name mode pass straight through to the
 * panel.
 */
package com.valletro.android.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.BrokerQueue;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.taishing.R;

import java.util.HashMap;

/**
 * The base of the teletext tabs that show one streaming quote with the broker queues of both
 * sides, under a tip ({@code R.id.layout_tip}) that says tapping a queue switches between broker
 * numbers and names.
 */
public abstract class BrokerQuoteView extends SingleQuoteView {

    private final BrokerQueuePanel brokerQueues;

    /**
     * @param context the context
     * @param settings the settings
     * @param layoutId the tab's layout
     * @param depthLevels the depth rows of the quote panel
     * @param bidQueueId the bid queue's container
     * @param askQueueId the ask queue's container
     */
    protected BrokerQuoteView(Context context, AppSettings settings, int layoutId, int depthLevels,
            int bidQueueId, int askQueueId) {
        super(context, settings, layoutId, depthLevels, R.id.layout_tip, bidQueueId, askQueueId);
        // Both containers must be LinearLayouts in the tab's layout, or these casts fail at
        // construction.
        brokerQueues = new BrokerQueuePanel((LinearLayout) findViewById(bidQueueId),
                (LinearLayout) findViewById(askQueueId));
    }

    /** @param brokerInfoMap broker names by broker number */
    public void setBrokerInfoMap(HashMap<String, String> brokerInfoMap) {
        brokerQueues.setBrokerInfoMap(brokerInfoMap);
    }

    public void setShowBrokerName(boolean showBrokerName) {
        brokerQueues.setShowBrokerName(showBrokerName);
    }

    /** Draws the broker queues that changed or are marked for a full refresh. */
    public void updateBrokerQueues(BrokerQueue ask, BrokerQueue bid) {
        brokerQueues.update(ask, bid);
    }

    /** Shows a new symbol's quote, book, auction and queues from scratch. */
    public void refresh(QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction,
            BrokerQueue brokerAsk, BrokerQueue brokerBid) {
        panels[0].bind(quote, asks, bids, auction, true);
        // This is the same call as in update, so for a new symbol a queue redraws only if it
        // carries the full-refresh mark or a new array.
        brokerQueues.update(brokerAsk, brokerBid);
    }

    /** Shows what changed. */
    public void update(QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction,
            BrokerQueue brokerAsk, BrokerQueue brokerBid) {
        panels[0].bind(quote, asks, bids, auction, false);
        // Queues that still hold the arrays drawn last are left untouched.
        brokerQueues.update(brokerAsk, brokerBid);
    }
}
