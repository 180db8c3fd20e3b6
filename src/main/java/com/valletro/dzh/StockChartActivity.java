/*
 * Shows a stock chart in a ChartWebView. onCreate only builds the view, colors it for the theme
 * and registers itself as the view's listener. The chart is loaded in onChartSizeChanged, once the
 * view reports its size. Its address is built from the symbol, the real-time flag, the language,
 * the theme and that size.
 */
package com.valletro.dzh;

import android.os.Bundle;

import com.valletro.android.Constants;
import com.valletro.android.UrlBuilder;
import com.valletro.android.view.ChartWebView;
import com.valletro.taishing.R;

/**
 * Shows the chart of the stock it is given ("symbol" in the extra "bundle"), drawn by the chart
 * server at the size of the screen.
 */
public class StockChartActivity extends BaseActivity implements ChartWebView.ChartWebViewListener {

    private ChartWebView chartView;
    private String symbol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        symbol = bundle != null ? bundle.getString("symbol", "") : "";
        setHeaderTitle(getString(R.string.chart) + " " + symbol);
        chartView = new ChartWebView(this);
        // The theme setting is an index into CHART_BG_COLORS, so it must lie within that array.
        chartView.setBackgroundColor(getResources().getColor(Constants.CHART_BG_COLORS[settings.getTheme()]));
        chartView.setChartWebViewEventListener(this);
        setContentView(chartView);
    }

    /** Loads the chart at the view's size, once the view knows it. */
    @Override
    public void onChartSizeChanged(int width, int height) {
        // An empty symbol loads nothing, and only the background color shows.
        if (symbol.isEmpty()) {
            return;
        }
        MWinner application = (MWinner) getApplication();
        // Each size report loads the chart again at the reported width and height.
        chartView.loadUrl(UrlBuilder.getChartUrl(application, symbol, application.isRealTime(), settings.getLanguage(),
                settings.getTheme(), width, height));
    }
}
