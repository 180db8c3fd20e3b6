/*
 * Binds two quote panels by index; the base builds them from two roots at five depth rows each.
 * When both quotes carry the same auction object, the secondary's auction line is hidden after its
 * bind, so the shared auction shows once, in the primary.
 */
package com.valletro.android.view;

import android.content.Context;
import android.widget.ImageView;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.BubblePopupData;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.taishing.R;

/**
 * The teletext screen's dual quote tab: two streaming quotes with their depth, the primary
 * (index 0) above the secondary (index 1). The controls of each carry its index as their tag.
 */
public class DualQuoteView extends TeletextView {

    private static final int DEPTH_LEVELS = 5;

    public DualQuoteView(Context context, AppSettings settings) {
        // The order of the roots fixes the indices: the first root becomes the primary panel.
        super(context, settings, R.layout.teletext_dual_quote, DEPTH_LEVELS,
                new int[] {R.id.layout_teletext_quote_1, R.id.layout_teletext_quote_2});
    }

    /**
     * @param index 0 for the primary quote, 1 for the secondary
     * @param inPortfolio true while that symbol is in the portfolio
     */
    public void setInPortfolio(int index, boolean inPortfolio) {
        // Only the add button's checked state changes.
        panels[index].setInPortfolio(inPortfolio);
    }

    /**
     * Returns the popup buttons.
     *
     * @return the primary quote's at index 0, the secondary's at 1
     */
    public ImageView[] getImageViewBubblePopupButton() {
        // Returns a new array on each call, with the two buttons in panel order.
        return new ImageView[] {panels[0].getBubblePopupButton(), panels[1].getBubblePopupButton()};
    }

    /**
     * @param secondary true for the secondary quote's popup
     * @return where that popup goes
     */
    public BubblePopupData getBubblePopup(boolean secondary) {
        return bubblePopupOf(panels[secondary ? 1 : 0].getBubblePopupButton());
    }

    /**
     * Shows one quote from scratch.
     *
     * @param index 0 for the primary quote, 1 for the secondary
     * @param sameAuction true when both quotes share one auction (one symbol on both sides): the
     *            secondary then leaves the auction to the primary
     */
    public void refresh(int index, QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction,
            boolean sameAuction) {
        panels[index].bind(quote, asks, bids, auction, true);
        // Only the secondary gives up its auction; a refresh of the primary leaves both lines as
        // bind set them.
        if (index == 1 && sameAuction) {
            panels[1].hideAuction();
        }
    }

    /** Shows what changed in both quotes. */
    public void update(QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction,
            QuoteRecord secondaryQuote, QuoteSide secondaryAsks, QuoteSide secondaryBids,
            AuctionQuote secondaryAuction) {
        panels[0].bind(quote, asks, bids, auction, false);
        panels[1].bind(secondaryQuote, secondaryAsks, secondaryBids, secondaryAuction, false);
        // Sameness is by reference, and a null auction never counts. This must follow both binds,
        // since bind shows the line again for an active auction.
        if (auction != null && auction == secondaryAuction) {
            panels[1].hideAuction();
        }
    }
}
