/*
 * Shows one streaming quote on a tab without depth rows (depthLevels 0) and adds a row,
 * quote_item_6, for the quote's underlying stock. refresh and update both rebind the single panel
 * and then recompute the underlying row, so the row always follows the last quote bound. The only
 * difference between them is the true or false passed to bind.
 */
package com.valletro.android.view;

import android.content.Context;

import com.valletro.android.Util;
import com.valletro.android.model.AppSettings;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.taishing.R;

/**
 * The teletext screen's quote tab: the streaming quote, its underlying stock (tapped to show
 * that stock instead), news and information buttons, and the chart.
 */
public class TeletextChartView extends ChartQuoteView {

    private final QuoteItemView underlyingItem;

    public TeletextChartView(Context context, AppSettings settings) {
        // quote_item_6 is listed as a control, so the screen's click listener set through
        // setOnClickListener also receives taps on the underlying row.
        super(context, settings, R.layout.teletext_chart, 0, R.id.quote_item_6, R.id.button_news, R.id.button_info);
        underlyingItem = (QuoteItemView) findViewById(R.id.quote_item_6);
        underlyingItem.setTextLeft(context.getString(R.string.underlying));
        underlyingItem.setTextColorRight(context.getResources().getColor(R.color.underlying_blue_color));
    }

    /**
     * Returns the underlying stock of the quote shown.
     *
     * @return its code, or null if the quote has none
     */
    public String getUnderlyingSymbol() {
        return panels[0].getUnderlying();
    }

    /** Shows a new symbol's quote from scratch; the book sides are not shown on this tab. */
    public void refresh(QuoteRecord quote, QuoteSide asks, QuoteSide bids) {
        panels[0].bind(quote, asks, bids, null, true);
        showUnderlying();
    }

    /** Shows what changed in the quote. */
    public void update(QuoteRecord quote, QuoteSide asks, QuoteSide bids) {
        panels[0].bind(quote, asks, bids, null, false);
        showUnderlying();
    }

    private void showUnderlying() {
        String underlying = panels[0].getUnderlying();
        // INVISIBLE keeps the row's space in the layout. Because TeletextView's listener setup
        // skips only GONE controls, the row stays wired even while hidden.
        underlyingItem.setVisibility(underlying != null ? VISIBLE : INVISIBLE);
        underlyingItem.setTextRight(underlying != null ? Util.formatSymbol(underlying, "00000") : "");
    }
}
