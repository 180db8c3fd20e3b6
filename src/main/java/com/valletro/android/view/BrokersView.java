/*
 * Builds the brokers tab from the broker-quote base, using the session's depth and the ten-depth
 * queue containers, then gives the panel's input and add button the ten-depth ids. Its popup
 * placement clamps the base placement between header and footer. adjustTopOffset shrinks the tip's
 * fixed height once the tip is dismissed.
 */
package com.valletro.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.BubblePopupData;
import com.valletro.android.model.SessionState;
import com.valletro.taishing.R;

/**
 * The teletext screen's brokers tab: the streaming quote with its full depth (as many rows as
 * the session's user sees) and the whole broker queues of both sides, under a tip (until
 * dismissed) that says tapping a queue shows broker names. Its symbol input and add button are
 * the ten-depth ones.
 */
public class BrokersView extends BrokerQuoteView {

    private final View tip;

    /**
     * @param context the context
     * @param settings the settings
     * @param session the quote-service session, whose user tier sets the depth rows
     */
    public BrokersView(Context context, AppSettings settings, SessionState session) {
        super(context, settings, R.layout.teletext_brokers, depthLevels(session),
                R.id.layout_ten_depth_broker_bid_queue, R.id.layout_ten_depth_broker_ask_queue);
        // The panel keeps its references to these views, so only the ids the screen sees change.
        panels[0].getInputView().setId(R.id.text_view_ten_depth_input);
        panels[0].getAddButton().setId(R.id.button_ten_depth_add);
        tip = findViewById(R.id.layout_tip);
        tip.setVisibility(settings.isShowBrokersTip() ? View.VISIBLE : View.GONE);
    }

    /**
     * Describes where the popup goes, kept between the screen's header and footer: a button
     * scrolled under the header places it at the header's bottom, and the connector line stops
     * above the footer. (The brokers tab's content scrolls, so the screen asks for this one
     * rather than the unbounded {@link #getBubblePopup()}.)
     *
     * @param headerHeight the height of the screen's header
     * @param footerHeight the height of the screen's footer
     * @return where the popup goes
     */
    public BubblePopupData getBubblePopup(int headerHeight, int footerHeight) {
        BubblePopupData popup = getBubblePopup();
        int[] location = popup.getAnchorLocation();
        location[1] = Math.max(location[1], headerHeight);
        // Space left below the anchor. With a root height of 1920, a footer of 150, the anchor
        // clamped to 200 and an anchor height of 60, room is 1510.
        int room = getRootView().getHeight() - footerHeight - location[1] - popup.getAnchorHeight();
        // The height is the smaller of the base height and that room, never below 0; with a base
        // height of 400, the example keeps 400.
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
        // Converts dp to pixels and stops at 0: 40 dp at density 2.0 takes 80 px off the height.
        params.height = Math.max(0, params.height - Math.round(offset * getResources().getDisplayMetrics().density));
        tip.setLayoutParams(params);
    }
}
