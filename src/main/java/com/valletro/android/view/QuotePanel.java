/*
 * Finds its controls under one root and builds the depth rows in code; bind then copies a quote,
 * an auction and both book sides into them. Every write goes through show, which always sets the
 * colour but changes the text only when it differs, fading it in on flashing partial updates. A
 * book side is redrawn only on a full bind or when its level array is a different object from the
 * one drawn last. The panel keeps the last underlying code for callers, and colours come from
 * constants indexed by theme and colour mode, each clamped to 0 or 1.
 */
package com.valletro.android.view;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.android.Constants;
import com.valletro.android.Util;
import com.valletro.android.model.AppSettings;
import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.taishing.R;

/**
 * Binds one streaming quote of the teletext tabs (layout teletext_quote_panel): symbol, name,
 * last price, change, range, volume, turnover, auction, best bid and ask, and as many depth rows
 * as the tab shows. Its controls (symbol input, add to portfolio, popup button, bid and ask)
 * carry the panel's index as their tag: 0 for the primary quote, 1 for the secondary one.
 */
class QuotePanel {

    /** How long a changed value takes to fade back in when data flash is on. */
    private static final int FLASH_MILLIS = 600;

    private final Context context;
    private final AppSettings settings;
    /**
     * The tag set on every control, so a shared click listener can tell the panels apart.
     */
    private final int index;
    private final TextView inputText, nameText, lastText, changeText, rangeText, volumeText,
            turnoverText, auctionText, bidText, askText;
    private final CompoundButton addButton;
    private final ImageView bubbleButton;
    private final View bidButton, askButton;
    /** The depth rows' texts: [level][0 bid, 1 ask]. */
    private final TextView[][] depthTexts;
    private boolean dataFlash;
    private String underlying;
    /**
     * The level arrays drawn last per side, compared by reference in bind.
     */
    private QuoteSide.Level[] drawnAsks, drawnBids;

    /**
     * @param root the panel's root view
     * @param settings the settings (language, theme, colour mode)
     * @param index the panel's index, the tag of its controls
     * @param depthLevels the number of depth rows to show
     */
    QuotePanel(View root, AppSettings settings, int index, int depthLevels) {
        this.context = root.getContext();
        this.settings = settings;
        this.index = index;
        inputText = (TextView) root.findViewById(R.id.text_view_input);
        nameText = (TextView) root.findViewById(R.id.text_view_name);
        lastText = (TextView) root.findViewById(R.id.text_view_last_price);
        changeText = (TextView) root.findViewById(R.id.text_view_rise_drop);
        rangeText = (TextView) root.findViewById(R.id.text_view_low_high);
        volumeText = (TextView) root.findViewById(R.id.text_view_teletext_volume);
        turnoverText = (TextView) root.findViewById(R.id.text_view_teletext_turnover);
        auctionText = (TextView) root.findViewById(R.id.text_view_auction);
        bidText = (TextView) root.findViewById(R.id.text_view_bid_price);
        askText = (TextView) root.findViewById(R.id.text_view_ask_price);
        addButton = (CompoundButton) root.findViewById(R.id.button_add);
        bubbleButton = (ImageView) root.findViewById(R.id.image_view_bubble_popup_button);
        bidButton = root.findViewById(R.id.button_bid);
        askButton = root.findViewById(R.id.button_ask);

        LinearLayout depthLayout = (LinearLayout) root.findViewById(R.id.layout_teletext_depth);
        // One row per level, each row split into an equal-width bid cell and ask cell.
        depthTexts = new TextView[depthLevels][2];
        for (int level = 0; level < depthLevels; level++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int side = 0; side < 2; side++) {
                TextView text = new TextView(context);
                text.setSingleLine(true);
                text.setPadding(4, 1, 4, 1);
                // Side 0 is the bid cell and side 1 the ask cell; showDepth uses the same indices.
                text.setBackgroundResource(side == 0 ? R.color.enterprise_bid_bg_color
                        : R.color.enterprise_ask_bg_color);
                row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                depthTexts[level][side] = text;
            }
            depthLayout.addView(row);
        }
    }

    /** Hands the controls' clicks to the listener, each control tagged with the panel's index. */
    void setOnClickListener(View.OnClickListener listener) {
        for (View control : new View[] {inputText, addButton, bubbleButton, bidButton, askButton}) {
            // The index is boxed into an Integer tag.
            control.setTag(index);
            control.setOnClickListener(listener);
        }
    }

    void setDataFlash(boolean dataFlash) {
        this.dataFlash = dataFlash;
    }

    /** Shows the add button checked while the symbol is in the portfolio. */
    void setInPortfolio(boolean inPortfolio) {
        addButton.setChecked(inPortfolio);
    }

    ImageView getBubblePopupButton() {
        return bubbleButton;
    }

    TextView getInputView() {
        return inputText;
    }

    CompoundButton getAddButton() {
        return addButton;
    }

    /**
     * Returns the underlying stock of the quote last shown (for warrants and similar).
     *
     * @return the underlying's code, or null if it has none
     */
    String getUnderlying() {
        return underlying;
    }

    /**
     * Shows a quote. Any argument may be null, and is then left as it is shown.
     *
     * @param quote the quote
     * @param asks the ask side of the book
     * @param bids the bid side of the book
     * @param auction the auction
     * @param full true to draw everything from scratch (a new symbol or a snapshot), false to
     *            draw what changed, flashing it if data flash is on
     */
    void bind(QuoteRecord quote, QuoteSide asks, QuoteSide bids, AuctionQuote auction, boolean full) {
        // A full bind never flashes, so a new symbol appears without fading.
        boolean flash = !full && dataFlash;
        int textColor = color(Constants.TEXT_COLORS[theme()]);
        if (quote != null) {
            int changeColor = changeColor(quote.getSign());
            // Passing the input's current colour back keeps the colour it already has.
            show(inputText, Util.formatSymbol(quote.getSymbol(), "00000"), inputText.getCurrentTextColor(), false);
            show(nameText, quote.getName(), textColor, false);
            show(lastText, Util.formatPrice(quote.getLastPrice()), changeColor, flash);
            // A blank change clears the line. Otherwise the percent text follows in brackets, so
            // change text +0.20 and percent text 1.50 show as +0.20 (1.50).
            show(changeText, isBlank(quote.getChangeText()) ? ""
                    : quote.getChangeText() + " (" + text(quote.getChangePercentText()) + ")", changeColor, flash);
            // The range is cleared only when both ends are blank; a single blank end is still
            // formatted, passed as an empty string.
            show(rangeText, isBlank(quote.getLow()) && isBlank(quote.getHigh()) ? ""
                    : Util.formatPrice(text(quote.getLow())) + " - " + Util.formatPrice(text(quote.getHigh())),
                    textColor, flash);
            // The label always shows; a blank value leaves just the label and a space.
            show(volumeText, context.getString(R.string.volume) + " " + volume(quote.getVolume()), textColor, flash);
            show(turnoverText, context.getString(R.string.turnover) + " " + volume(quote.getTurnover()), textColor, flash);
            show(bidText, Util.formatPrice(quote.getBidPrice()), textColor, flash);
            show(askText, Util.formatPrice(quote.getAskPrice()), textColor, flash);
            // Visible when either flag is Y. INVISIBLE rather than GONE keeps the button's space,
            // so the row doesn't shift.
            bubbleButton.setVisibility("Y".equals(quote.getCasFlag()) || "Y".equals(quote.getVcmFlag())
                    ? View.VISIBLE : View.INVISIBLE);
            // Kept trimmed, or null for a blank code, and replaced only when a quote arrives.
            underlying = isBlank(quote.getUnderlying()) ? null : quote.getUnderlying().trim();
        }
        if (auction != null) {
            // An inactive auction hides the line and empties its text.
            auctionText.setVisibility(auction.isActive() ? View.VISIBLE : View.GONE);
            show(auctionText, auction.isActive() ? context.getString(R.string.teletext_iep,
                    Util.formatPrice(auction.getPrice()), volume(auction.getVolume())) : "", textColor, flash);
        }
        // A side whose level array is the same object drawn last counts as unchanged, so changed
        // levels must arrive in a new array to be drawn.
        if (asks != null && (full || asks.getLevels() != drawnAsks)) {
            drawnAsks = asks.getLevels();
            // Side 1 fills the ask cells and side 0 the bid cells.
            showDepth(1, drawnAsks, textColor, flash);
        }
        if (bids != null && (full || bids.getLevels() != drawnBids)) {
            drawnBids = bids.getLevels();
            showDepth(0, drawnBids, textColor, flash);
        }
    }

    /** Hides the auction line, for a panel whose auction another panel shows already. */
    void hideAuction() {
        // Only the visibility changes; a later bind with an active auction shows the line again.
        auctionText.setVisibility(View.GONE);
    }

    private void showDepth(int side, QuoteSide.Level[] levels, int textColor, boolean flash) {
        for (int level = 0; level < depthTexts.length; level++) {
            // Rows beyond the levels given are blanked and levels beyond the rows are ignored: 10
            // rows and 5 levels leave rows 5 to 9 empty.
            QuoteSide.Level entry = level < levels.length ? levels[level] : null;
            // Each cell reads the price, two spaces, the formatted volume, then the order count in
            // brackets.
            show(depthTexts[level][side], entry == null ? ""
                    : Util.formatPrice(entry.getPrice()) + "  " + volume(String.valueOf(entry.getVolume()))
                            + " (" + entry.getOrders() + ")", textColor, flash);
        }
    }

    /** Sets a text and colour; a text that changed fades in when flash is asked for. */
    private void show(TextView view, String text, int color, boolean flash) {
        // The colour is set before the sameness check, so a change of sign recolours text that
        // didn't change.
        view.setTextColor(color);
        String value = text(text);
        // Unchanged text returns here, so it is neither reset nor flashed.
        if (value.equals(view.getText().toString())) {
            return;
        }
        view.setText(value);
        // Empty text isn't flashed. Changed text drops to 0.2 alpha and fades back to full over
        // 600 ms.
        if (flash && value.length() > 0) {
            view.setAlpha(0.2f);
            view.animate().alpha(1f).setDuration(FLASH_MILLIS).start();
        }
    }

    private String volume(String volume) {
        // Blank values skip formatting and show empty.
        return isBlank(volume) ? "" : Util.formatVolume(settings.getLanguage(), volume, context);
    }

    /** The colour of a change by its sign: rise, drop or unchanged, by theme and colour mode. */
    private int changeColor(String sign) {
        // Colour mode and theme are clamped to 0 or 1 so the constant arrays are never indexed out
        // of range: mode 5 uses 1 and mode -1 uses 0.
        int mode = Math.max(0, Math.min(1, settings.getColorMode()));
        if ("+".equals(sign)) {
            return color(Constants.UP_COLORS[theme()][mode]);
        }
        if ("-".equals(sign)) {
            return color(Constants.DOWN_COLORS[theme()][mode]);
        }
        // Any sign other than + or -, null included, counts as unchanged.
        return color(Constants.UNCHANGED_COLORS[theme()]);
    }

    private int theme() {
        return Math.max(0, Math.min(1, settings.getTheme()));
    }

    private int color(int resId) {
        return context.getResources().getColor(resId);
    }

    private static String text(String text) {
        return text != null ? text : "";
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
