/*
 * Gives each single-quote tab exactly one quote panel, built by the TeletextView constructor from
 * the one root id passed up. The portfolio mark, the popup button and the popup placement all go
 * to that panel, so every method here relies on panels[0] existing.
 */
package com.valletro.android.view;

import android.content.Context;
import android.widget.ImageView;

import com.valletro.android.model.AppSettings;
import com.valletro.android.model.BubblePopupData;
import com.valletro.taishing.R;

/**
 * The base of the teletext tabs that show one streaming quote (the primary, {@code panels[0]}):
 * its portfolio mark and its CAS/VCM popup button.
 */
public abstract class SingleQuoteView extends TeletextView {

    /**
     * @param context the context
     * @param settings the settings
     * @param layoutId the tab's layout
     * @param depthLevels the depth rows of the quote panel
     * @param controlIds the ids of the tab's other controls whose clicks the screen handles
     */
    protected SingleQuoteView(Context context, AppSettings settings, int layoutId, int depthLevels,
            int... controlIds) {
        // Passing one panel id makes panels a one-element array, which is why every method below
        // reads index 0.
        super(context, settings, layoutId, depthLevels, new int[] {R.id.layout_teletext_quote_1}, controlIds);
    }

    public void setInPortfolio(boolean inPortfolio) {
        panels[0].setInPortfolio(inPortfolio);
    }

    public ImageView getImageViewBubblePopupButton() {
        return panels[0].getBubblePopupButton();
    }

    public BubblePopupData getBubblePopup() {
        // The placement is worked out from where the button sits in the window now, so it is only
        // meaningful once the tab has been laid out.
        return bubblePopupOf(panels[0].getBubblePopupButton());
    }
}
