/*
 * Shows the fixed disclaimer text under its title in a padded, scrolling text view, with nothing
 * loaded from the network.
 */
package com.valletro.dzh;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valletro.taishing.R;

/**
 * Shows the disclaimer of the quotes, charts and news.
 */
public class DisclaimerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(getString(R.string.disclaimer));
        TextView text = new TextView(this);
        text.setText(R.string.disclaimer_text);
        // At density 2.0 this gives 32 screen pixels of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
