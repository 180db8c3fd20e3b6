/*
 * Drives the portfolio screen in Robolectric after LoggedIn.login has made a session through the
 * StandIn proxy: positions with their quotes, buy and sell buttons that open the order form, the
 * tab kept across starts, refresh, the cash summary and currency pages, and parsing of the quote
 * feed's records. open logs in first and only then builds the activity, so it starts with a
 * session. row finds a position by symbol and waits for its quote before building its view. seen
 * counts exact request strings, so tests can check how many calls each action made.
 */
package com.valletro.enterprise;

import static com.valletro.enterprise.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.valletro.android.DisplayConfig;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.StockPosition;
import com.valletro.stub.StandIn;
import com.valletro.taishing.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The portfolio (positions and cash), as a user runs it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EnterprisePortfolioActivityTest {

    /**
     * A fresh proxy per test, so the request counts in seen start from zero.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn().useAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    private EnterprisePortfolioActivity open(String user, String password) throws Exception {
        // The login has to finish before the activity is built, since the screen loads positions
        // for the session as it starts.
        LoggedIn.login(standIn, user, password);
        return Robolectric.buildActivity(EnterprisePortfolioActivity.class).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row of a position, as the list shows it, once its quote has arrived. */
    private static View row(EnterprisePortfolioActivity activity, String symbol) throws Exception {
        // Searches the adapter's items by symbol and returns null when none matches.
        ListView list = activity.findViewById(R.id.list_view_stock);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((StockPosition) list.getAdapter().getItem(i)).getSymbol().equals(symbol)) {
                final int row = i;
                // The position row exists before its quote does, so this waits for the last price
                // to be filled in.
                await(() -> ((StockPosition) list.getAdapter().getItem(row)).getLastPrice() != null);
                // A null convertView makes the adapter build a new view bound to the item's
                // current values.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private long seen(String call) {
        // Counts exact matches, so a call with another path or method is not counted.
        return standIn.seen.stream().filter(call::equals).count();
    }

    @Test
    public void positionsAreListedWithTheirRealTimeQuotes() throws Exception {
        EnterprisePortfolioActivity activity = open("C1001", "pass1234");
        await(() -> ((ListView) activity.findViewById(R.id.list_view_stock)).getAdapter().getCount() == 2);
        View hsbc = row(activity, "00005");
        assertEquals("HARBOUR BANK HOLDINGS", text(hsbc, R.id.text_view_stock_name));
        assertEquals("62.35", text(hsbc, R.id.text_view_stock_last_price));
        // The change is last price minus previous close with its percentage: 62.35 − 61.90 =
        // +0.45, and 0.45 / 61.90 = 0.727%, shown as +0.73%.
        assertEquals("+0.45 (+0.73%)", text(hsbc, R.id.text_view_stock_change));
        assertEquals("-3.80 (-1.11%)", text(row(activity, "00700"), R.id.text_view_stock_change));
        // One quote request serves both positions.
        assertEquals(1, seen("GET mpdata.quotes.example/servlet/getMobileQuote"));
        assertEquals(activity.getString(R.string.real_time), text(activity.getWindow().getDecorView(), R.id.text_view_method));
    }

    @Test
    public void buyAndSellOpenTheOrderForm() throws Exception {
        EnterprisePortfolioActivity activity = open("C1001", "pass1234");
        await(() -> ((ListView) activity.findViewById(R.id.list_view_stock)).getAdapter().getCount() == 2);
        View row = row(activity, "00700");
        row.findViewById(R.id.button_portfolio_buy).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnterpriseTradingActivity.class.getName(), buy.getComponent().getClassName());
        // The symbol is passed as an int, so "00700" arrives as 700.
        assertEquals(700, buy.getBundleExtra("bundle").getInt("symbol"));
        assertTrue(buy.getBundleExtra("bundle").getBoolean("is_buy"));
        row.findViewById(R.id.button_portfolio_sell).performClick();
        Bundle sell = shadowOf(activity).getNextStartedActivity().getBundleExtra("bundle");
        assertEquals(700, sell.getInt("symbol"));
        // The default true makes the check fail if "is_buy" is missing rather than passing on a
        // default false.
        assertFalse(sell.getBoolean("is_buy", true));
        // The sell form is given the 200 shares held in this position.
        assertEquals(200L, sell.getLong("quantity"));
    }

    @Test
    public void tabIsKeptAcrossStartsAndRefreshReloadsIt() throws Exception {
        EnterprisePortfolioActivity activity = open("C1002", "secret99");
        View row = row(activity, "00941");
        assertEquals("71.80", text(row, R.id.text_view_stock_last_price));
        // This account's quotes come from the delayed-quote request rather than the real-time one.
        assertEquals(1, seen("GET www.quotes.example/apps/data/iphone/GetDelayQuoteCDF.ashx"));
        activity.findViewById(R.id.button_cash).performClick();
        // Choosing the cash tab loads the cash information.
        await(() -> seen("POST mobile.broker.example/AyersWebServer/getCashInfo") == 1);

        // A new screen opens on the cash tab chosen before, and loads the cash information again.
        EnterprisePortfolioActivity next = Robolectric.buildActivity(EnterprisePortfolioActivity.class).setup().get();
        assertTrue(((ToggleButton) next.findViewById(R.id.button_cash)).isChecked());
        assertFalse(((ToggleButton) next.findViewById(R.id.button_stock)).isChecked());
        await(() -> seen("POST mobile.broker.example/AyersWebServer/getCashInfo") == 2);
        next.findViewById(R.id.button_refresh).performClick();
        // Refresh reloads only the cash tab shown; the positions were requested once, by the first
        // screen.
        await(() -> seen("POST mobile.broker.example/AyersWebServer/getCashInfoByCurrency") == 3);
        assertEquals(1, seen("POST mobile.broker.example/AyersWebServer/getPosition"));
    }

    @Test
    public void cashTabShowsTheSummaryAndTheCurrenciesSwipedTo() throws Exception {
        EnterprisePortfolioActivity activity = open("C1001", "pass1234");
        activity.findViewById(R.id.button_cash).performClick();
        ListView currencies = activity.findViewById(R.id.list_view_currency);
        await(() -> currencies.getAdapter().getCount() == 3);
        ViewGroup summary = activity.findViewById(R.id.layout_cash_container);
        // Expected values, in the same order as DisplayConfig.cashInfoLabels.
        List<String> values = Arrays.asList("C1001", "500,000.00", "0.00", "0.00", "0.00", "0.00", "500,000.00", "817,040.00");
        for (int i = 0; i < values.size(); i++) {
            assertEquals(activity.getString(DisplayConfig.cashInfoLabels[i]), text(summary.getChildAt(i), R.id.text_view_cash_info_label));
            assertEquals(values.get(i), text(summary.getChildAt(i), R.id.text_view_cash_info_value));
        }
        // Item 1 of the three currencies is USD.
        View usd = currencies.getAdapter().getView(1, null, currencies);
        assertEquals("USD", text(usd, R.id.text_view_currency));
        assertEquals("20,000.00", text(usd, R.id.text_view_currency_balance));

        ViewFlipper flipper = activity.findViewById(R.id.view_flipper_cash);
        long t = SystemClock.uptimeMillis();
        // A swipe from x 400 to x 100 over 20 ms, right to left, flips to the next page, index 1.
        for (MotionEvent e : new MotionEvent[] {MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0),
                MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 100, 0),
                MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0)}) {
            flipper.dispatchTouchEvent(e);
        }
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void cashValuesFillInOrderAndTheMissingValueReadsNa() throws Exception {
        EnterprisePortfolioActivity activity = open("C1002", "secret99");
        ViewGroup summary = activity.findViewById(R.id.layout_cash_container);
        // The formatted Integer.MIN_VALUE is shown as "N/A", and the labels beyond the two values
        // given are left empty.
        activity.showCashSummary(Arrays.asList("C1002", DisplayConfig.numberFormat.format(Integer.MIN_VALUE)));
        assertEquals("C1002", text(summary.getChildAt(0), R.id.text_view_cash_info_value));
        assertEquals("N/A", text(summary.getChildAt(1), R.id.text_view_cash_info_value));
        assertEquals("", text(summary.getChildAt(2), R.id.text_view_cash_info_value));
        // A null list does not throw, and the second value still reads "N/A" afterwards.
        activity.showCashSummary(null);
        assertEquals("N/A", text(summary.getChildAt(1), R.id.text_view_cash_info_value));
    }

    /** The quote feed's rows keep their empty fields, so that every field stays in its place. */
    @Test
    public void feedRowsKeepTheirEmptyFields() throws Exception {
        // Built without setup, so no lifecycle runs and no request is made; only parseRecords is
        // exercised.
        EnterprisePortfolioActivity activity = Robolectric.buildActivity(EnterprisePortfolioActivity.class).get();
        String us = "\u001F";
        String row56 = String.join(us, "56", "00005.HK", "HARBOUR", "HARBOUR BANK", "", "S", "62.60", "", "", "", "62.31",
                "66.80", "48.20", "", "HKD", "62.35", "61.90", "1.21", "4.52", "", "", "4.97", "400") + us + "\u001D";
        // Two rows joined back to back parse as two records; the second is checked, so the split
        // between rows is tested. Its last price 62.35 minus the previous 61.90 gives the sign "+"
        // and change "0.45", and "00005.HK" becomes "00005".
        QuoteRecord quote = (QuoteRecord) activity.parseRecords("56", row56 + row56).get(1);
        assertEquals("00005", quote.getSymbol());
        assertEquals("62.31", quote.getAveragePrice());
        assertEquals("62.35", quote.getLastPrice());
        assertEquals("400", quote.getLotSize());
        assertEquals("+", quote.getSign());
        assertEquals("0.45", quote.getChangeText());
        assertEquals("4.97", quote.getGrossYield());

        List<?> list = activity.parseRecords("23", "5" + us + "HARBOUR" + us + us + us + "62.35" + us + "+\u001D700" + us + us + "S\u001D\u001C");
        assertEquals(2, list.size());
        assertEquals("62.35", ((QuoteRecord) list.get(0)).getLastPrice());
        assertEquals("", ((QuoteRecord) list.get(1)).getName());
        assertEquals("S", ((QuoteRecord) list.get(1)).getType());
        // In this format the symbol is kept as sent, with no padding to five digits.
        assertEquals("700", ((QuoteRecord) list.get(1)).getSymbol());
    }
}
