/*
 * Inflates the tab's layout into this vertical LinearLayout, then wraps each panel root in a
 * QuotePanel, numbered in the order of the ids. Subclasses drive panels directly. The flash switch
 * and the click listener fan out to every panel, and the listener also goes to the listed controls
 * that are not GONE. The static helpers choose the number of depth rows for a session and work out
 * where a popup goes from a button's window position and the height of its row.
 */
package com.valletro.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.BubblePopupData;
import com.valletro.android.model.SessionState;

/**
 * The base of the teletext screen's tab views: it inflates the tab's layout, binds its quote
 * panels ({@link QuotePanel}) and hands the clicks of its controls to the screen.
 */
public abstract class TeletextView extends LinearLayout {

    /** Depth rows of a full teletext user and of the others. */
    private static final int FULL_DEPTH_LEVELS = 10, DEPTH_LEVELS = 5;

    protected final AppSettings settings;
    protected final QuotePanel[] panels;
    private final int[] controlIds;

    /**
     * @param context the context
     * @param settings the settings
     * @param layoutId the tab's layout
     * @param depthLevels the depth rows of each quote panel
     * @param panelIds the quote panels' root ids, primary first
     * @param controlIds the ids of the tab's other controls whose clicks the screen handles
     */
    protected TeletextView(Context context, AppSettings settings, int layoutId, int depthLevels,
            int[] panelIds, int... controlIds) {
        super(context);
        setOrientation(VERTICAL);
        // Attaching the layout to this view must come before the loop, because the panel roots are
        // looked up with findViewById on this view.
        LayoutInflater.from(context).inflate(layoutId, this, true);
        this.settings = settings;
        this.controlIds = controlIds;
        panels = new QuotePanel[panelIds.length];
        for (int i = 0; i < panelIds.length; i++) {
            // Each panel gets its position i, so the primary gets 0, and every panel gets the same
            // depth count.
            panels[i] = new QuotePanel(findViewById(panelIds[i]), settings, i, depthLevels);
        }
    }

    /**
     * Returns the depth rows that a session's user sees: ten for a full teletext user (tier 3),
     * five otherwise.
     *
     * @param session the quote-service session, or null
     * @return the number of depth rows
     */
    protected static int depthLevels(SessionState session) {
        // A null session and any user type other than 3 get five rows, e.g. type 3 gives 10 and
        // type 2 gives 5.
        return session != null && session.getUserType() == 3 ? FULL_DEPTH_LEVELS : DEPTH_LEVELS;
    }

    /** Makes changed values flash as they update. */
    public void setDataFlash(boolean dataFlash) {
        for (QuotePanel panel : panels) {
            panel.setDataFlash(dataFlash);
        }
    }

    /** Hands the clicks of the tab's controls (not of the tab itself) to the listener. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        for (QuotePanel panel : panels) {
            panel.setOnClickListener(listener);
        }
        for (int id : controlIds) {
            View control = findViewById(id);
            // Ids that aren't found and GONE controls are skipped. A control hidden after this
            // call keeps its listener, and one shown later gets none until the listener is set
            // again.
            if (control != null && control.getVisibility() != GONE) {
                control.setOnClickListener(listener);
            }
        }
    }

    /**
     * Describes where the CAS/VCM popup of a popup button goes: aligned left, its connector line
     * running from the button's top past the button to the bottom of the button's row, where the
     * popup's body starts.
     *
     * @param anchor the popup button
     * @return the popup's placement
     */
    protected static BubblePopupData bubblePopupOf(ImageView anchor) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        View row = (View) anchor.getParent();
        // getBottom is relative to the parent row, so this is the gap under the button, e.g. a row
        // 48 high with the button's bottom at 40 gives 8; a button reaching past the row gives 0.
        int below = Math.max(0, row.getHeight() - anchor.getBottom());
        // location now holds the button's x and y in the window, filled in by getLocationInWindow.
        return new BubblePopupData(true, below, anchor.getHeight(), location);
    }

}
