package com.valletro.android.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.BrokerQueue;
import com.valletro.android.model.BubblePopupData;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.taishing.R;

import java.util.HashMap;

/**
 * The teletext screen's broker queue tab: the streaming quote with its depth, and the brokers
 * queued on the bid and ask. A tip (until dismissed) says that tapping a queue switches between
 * broker numbers and names.
 */
public class BrokerQueueView extends TeletextView {

    private static final int DEPTH_LEVELS = 5;

    private final BrokerQueuePanel brokerQueues;

    public BrokerQueueView(Context context, AppSettings settings) {
        super(context, settings, R.layout.teletext_broker_queue, DEPTH_LEVELS,
                new int[] {R.id.layout_teletext_quote_1},
                R.id.layout_tip, R.id.layout_broker_bid_queue, R.id.layout_broker_ask_queue);
        findViewById(R.id.layout_tip).setVisibility(settings.isShowTeletextTip() ? View.VISIBLE : View.GONE);
        brokerQueues = new BrokerQueuePanel((LinearLayout) findViewById(R.id.layout_broker_bid_queue),
                (LinearLayout) findViewById(R.id.layout_broker_ask_queue));
    }

    public void setInPortfolio(boolean inPortfolio) {
        panels[0].setInPortfolio(inPortfolio);
    }

    public ImageView getImageViewBubblePopupButton() {
        return panels[0].getBubblePopupButton();
    }

    public BubblePopupData getBubblePopup() {
        return bubblePopupOf(panels[0].getBubblePopupButton());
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
        brokerQueues.update(brokerAsk, brokerBid);
    }

    /** Shows what changed. */
    public void update(QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction,
            BrokerQueue brokerAsk, BrokerQueue brokerBid) {
        panels[0].bind(quote, asks, bids, auction, false);
        brokerQueues.update(brokerAsk, brokerBid);
    }
}
