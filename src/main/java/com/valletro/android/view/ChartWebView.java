/*
 * Reports its size to one listener from two places: at once when the listener is set on a view
 * already laid out, and on every later size change. A listener set before or after layout
 * therefore hears the size either way.
 */
package com.valletro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that shows a chart image and tells its listener its size, so that the chart can be
 * requested at exactly that width and height.
 */
public class ChartWebView extends WebView {

    /** Told the view's size once it is known and whenever it changes. */
    public interface ChartWebViewListener {

        /**
         * @param width the view's width in pixels
         * @param height the view's height in pixels
         */
        void onChartSizeChanged(int width, int height);
    }

    private ChartWebViewListener listener;

    public ChartWebView(Context context) {
        super(context);
    }

    public ChartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChartWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the listener; if the view already has its size, the listener is told it at once.
     *
     * @param listener the listener, or null
     */
    public void setChartWebViewEventListener(ChartWebViewListener listener) {
        this.listener = listener;
        // Without this, a listener set after layout would wait for the next size change.
        if (listener != null && getWidth() > 0 && getHeight() > 0) {
            listener.onChartSizeChanged(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero width or height, as before layout, is not reported.
        if (listener != null && width > 0 && height > 0) {
            listener.onChartSizeChanged(width, height);
        }
    }
}
