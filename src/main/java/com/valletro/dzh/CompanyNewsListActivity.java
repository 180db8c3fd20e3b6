/*
 * Lists a stock's news headlines. onCreate lays a list over a "no news" text and starts a
 * RequestTask with NEWS_ID for the symbol. onDataReceived then appends each answered row to the
 * list's adapter as one line.
 */
package com.valletro.dzh;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.android.UrlBuilder;
import com.valletro.taishing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the news headlines of the stock it is given ("symbol" in the extra "bundle"), as the quote
 * service's news address answers them for the stock's code and the user's language: rows split
 * like every quote-service answer (see {@link BaseActivity#parseRecords(String, String)}), each
 * with the fields 0 time, 1 headline.
 */
public class CompanyNewsListActivity extends BaseActivity {

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        String symbol = bundle != null ? bundle.getString("symbol", "") : "";
        setHeaderTitle(getString(R.string.company_news) + " " + symbol);

        // The adapter starts empty and is the list's only data; rows added to it show at once.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        TextView empty = new TextView(this);
        empty.setText(R.string.no_news);
        empty.setVisibility(View.GONE);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(list);
        layout.addView(empty);
        // The list shows the "no news" text whenever the adapter is empty: before the answer
        // arrives and after an answer with no rows.
        list.setEmptyView(empty);
        setContentView(layout);

        showLoading(R.string.loading);
        requestTask = new RequestTask();
        requestTask.execute(NEWS_ID, UrlBuilder.buildQuoteParams((MWinner) getApplication(), symbol, settings.getLanguage()));
    }

    @Override
    public void onDataReceived(String id, List<?> rows) {
        // Only a null answer counts as a network error; an empty one leaves the "no news" text
        // showing.
        if (rows == null) {
            showMessage(getString(R.string.network_error_title), getString(R.string.network_error));
            return;
        }
        for (Object row : rows) {
            String[] fields = (String[]) row;
            // Rows are appended to those already shown. A row {"09:30", "Results"} becomes "09:30
            // Results" with two spaces; a one-field row shows its single field.
            adapter.add(fields.length > 1 ? fields[0] + "  " + fields[1] : fields[0]);
        }
    }
}
