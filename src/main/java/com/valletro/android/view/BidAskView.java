package com.valletro.android.view;

import android.content.Context;
import android.widget.ImageView;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.BubblePopupData;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.android.model.SessionState;
import com.valletro.taishing.R;

/**
 * The teletext screen's bid/ask tab: the streaming quote with its order book depth (as many rows
 * as the session's user sees), the auction, and the chart.
 */
public class BidAskView extends TeletextView {

    private final ChartWebView chartView;

    /**
     * @param context the context
     * @param settings the settings
     * @param session the quote-service session, whose user tier sets the depth rows
     */
    public BidAskView(Context context, AppSettings settings, SessionState session) {
        super(context, settings, R.layout.teletext_bid_ask, depthLevels(session),
                new int[] {R.id.layout_teletext_quote_1});
        chartView = (ChartWebView) findViewById(R.id.web_view_chart);
    }

    public void setChartWebViewEventListener(ChartWebView.ChartWebViewListener listener) {
        chartView.setChartWebViewEventListener(listener);
    }

    /** Hands the chart's touches to the listener (a tap opens the full chart). */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        chartView.setOnTouchListener(listener);
    }

    public void loadChart(String url) {
        loadChart(chartView, url);
    }

    public int getChartWidth() {
        return chartView.getWidth();
    }

    public int getChartHeight() {
        return chartView.getHeight();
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

    /** Shows a new symbol's quote, book and auction from scratch. */
    public void refresh(QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction) {
        panels[0].bind(quote, asks, bids, auction, true);
    }

    /** Shows what changed. */
    public void update(QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction) {
        panels[0].bind(quote, asks, bids, auction, false);
    }
}
