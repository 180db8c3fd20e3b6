/*
 * Keeps one cache slot per side holding the entries array drawn last. update draws the ask queue,
 * then the bid queue, and rebuilds a side only when its queue brings a different array or carries
 * the full-refresh mark. Changing the names map or the name mode empties both slots, so both sides
 * redraw on the next update.
 */
package com.valletro.android.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.android.model.BrokerQueue;
import com.valletro.taishing.R;

import java.util.HashMap;

/**
 * Draws the bid and ask broker queues of a teletext tab into two containers, a few entries a
 * row: broker numbers, or their names where known and asked for, and the spread markers that
 * start each further price level.
 */
class BrokerQueuePanel {

    /**
     * Entries per row; each cell gets an equal share of the row's width.
     */
    private static final int COLUMNS = 2;

    private final Context context;
    private final LinearLayout bidLayout, askLayout;
    private HashMap<String, String> brokerNames = new HashMap<String, String>();
    private boolean showBrokerName;
    /** The entries drawn last, by side (0 bid, 1 ask); null forces the next draw. */
    private final String[][] drawn = new String[2][];

    BrokerQueuePanel(LinearLayout bidLayout, LinearLayout askLayout) {
        this.context = bidLayout.getContext();
        this.bidLayout = bidLayout;
        this.askLayout = askLayout;
    }

    /** Sets the broker names by broker number; the queues show them from their next draw. */
    void setBrokerInfoMap(HashMap<String, String> brokerNames) {
        this.brokerNames = brokerNames != null ? brokerNames : new HashMap<String, String>();
        // Emptying both slots makes the next draw of each side fail the sameness check and
        // rebuild.
        drawn[0] = drawn[1] = null;
    }

    /** Shows broker names (true) or numbers (false) from the next draw. */
    void setShowBrokerName(boolean showBrokerName) {
        if (this.showBrokerName != showBrokerName) {
            this.showBrokerName = showBrokerName;
            drawn[0] = drawn[1] = null;
        }
    }

    /**
     * Draws the queues that changed, or that are marked for a full refresh (the mark is then
     * cleared). A null queue is left as it is shown.
     *
     * @param ask the ask queue
     * @param bid the bid queue
     */
    void update(BrokerQueue ask, BrokerQueue bid) {
        draw(askLayout, ask, 1);
        draw(bidLayout, bid, 0);
    }

    private void draw(LinearLayout layout, BrokerQueue queue, int side) {
        if (queue == null) {
            return;
        }
        String[] entries = queue.getEntries();
        // Sameness is by reference: an array the queue still holds is skipped, while a new array
        // is redrawn even when its entries are equal.
        if (!queue.isFullRefresh() && entries == drawn[side]) {
            return;
        }
        // Clearing the mark here means one draw consumes it.
        queue.setFullRefresh(false);
        drawn[side] = entries;
        layout.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < entries.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                layout.addView(row);
            }
            String entry = entries[i];
            TextView text = new TextView(context);
            text.setSingleLine(true);
            text.setPadding(4, 1, 4, 1);
            // Spread markers take the marker colour and are never replaced by a broker name.
            if (BrokerQueue.isSpreadMarker(entry)) {
                text.setTextColor(context.getResources().getColor(R.color.teletext_spread_marker_color));
                text.setText(entry);
            } else {
                String name = brokerNames.get(entry);
                // Falls back to the number when names are off or the number has no name in the
                // map.
                text.setText(showBrokerName && name != null ? name : entry);
            }
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        if (row != null) {
            // Pads the last row with empty cells so its entries keep the width of full rows. Three
            // entries leave a remainder of 1 and get one blank cell, while an even count adds
            // none.
            for (int i = entries.length % COLUMNS; i > 0 && i < COLUMNS; i++) {
                row.addView(new TextView(context), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }
}
