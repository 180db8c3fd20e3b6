/*
 * Adapts a list of currency cash rows to a list view. getCount and getItem read the list the
 * screen passed in, and getView inflates a new row or reuses a recycled one, then fills its three
 * text views from the item at that position. The screen changes that same list and must then
 * notify the adapter, or call reset to clear it first.
 */
package com.valletro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.android.model.CurrencyCashItem;
import com.valletro.taishing.R;

import java.util.List;

/**
 * The rows of the portfolio's currency list: each currency with its balance and, where the
 * answer gave it, its available balance.
 */
public class CurrencyAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Held by reference and never copied, so the screen's later changes show once the adapter is
     * notified.
     */
    private final List<CurrencyCashItem> items;

    /**
     * @param context the screen
     * @param items the rows; the screen changes this list and then tells the adapter
     */
    public CurrencyAdapter(Context context, List<CurrencyCashItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /** Empties the list and the rows shown, before a new answer fills them. */
    public void reset() {
        items.clear();
        // Without this, the view would still ask for the old count and read positions past the now
        // empty list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CurrencyCashItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so ids move whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout; every text view is overwritten below, so no old
        // values remain.
        View row = convertView != null ? convertView
                : inflater.inflate(R.layout.enterprise_portfolio_currency_item, parent, false);
        CurrencyCashItem item = items.get(position);
        ((TextView) row.findViewById(R.id.text_view_currency)).setText(item.getCurrency());
        ((TextView) row.findViewById(R.id.text_view_currency_balance)).setText(item.getBalance());
        ((TextView) row.findViewById(R.id.text_view_currency_available_balance)).setText(item.getAvailableBalance());
        return row;
    }
}
