/*
 * Inflates its pages into itself and pages through them with a flipper. At an edge the two paging
 * methods don't move; they return -1 or the page count, one past the ends, so the caller can tell
 * an edge from a move.
 */
package com.valletro.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.valletro.taishing.R;

/**
 * What demo users see in place of the streaming tabs: one page per tab that describes it
 * (titled by {@code Constants.DEMO_PAGE_TITLE_IDS}), paged with the left and right buttons, and a
 * button that opens the registration page.
 */
public class DemoSwitcherView extends LinearLayout {

    private final ViewFlipper pages;

    public DemoSwitcherView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Attaching to this view puts the layout's contents inside it, so findViewById can reach
        // the flipper and the buttons.
        LayoutInflater.from(context).inflate(R.layout.teletext_demo_switcher, this, true);
        pages = (ViewFlipper) findViewById(R.id.view_flipper_teletext_demo);
    }

    /** Hands the clicks of the left, right and registration buttons to the listener. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        for (int id : new int[] {R.id.button_demo_left, R.id.button_demo_right, R.id.button_demo_reg}) {
            findViewById(id).setOnClickListener(listener);
        }
    }

    /**
     * Shows the page before the one shown.
     *
     * @return the index of the page now shown, or -1 if the first page was shown already
     */
    public int showPreviousPage() {
        int page = pages.getDisplayedChild();
        // On the first page nothing moves; -1 tells the caller the start was hit.
        if (page <= 0) {
            return -1;
        }
        pages.setDisplayedChild(page - 1);
        return page - 1;
    }

    /**
     * Shows the page after the one shown.
     *
     * @return the index of the page now shown, or {@link #getChildTotal()} if the last page was
     *         shown already
     */
    public int showNextPage() {
        int page = pages.getDisplayedChild();
        // With 4 pages, page 3 is the last: nothing moves and 4 comes back.
        if (page >= getChildTotal() - 1) {
            return getChildTotal();
        }
        pages.setDisplayedChild(page + 1);
        return page + 1;
    }

    /** @return the number of pages */
    public int getChildTotal() {
        return pages.getChildCount();
    }
}
