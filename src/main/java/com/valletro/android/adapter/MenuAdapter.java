/*
 * Feeds a list view from a list of menu entries, each drawn in a layout the caller chooses.
 * getView casts the whole row to a TextView and sets its text, left icon and selected state from
 * the entry at that position. The list is read live, so changes appear once the adapter is
 * notified.
 */
package com.valletro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.android.model.MenuEntry;

import java.util.List;

/**
 * Shows the entries of a menu, each in a row whose root is a TextView: the entry's title with its
 * icon on the left.
 */
public class MenuAdapter extends BaseAdapter {

    private final Context context;
    private final List<MenuEntry> entries;
    /**
     * Its root view has to be a TextView, or the cast in getView throws ClassCastException.
     */
    private final int rowLayout;

    public MenuAdapter(Context context, List<MenuEntry> entries, int rowLayout) {
        this.context = context;
        this.entries = entries;
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public MenuEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayout, parent, false));
        MenuEntry entry = entries.get(position);
        row.setText(entry.getTitle(context));
        // Only the left drawable is set; the zeros clear any top, right or bottom drawable.
        row.setCompoundDrawablesWithIntrinsicBounds(entry.getIconRes(), 0, 0, 0);
        // Set on every bind so that a recycled row never keeps the previous entry's selected look.
        row.setSelected(entry.isSelected());
        return row;
    }
}
