/*
 * Binds order status records to list rows. For each row, getView inflates list_item_order_status
 * or reuses a recycled row, then fills symbol, name, a side label with a matching background, the
 * price to three decimals, the filled over the ordered quantity, the status in the record's
 * colour, and the date with the time. The record list is held by reference, so the screen changes
 * it and then notifies the adapter.
 */
package com.valletro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.android.Formats;
import com.valletro.android.Util;
import com.valletro.android.model.OrderStatusRecord;
import com.valletro.taishing.R;

import java.util.List;

/**
 * Shows the orders of the order status screen, one row each: symbol and name, side, price,
 * executed and ordered quantity, the status name in its colour, and the time the order was
 * placed. It shows the list it is given as that list changes.
 */
public class OrderStatusAdapter extends BaseAdapter {

    private final Context context;
    private final List<OrderStatusRecord> orders;

    public OrderStatusAdapter(Context context, List<OrderStatusRecord> orders) {
        this.context = context;
        this.orders = orders;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public OrderStatusRecord getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_order_status, parent, false);
        // The quantity text puts both numbers, each in QUANTITY_FORMAT, around " / ", e.g. 300
        // filled of 1000 ordered. If the record has no date, the date cell is blank and its time
        // is not shown either, rather than the text "null".
        OrderStatusRecord order = orders.get(position);

        ((TextView) row.findViewById(R.id.text_view_symbol)).setText(order.getSymbol());
        ((TextView) row.findViewById(R.id.text_view_name)).setText(order.getName());
        TextView side = (TextView) row.findViewById(R.id.text_view_buy_sell);
        // The text and the background are both set on every bind, so a row reused from an order on
        // the other side is fully overwritten.
        side.setText(order.isBuy() ? R.string.enterprise_trading_buy : R.string.enterprise_trading_sell);
        side.setBackgroundResource(order.isBuy() ? R.color.enterprise_bid_bg_color : R.color.enterprise_ask_bg_color);
        ((TextView) row.findViewById(R.id.text_view_price)).setText(Util.formatNumber(order.getPrice(), "0.000"));
        ((TextView) row.findViewById(R.id.text_view_quantity)).setText(
                Formats.QUANTITY_FORMAT.format(order.getFilledQuantity()) + " / "
                        + Formats.QUANTITY_FORMAT.format(order.getQuantity()));
        TextView status = (TextView) row.findViewById(R.id.text_view_status);
        status.setText(order.getStatusName());
        // The record supplies a colour value rather than a resource id, because setTextColor takes
        // the colour itself.
        status.setTextColor(order.getStatusColor());
        ((TextView) row.findViewById(R.id.text_view_date)).setText(
                order.getDate() != null ? order.getDate() + " " + order.getTime() : "");
        return row;
    }
}
