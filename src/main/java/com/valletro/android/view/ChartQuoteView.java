/*
 * Finds the chart view in the tab's layout and routes the size listener, the touch listener and
 * the image load straight to it. That view must be a ChartWebView with the id web_view_chart.
 */
package com.valletro.android.view;

import android.content.Context;

import com.valletro.android.model.AppSettings;
import com.valletro.taishing.R;

/**
 * The base of the teletext tabs that show one streaming quote with its chart
 * ({@code R.id.web_view_chart}): a tap on the chart opens the full chart.
 */
public abstract class ChartQuoteView extends SingleQuoteView {

    private final ChartWebView chartView;

    /**
     * @param context the context
     * @param settings the settings
     * @param layoutId the tab's layout, which holds the chart
     * @param depthLevels the depth rows of the quote panel
     * @param controlIds the ids of the tab's other controls whose clicks the screen handles
     */
    protected ChartQuoteView(Context context, AppSettings settings, int layoutId, int depthLevels,
            int... controlIds) {
        super(context, settings, layoutId, depthLevels, controlIds);
        chartView = (ChartWebView) findViewById(R.id.web_view_chart);
    }

    public void setChartWebViewEventListener(ChartWebView.ChartWebViewListener listener) {
        chartView.setChartWebViewEventListener(listener);
    }

    /** Hands the chart's touches to the listener (a tap opens the full chart). */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Because of this override, a touch listener set on the tab goes to the chart alone, not
        // to the tab itself.
        chartView.setOnTouchListener(listener);
    }

    /**
     * Shows a chart image, scaled to the chart view.
     *
     * @param url the chart image's address
     */
    public void loadChart(String url) {
        // The page's zero margin and the image's 100% width and height stretch the image over the
        // whole view; the address goes into the markup as given.
        chartView.loadDataWithBaseURL(null, "<html><body style=\"margin:0px;\"><img width=\"100%\" height=\"100%\" src=\""
                + url + "\"/></body></html>", "text/html", "utf-8", null);
    }

    /**
     * In pixels; 0 until the view has been laid out.
     */
    public int getChartWidth() {
        return chartView.getWidth();
    }

    public int getChartHeight() {
        return chartView.getHeight();
    }
}
