package com.valletro.dzh;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the "message" it is given: a page when it is an address, else the text.
 */
public class LandingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        String message = bundle != null ? bundle.getString("message", "") : "";
        if (message.startsWith("http://") || message.startsWith("https://")) {
            WebView page = new WebView(this);
            page.loadUrl(message);
            setContentView(page);
        } else {
            TextView text = new TextView(this);
            text.setText(message);
            setContentView(text);
        }
    }
}
