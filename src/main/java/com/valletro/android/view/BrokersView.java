package com.valletro.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.BrokerQueue;
import com.valletro.android.model.BubblePopupData;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.android.model.SessionState;
import com.valletro.taishing.R;

import java.util.HashMap;

/**
 * The teletext screen's brokers tab: the streaming quote with its full depth (as many rows as
 * the session's user sees) and the whole broker queues of both sides, under a tip (until
 * dismissed) that says tapping a queue shows broker names. Its symbol input and add button are
 * the ten-depth ones.
 */
public class BrokersView extends TeletextView {

    private final BrokerQueuePanel brokerQueues;
    private final View tip;

    /**
     * @param context the context
     * @param settings the settings
     * @param session the quote-service session, whose user tier sets the depth rows
     */
    public BrokersView(Context context, AppSettings settings, SessionState session) {
        super(context, settings, R.layout.teletext_brokers, depthLevels(session),
                new int[] {R.id.layout_teletext_quote_1},
                R.id.layout_tip, R.id.layout_ten_depth_broker_bid_queue, R.id.layout_ten_depth_broker_ask_queue);
        panels[0].getInputView().setId(R.id.text_view_ten_depth_input);
        panels[0].getAddButton().setId(R.id.button_ten_depth_add);
        tip = findViewById(R.id.layout_tip);
        tip.setVisibility(settings.isShowBrokersTip() ? View.VISIBLE : View.GONE);
        brokerQueues = new BrokerQueuePanel((LinearLayout) findViewById(R.id.layout_ten_depth_broker_bid_queue),
                (LinearLayout) findViewById(R.id.layout_ten_depth_broker_ask_queue));
    }

    public void setInPortfolio(boolean inPortfolio) {
        panels[0].setInPortfolio(inPortfolio);
    }

    public ImageView getImageViewBubblePopupButton() {
        return panels[0].getBubblePopupButton();
    }

    /**
     * Describes where the popup goes, kept between the screen's header and footer: a button
     * scrolled under the header places it at the header's bottom, and the connector line stops
     * above the footer.
     *
     * @param headerHeight the height of the screen's header
     * @param footerHeight the height of the screen's footer
     * @return where the popup goes
     */
    public BubblePopupData getBubblePopup(int headerHeight, int footerHeight) {
        BubblePopupData popup = bubblePopupOf(panels[0].getBubblePopupButton());
        int[] location = popup.getAnchorLocation();
        location[1] = Math.max(location[1], headerHeight);
        int room = getRootView().getHeight() - footerHeight - location[1] - popup.getAnchorHeight();
        return new BubblePopupData(popup.isAlignLeft(), Math.max(0, Math.min(popup.getContainerHeight(), room)),
                popup.getAnchorHeight(), location);
    }

    /**
     * Takes back the space of the dismissed tip, moving the content up.
     *
     * @param offset the space to take back, in dp
     */
    public void adjustTopOffset(int offset) {
        ViewGroup.LayoutParams params = tip.getLayoutParams();
        params.height = Math.max(0, params.height - Math.round(offset * getResources().getDisplayMetrics().density));
        tip.setLayoutParams(params);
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
