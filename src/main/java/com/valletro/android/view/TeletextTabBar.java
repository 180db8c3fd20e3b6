/*
 * Builds a horizontal RadioGroup in code with one equally weighted button per title, each tagged
 * with its index. A tap and setChecked both arrive in onCheckedChanged. There the checked id is
 * mapped back to an index through the tag, a repeat of the current tab is dropped, the index is
 * recorded, and the listener gets showTab before subscribeTab. checkedTab is updated even while no
 * listener is set, so checking that same tab again after a listener is added doesn't notify.
 */
package com.valletro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.valletro.taishing.R;

/**
 * The teletext screen's tab bar: one button per tab (quote, bid/ask, dual quote, broker queue,
 * brokers), one of them checked. Checking a tab tells the listener to show it, then to subscribe
 * its streams.
 */
public class TeletextTabBar extends RelativeLayout implements RadioGroup.OnCheckedChangeListener {

    /** Told the tab that the user chose, by index. */
    public interface TabBarListener {

        /** Shows the tab's view. */
        void showTab(int tab);

        /** Subscribes what the tab shows. */
        void subscribeTab(int tab);
    }

    /** The tabs' titles, by index. */
    private static final int[] TAB_TITLE_IDS = {R.string.page_title_teletext_quote,
            R.string.page_title_teletext_bid_ask, R.string.page_title_teletext_dual_quote,
            R.string.page_title_teletext_teletext, R.string.page_title_teletext_brokers};

    private RadioGroup tabs;
    private TabBarListener listener;
    /** The tab checked last; RadioGroup reports one check several times, the listener hears it once. */
    private int checkedTab = -1;

    public TeletextTabBar(Context context) {
        super(context);
        init(context);
    }

    public TeletextTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundResource(R.color.screen_background_color);
        tabs = new RadioGroup(context);
        tabs.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < TAB_TITLE_IDS.length; i++) {
            RadioButton tab = new RadioButton(context);
            // The generated id lets check() and findViewById find the button. The index lives in
            // the tag, not in the id.
            tab.setId(generateViewId());
            tab.setTag(i);
            tab.setText(TAB_TITLE_IDS[i]);
            tab.setTextSize(12);
            // A width of 0 with weight 1 splits the bar evenly, one fifth per button for the five
            // titles.
            tabs.addView(tab, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        tabs.setOnCheckedChangeListener(this);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Checks a tab; with a listener set, the listener is told as for a tap.
     *
     * @param tab the tab's index
     */
    public void setChecked(int tab) {
        // An index out of range, including -1, is ignored and leaves the current check as it is.
        if (tab >= 0 && tab < tabs.getChildCount()) {
            tabs.check(tabs.getChildAt(tab).getId());
        }
    }

    public void setTeletextTabBarEventListener(TabBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton tab = (RadioButton) group.findViewById(checkedId);
        // Clearing the group reports -1, which finds no button. The isChecked test and the
        // same-tag test drop reports that are not a new selection, e.g. a second report for tab 2
        // while checkedTab is already 2.
        if (tab == null || !tab.isChecked() || (Integer) tab.getTag() == checkedTab) {
            return;
        }
        checkedTab = (Integer) tab.getTag();
        if (listener != null) {
            // The index is copied so both calls get the same tab, even if showTab checks another
            // tab and changes checkedTab in between.
            int index = checkedTab;
            listener.showTab(index);
            listener.subscribeTab(index);
        }
    }
}
