/*
 * Picks the view from the shape of the given message: an address loads in a web view, and anything
 * else shows as text. A missing bundle or message shows empty text.
 */
package com.valletro.dzh;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the "message" it is given: a page when it is an address, else the text; a "title" given
 * (a news link's) becomes the screen's title.
 */
public class LandingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        String message = bundle != null ? bundle.getString("message", "") : "";
        // Without a "title" the header keeps whatever the base screen set.
        if (bundle != null && bundle.getString("title") != null) {
            setHeaderTitle(bundle.getString("title"));
        }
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
