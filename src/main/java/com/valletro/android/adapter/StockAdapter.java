/*
 * Binds the portfolio's stock positions to list rows. The constructor builds a Resources object
 * for the chosen language once. Every string and colour that getView formats is then taken from it
 * rather than from the screen's context. getView reuses rows, fills the texts from the shared
 * list, colours the change by its sign and, on each bind, re-tags both buttons and wires them to
 * the single listener the screen supplies.
 */
package com.valletro.android.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.android.DisplayConfig;
import com.valletro.android.Formats;
import com.valletro.android.model.StockPosition;
import com.valletro.enterprise.TradingService;
import com.valletro.taishing.R;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the portfolio's stock list: each position's name, symbol, quantity and average
 * cost, its last price and change once the quote arrived, and buy and sell buttons. The buttons
 * carry the row's index (an Integer) as their tag and go to the listener the screen gives.
 *
 * <p>The texts that the rows build are taken in the app's language (its settings' language
 * index), which may differ from the device's.
 */
public class StockAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Resources resources;
    private final List<StockPosition> positions;
    /**
     * One listener is shared by all buy and sell buttons and can tell them apart only by the view
     * and its tag.
     */
    private final View.OnClickListener listener;

    /**
     * @param context the screen
     * @param positions the positions; the screen changes this list and then tells the adapter
     * @param language the app's language index (0 English, 1 simplified, 2 traditional Chinese)
     * @param listener the listener of the buy and sell buttons
     */
    public StockAdapter(Context context, List<StockPosition> positions, int language,
            View.OnClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        // The configuration is copied, so setting the locale here leaves the context's own
        // resources untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // An index outside the array falls back to 0, e.g. a language of -1 or 5 picks
        // supportedLocales[0].
        configuration.setLocale(TradingService.supportedLocales[language >= 0 && language < TradingService.supportedLocales.length ? language : 0]);
        // A configuration context resolves strings and colours for that locale; the rows use only
        // these resources.
        this.resources = context.createConfigurationContext(configuration).getResources();
        this.positions = positions;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public StockPosition getItem(int position) {
        return positions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : inflater.inflate(R.layout.enterprise_portfolio_stock_item, parent, false);
        StockPosition stock = positions.get(position);

        // A null or blank name falls back to the symbol; otherwise the name is shown trimmed, e.g.
        // " ABC " becomes "ABC".
        String name = stock.getName();
        ((TextView) row.findViewById(R.id.text_view_stock_name))
                .setText(name == null || name.trim().isEmpty() ? stock.getSymbol() : name.trim());
        // The exchange code is appended after a space only when it is present, e.g. symbol S with
        // code X gives "S X", and a null or empty code gives just "S".
        String exchange = stock.getExchangeCode();
        ((TextView) row.findViewById(R.id.text_view_stock_symbol)).setText(
                stock.getSymbol() + (exchange == null || exchange.isEmpty() ? "" : " " + exchange));
        ((TextView) row.findViewById(R.id.text_view_stock_quantity)).setText(resources.getString(
                R.string.enterprise_portfolio_quantity, Formats.QUANTITY_FORMAT.format(stock.getQuantity())));
        ((TextView) row.findViewById(R.id.text_view_stock_average_cost)).setText(resources.getString(
                R.string.enterprise_portfolio_average_cost, DisplayConfig.numberFormat.format(stock.getAverageCost())));

        TextView lastPriceText = (TextView) row.findViewById(R.id.text_view_stock_last_price);
        TextView changeText = (TextView) row.findViewById(R.id.text_view_stock_change);
        // A null last price means no quote yet, so both texts are blanked and a recycled row shows
        // no values left from another stock.
        if (stock.getLastPrice() == null) {
            lastPriceText.setText("");
            changeText.setText("");
        } else {
            // A null sign becomes empty. The sign goes before both the change and its percentage,
            // e.g. "+" with 1.2 and 0.5 gives "+1.2 (+0.5%)".
            String sign = stock.getSign() != null ? stock.getSign() : "";
            lastPriceText.setText(stock.getLastPrice());
            changeText.setText(sign + stock.getChangeText() + " (" + sign + stock.getChangePercentText() + "%)");
            // A rise is green, a fall red.
            int color = stock.getChangeValue() > 0 ? R.color.theme_light_green_color
                    : stock.getChangeValue() < 0 ? R.color.theme_light_red_color : R.color.theme_light_unchanged_color;
            // A change value of zero takes the unchanged colour. The colour is resolved through
            // the language resources with no theme.
            changeText.setTextColor(resources.getColor(color, null));
        }

        Button buyButton = (Button) row.findViewById(R.id.button_portfolio_buy);
        // The label comes from the language resources on each bind, not from the layout.
        buyButton.setText(resources.getString(R.string.enterprise_trading_buy));
        // The tag is the position at this bind and is reset every time, so a recycled button
        // always names its current row.
        buyButton.setTag(Integer.valueOf(position));
        buyButton.setOnClickListener(listener);
        Button sellButton = (Button) row.findViewById(R.id.button_portfolio_sell);
        sellButton.setText(resources.getString(R.string.enterprise_trading_sell));
        sellButton.setTag(Integer.valueOf(position));
        sellButton.setOnClickListener(listener);
        return row;
    }
}
