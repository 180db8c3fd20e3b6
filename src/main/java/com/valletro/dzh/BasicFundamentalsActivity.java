/*
 * Shows a stock's fundamentals as text in a scrolling view. onCreate builds the view, shows the
 * loading indicator and starts one RequestTask with id "0" and the quote parameters for the
 * symbol. The answer arrives in onDataReceived, where the first record, a QuoteRecord, either
 * fills the text or picks an error path by its code.
 */
package com.valletro.dzh;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valletro.android.UrlBuilder;
import com.valletro.android.model.QuoteRecord;
import com.valletro.taishing.R;

import java.util.List;

/**
 * Lists the fundamentals of the stock it is given ("symbol" in the extra "bundle"), one
 * "name: value" line each, from the stock's quote ("0") as the quote service answers it.
 */
public class BasicFundamentalsActivity extends BaseActivity {

    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // A missing extra or key yields "", so the title ends in a space and the request is still
        // sent, with an empty symbol.
        String symbol = bundle != null ? bundle.getString("symbol", "") : "";
        setHeaderTitle(getString(R.string.basic_fundamentals) + " " + symbol);
        text = new TextView(this);
        // 16 density-independent pixels in screen pixels, truncated: 24 at density 1.5, 32 at
        // density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);

        showLoading(R.string.loading);
        requestTask = new RequestTask();
        requestTask.execute("0", UrlBuilder.buildQuoteParams((MWinner) getApplication(), symbol, settings.getLanguage()));
    }

    @Override
    public void onDataReceived(String id, List<?> records) {
        // A null or empty answer means nothing was parsed; the text stays empty behind the
        // message.
        if (records == null || records.isEmpty()) {
            showMessage(getString(R.string.network_error_title), getString(R.string.network_error));
            return;
        }
        // Only the first record is read, and the cast expects the quote answer of request "0".
        QuoteRecord quote = (QuoteRecord) records.get(0);
        if (quote.getCode().equals("-1")) {
            text.setText(R.string.incorrect_code);
        } else if (quote.getCode().equals("-202")) {
            handleSessionExpired();
        } else {
            // labels and values are parallel: entry i of one names entry i of the other, so a
            // field added or moved must change both at the same index.
            int[] labels = {R.string.eps, R.string.pe, R.string.yield, R.string.div_payout, R.string.market_cap,
                    R.string.lot_size, R.string._52_week_lo, R.string._52_week_hi};
            String[] values = {quote.getEps(), quote.getPeRatio(), quote.getGrossYield(), quote.getDividendPayout(),
                    quote.getMarketCap(), quote.getLotSize(), quote.getYearLow(), quote.getYearHigh()};
            // The name is the first line, then eight "label: value" lines, one per fundamental.
            StringBuilder lines = new StringBuilder(quote.getName());
            for (int i = 0; i < labels.length; i++) {
                lines.append('\n').append(getString(labels[i])).append(": ").append(values[i]);
            }
            text.setText(lines);
        }
    }
}
