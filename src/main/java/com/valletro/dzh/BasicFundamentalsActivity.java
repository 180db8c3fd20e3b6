package com.valletro.dzh;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valletro.taishing.R;

/**
 * Shows the fundamentals it is given under the extra "bundle", one "name: value" line each.
 */
public class BasicFundamentalsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(getString(R.string.basic_fundamentals));
        Bundle bundle = getIntent().getBundleExtra("bundle");
        StringBuilder lines = new StringBuilder();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                lines.append(lines.length() > 0 ? "\n" : "").append(key).append(": ").append(bundle.get(key));
            }
        }
        TextView text = new TextView(this);
        if (lines.length() > 0) {
            text.setText(lines);
        } else {
            text.setText(R.string.no_information);
        }
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
