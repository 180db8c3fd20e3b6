package com.valletro.dzh;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.android.BackgroundTask;
import com.valletro.android.UrlBuilder;
import com.valletro.android.Util;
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

    /** The id under which the news answer is parsed: the default rows of fields. */
    private static final String NEWS_ID = "news";

    private ArrayAdapter<String> adapter;
    private HeadlineTask headlineTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        String symbol = bundle != null ? bundle.getString("symbol", "") : "";
        setHeaderTitle(getString(R.string.company_news) + " " + symbol);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        TextView empty = new TextView(this);
        empty.setText(R.string.no_news);
        empty.setVisibility(View.GONE);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(list);
        layout.addView(empty);
        list.setEmptyView(empty);
        setContentView(layout);

        MWinner application = (MWinner) getApplication();
        showLoading(R.string.loading);
        headlineTask = new HeadlineTask();
        headlineTask.execute(application.getNewsHeadlineUrl() + "?"
                + UrlBuilder.buildQuoteParams(application, symbol, settings.getLanguage()));
    }

    @Override
    protected void onDestroy() {
        if (headlineTask != null) {
            headlineTask.cancel(true);
        }
        super.onDestroy();
    }

    /** Fetches the headlines from the address it is given and lists them. */
    private class HeadlineTask extends BackgroundTask<String, Void, List<?>> {

        @Override
        protected List<?> doInBackground(String... urls) {
            try {
                return parseRecords(NEWS_ID, Util.httpGet((MWinner) getApplication(), urls[0]));
            }
            catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<?> rows) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
            if (rows == null) {
                showMessage(getString(R.string.network_error_title), getString(R.string.network_error));
                return;
            }
            for (Object row : rows) {
                String[] fields = (String[]) row;
                adapter.add(fields.length > 1 ? fields[0] + "  " + fields[1] : fields[0]);
            }
        }
    }
}
