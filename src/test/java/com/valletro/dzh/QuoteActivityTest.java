/*
 * Robolectric tests that drive QuoteActivity and the screens it opens through its views. setUp
 * starts a StandIn and uses it as the proxy, and every test first logs a user in through LoggedIn.
 * open builds the screen from an intent whose "bundle" carries the symbol, then waits through
 * answered until the quote request is done. The activity field always holds the screen most
 * recently opened, and the helpers text, item and started read from it, so each open moves their
 * target. started consumes one started intent per call, so each click that opens a screen is
 * followed by exactly one call.
 */
package com.valletro.dzh;

import static com.valletro.enterprise.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valletro.android.SettingsStore;
import com.valletro.android.view.QuoteItemView;
import com.valletro.enterprise.EnterpriseLoginActivity;
import com.valletro.enterprise.EnterprisePortfolioActivity;
import com.valletro.enterprise.EnterpriseTradeActivity;
import com.valletro.enterprise.EnterpriseTradingActivity;
import com.valletro.enterprise.LoggedIn;
import com.valletro.stub.StandIn;
import com.valletro.taishing.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The single quote screen and the screens it opens, as a user runs them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class QuoteActivityTest {

    /**
     * The twelve quote item views in display order. item(i) and itemColour(i) index this array,
     * and the expected arrays in the tests follow the same order.
     */
    private static final int[] ITEMS = {R.id.quote_item_1, R.id.quote_item_2, R.id.quote_item_3, R.id.quote_item_4,
            R.id.quote_item_5, R.id.quote_item_6, R.id.quote_item_7, R.id.quote_item_8, R.id.quote_item_9,
            R.id.quote_item_10, R.id.quote_item_11, R.id.quote_item_12};

    private StandIn standIn;
    /**
     * Replaced by every open, and by tests that build the screen themselves, so that the helpers
     * read the current screen.
     */
    private QuoteActivity activity;

    @Before
    public void setUp() throws Exception {
        // The returned StandIn is kept so that tearDown can close it after each test.
        standIn = new StandIn().useAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        // Closed after every test, so each test starts with a fresh StandIn.
        standIn.close();
    }

    /** Opens the quote screen for the symbol (null: none given) and waits for its first answer. */
    private QuoteActivity open(String symbol) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuoteActivity.class);
        // With no symbol, no bundle is put in the intent at all, so the screen has to choose a
        // symbol itself, as the last test checks.
        if (symbol != null) {
            Bundle bundle = new Bundle();
            bundle.putString("symbol", symbol);
            intent.putExtra("bundle", bundle);
        }
        // setup takes the activity through creation, start and resume, which sends its first quote
        // request.
        activity = Robolectric.buildActivity(QuoteActivity.class, intent).setup().get();
        answered();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int colour(int colourId) {
        return activity.getResources().getColor(colourId);
    }

    /** The label and value of one of the twelve quote items. */
    private String item(int index) {
        // A quote item is a linear layout whose child 0 is the label and child 1 the value, so the
        // result reads like "Open=62.00".
        LinearLayout item = (QuoteItemView) activity.findViewById(ITEMS[index]);
        return ((TextView) item.getChildAt(0)).getText() + "=" + ((TextView) item.getChildAt(1)).getText();
    }

    private int itemColour(int index) {
        // Reads the value's colour, not the label's.
        return ((TextView) ((QuoteItemView) activity.findViewById(ITEMS[index])).getChildAt(1)).getCurrentTextColor();
    }

    private void enterSymbol(String symbol) throws Exception {
        activity.findViewById(R.id.text_view_input).performClick();
        // Relies on the symbol dialog's layout: an EditText at child 0 and the confirming button
        // at child 1 of the first child of its content.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        LinearLayout layout = (LinearLayout) content.getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(symbol);
        layout.getChildAt(1).performClick();
        answered();
    }

    /** Waits until the screen's last quote request is answered. */
    private void answered() throws Exception {
        // Both conditions must hold before fields are read, so that the screen's handling of the
        // answer has run.
        await(() -> !activity.progressDialog.isShowing() && activity.requestTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    private void refresh() throws Exception {
        activity.findViewById(R.id.button_refresh).performClick();
        answered();
    }

    private Intent started() {
        // Returns and removes the next intent the screen started, or null if there is none left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void stockQuoteShowsItsFieldsInTheColourOfItsRise() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        open("5");
        assertEquals("HARBOUR BANK HOLDINGS", text(R.id.text_view_name));
        assertEquals("00005.HK", text(R.id.text_view_input));
        assertEquals("62.35", text(R.id.text_view_last_price));
        // The change is 62.35 − 61.90 = 0.45, and 0.45 / 61.90 is about 0.727%, shown as +0.73%.
        assertEquals("+0.45(+0.73%)", text(R.id.text_view_rise_drop));
        assertEquals("61.85-62.60", text(R.id.text_view_low_high));
        assertEquals("62.30", text(R.id.text_view_bid_price));
        assertEquals("62.35", text(R.id.text_view_ask_price));
        // Under the default colour mode a rise is green;
        // coloursFollowTheSignTheMoneynessAndTheColourMode checks that mode 1 turns it red.
        assertEquals(colour(R.color.theme_light_green_color), ((TextView) activity.findViewById(R.id.text_view_last_price)).getCurrentTextColor());
        assertEquals(R.drawable.price_arrow_up_green,
                shadowOf(((ImageView) activity.findViewById(R.id.image_view_price_arrow)).getDrawable()).getCreatedFromResId());
        String[] items = {"Open=62.00", "Prev. Close=61.90", "Volume=18,452,000", "Turnover=1,149,870,000", "EPS=4.52",
                "P/E=13.79", "Yield=4.97", "Div. Payout=68.58", "Market Cap=1190.89B", "Lot Size=400",
                "52-Week Low=48.20", "52-Week High=66.80"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], item(i));
        }
    }

    @Test
    public void warrantShowsItsFiguresAndItsUnderlyingOpensItsOwnQuote() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        open("21503");
        assertEquals("DRAGON NET TECH CALL WT", text(R.id.text_view_name));
        assertEquals("-0.015(-5.77%)", text(R.id.text_view_rise_drop));
        String[] items = {"Open=0.255", "Prev. Close=0.260", "Volume=12,400,000", "Turnover=3,050,000", "Underlying=00700",
                "Premium=13.69", "Eff. Gearing=5.80", "Implied Vol.=38.50", "Delta=0.42", "Strike=360.00"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], item(i));
        }
        // A warrant fills items 4 to 10 with its own figures, and item 11 holds the moneyness, out
        // of the money and coloured red in the default mode.
        assertEquals("Moneyness=6.06% OTM", item(11));
        assertEquals(colour(R.color.theme_light_red_color), itemColour(11));
        // The underlying item is drawn in blue and can be tapped. Tapping quote_item_5, which is
        // ITEMS[4], opens another quote screen for the underlying with its leading zeros dropped.
        assertEquals(colour(R.color.underlying_blue_color), itemColour(4));
        activity.findViewById(R.id.quote_item_5).performClick();
        Intent underlying = started();
        assertEquals(QuoteActivity.class.getName(), underlying.getComponent().getClassName());
        assertEquals("700", underlying.getBundleExtra("bundle").getString("symbol"));
    }

    @Test
    public void typedSymbolIsLoadedAndAWrongCodeOrAnExpiredSessionIsReported() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        open("5");
        enterSymbol("65123");
        assertEquals("HARBOUR BANK BULL CBBC", text(R.id.text_view_name));
        // A CBBC puts its own set of figures at items 4 to 9, replacing the warrant's.
        String[] items = {"Underlying=00005", "Premium=0.08", "Gearing=8.43", "Strike=55.00", "Call Price=56.00",
                "Spot vs Call=10.18"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], item(4 + i));
        }
        assertEquals("Moneyness=13.36% ITM", item(11));

        // An unknown code only shows a toast; the quote already on screen stays.
        enterSymbol("9999");
        assertEquals(activity.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertEquals("HARBOUR BANK BULL CBBC", text(R.id.text_view_name));

        ((MWinner) activity.getApplication()).setSessionId("QS0C1001");
        // With the stored session id replaced, a refresh must send the user to the login screen
        // and clear the id that was stored.
        refresh();
        assertEquals(EnterpriseLoginActivity.class.getName(), started().getComponent().getClassName());
        assertNull(((MWinner) activity.getApplication()).getSessionId());
    }

    @Test
    public void coloursFollowTheSignTheMoneynessAndTheColourMode() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        // The setting is made before the screen opens, so the screen reads it on creation.
        SettingsStore.loadAccountInfo(RuntimeEnvironment.getApplication()).setColorMode(1);
        open("5");
        TextView last = activity.findViewById(R.id.text_view_last_price);
        ImageView arrow = activity.findViewById(R.id.image_view_price_arrow);
        assertEquals(colour(R.color.theme_light_red_color), last.getCurrentTextColor());
        assertEquals(R.drawable.price_arrow_up_red, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        enterSymbol("941");
        // 941 is unchanged: it gets the unchanged colour and no arrow drawable at all, and its
        // item 11 is in the plain text colour.
        assertEquals(colour(R.color.theme_light_unchanged_color), last.getCurrentTextColor());
        assertNull(arrow.getDrawable());
        assertEquals(colour(R.color.theme_light_text_color), itemColour(11));
        enterSymbol("65123");
        // In mode 1 the in-the-money CBBC is red, while the out-of-the-money warrant below is
        // green; in the default mode the warrant was red.
        assertEquals(colour(R.color.theme_light_red_color), itemColour(11));
        enterSymbol("21503");
        assertEquals(colour(R.color.theme_light_green_color), itemColour(11));
        assertEquals(colour(R.color.theme_light_green_color), last.getCurrentTextColor());
        assertEquals(R.drawable.price_arrow_down_green, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addToPortfolioOnTwoOpenScreensSavesBothAndDisablesTheButton() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        // Two screens are open at once: first on 5, and activity on 700.
        QuoteActivity first = open("5");
        View add = open("700").findViewById(R.id.button_add);
        assertTrue(add.isEnabled());
        add.performClick();
        assertEquals(activity.getString(R.string.add_to_my_portfolio), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isEnabled());
        // The first screen was opened before 700 was saved. Its add must not overwrite that entry,
        // so both symbols end up in the stored list.
        first.findViewById(R.id.button_add).performClick();
        assertEquals("5,700", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("portfolio", ""));
        // A screen opened for a symbol already in the portfolio starts with the add button
        // disabled.
        open("5");
        assertFalse(activity.findViewById(R.id.button_add).isEnabled());
    }

    @Test
    public void refreshRequestsTheQuoteAgain() throws Exception {
        LoggedIn.login(standIn, "C1002", "secret99");
        open("5");
        assertEquals(activity.getString(R.string.real_time_by_request), text(R.id.text_view_method));
        // The quote meter counts the quote requests answered, one after opening.
        assertEquals("1", text(R.id.text_view_quote_meter));
        refresh();
        assertEquals("2", text(R.id.text_view_quote_meter));

        // the quote service can't be reached: the screen keeps the last quote
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ((MWinner) activity.getApplication()).setProxyPort(closed.getLocalPort());
        refresh();
        assertEquals("HARBOUR BANK HOLDINGS", text(R.id.text_view_name));
        // The failed refresh is not counted on the meter, and the last quote stays on screen.
        assertEquals("2", text(R.id.text_view_quote_meter));
    }

    @Test
    public void newsOpensInChineseOnly() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        open("5");
        activity.findViewById(R.id.button_news).performClick();
        // Idling the main looper lets the dialog be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.support_chinese_only), message.getText().toString());
        // Under the default language no news screen is started at all.
        assertNull(started());

        // With the language set to 2 the same button opens the news list instead of the dialog.
        SettingsStore.loadAccountInfo(RuntimeEnvironment.getApplication()).setLanguage(2);
        open("5").findViewById(R.id.button_news).performClick();
        Intent news = started();
        assertEquals("5", news.getBundleExtra("bundle").getString("symbol"));
        CompanyNewsListActivity list = Robolectric.buildActivity(CompanyNewsListActivity.class, news).setup().get();
        // The headline list is the first child of the first child of the news screen's content
        // view.
        ListView headlines = (ListView) ((ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        await(() -> headlines.getAdapter().getCount() == 2);
        // Each headline is the time, two spaces, then the headline text.
        assertEquals("09:32  滙港銀行控股派第三次中期息每股0.78元", headlines.getAdapter().getItem(0));
    }

    @Test
    public void fundamentalsChartAndDisclaimerOpenTheirScreens() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        open("5");
        activity.findViewById(R.id.button_info).performClick();
        assertEquals(BasicFundamentalsActivity.class.getName(), started().getComponent().getClassName());
        activity.findViewById(R.id.text_view_disclaimer).performClick();
        assertEquals(DisclaimerActivity.class.getName(), started().getComponent().getClassName());
        View chart = activity.findViewById(R.id.web_view_chart);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on the chart, which opens
        // the chart screen for the symbol.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        Intent intent = started();
        assertEquals(StockChartActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("5", intent.getBundleExtra("bundle").getString("symbol"));
    }

    @Test
    public void fundamentalsListTheStocksFiguresOrTheWrongCode() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        open("5").findViewById(R.id.button_info).performClick();
        Intent info = started();
        assertEquals("5", info.getBundleExtra("bundle").getString("symbol"));
        assertEquals("HARBOUR BANK HOLDINGS\nEPS: 4.52\nP/E: 13.79\nYield: 4.97\nDiv. Payout: 68.58\nMarket Cap: 1190.89B"
                + "\nLot Size: 400\n52-Week Low: 48.20\n52-Week High: 66.80", fundamentals(info));
        Bundle unknown = new Bundle();
        unknown.putString("symbol", "999");
        // A symbol the StandIn doesn't know makes the fundamentals screen show the incorrect-code
        // text in place of the figures.
        assertEquals(activity.getString(R.string.incorrect_code),
                fundamentals(new Intent(activity, BasicFundamentalsActivity.class).putExtra("bundle", unknown)));
    }

    /** The text that the fundamentals screen opened by the intent shows once answered. */
    private static String fundamentals(Intent intent) throws Exception {
        // The fundamentals screen is built on its own from the intent, apart from the quote
        // screen.
        BasicFundamentalsActivity screen = Robolectric.buildActivity(BasicFundamentalsActivity.class, intent).setup().get();
        await(() -> screen.requestTask.getStatus() == AsyncTask.Status.FINISHED);
        // Its text is the first child of a scroll view, which is the first child of the content
        // view.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    @Test
    public void menuBarOpensItsScreensAndTheQuoteEntryTheLastStock() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        ViewGroup bar = open("5").findViewById(R.id.layout_footer);
        Class<?>[] screens = {EnterpriseTradeActivity.class, EnterprisePortfolioActivity.class, TeletextActivity.class,
                QuoteActivity.class};
        Intent intent = null;
        // The footer's children 0 to 3 open, in order, the screens listed. After the loop, intent
        // holds the last one, the quote screen's entry.
        for (int i = 0; i < screens.length; i++) {
            bar.getChildAt(i).performClick();
            intent = started();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
        // The quote screen opened from the footer shows stock 5, the last one shown, as the last
        // price confirms.
        activity = Robolectric.buildActivity(QuoteActivity.class, intent).setup().get();
        answered();
        assertEquals("62.35", text(R.id.text_view_last_price));
    }

    @Test
    public void bidAndAskOpenTheOrderFormToBuyAndToSell() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        open("700");
        activity.findViewById(R.id.button_bid).performClick();
        Intent buy = started();
        assertEquals(EnterpriseTradingActivity.class.getName(), buy.getComponent().getClassName());
        // The order form takes the symbol as an int, 700, while the quote screens pass it as the
        // string "symbol".
        assertEquals(700, buy.getBundleExtra("bundle").getInt("symbol"));
        assertTrue(buy.getBundleExtra("bundle").getBoolean("is_buy"));
        activity.findViewById(R.id.button_ask).performClick();
        // Passing true as the default makes a missing "is_buy" extra fail the assertion, as well
        // as a true one.
        assertFalse(started().getBundleExtra("bundle").getBoolean("is_buy", true));
    }

    private View popup() {
        return activity.findViewById(R.id.bubble_popup_1);
    }

    private void closePopup() {
        activity.findViewById(R.id.image_view_bubble_popup_button).performClick();
        // Closing through the popup's button must hide it entirely (GONE).
        assertEquals(View.GONE, popup().getVisibility());
    }

    @Test
    public void casAndVcmPopupOpensWithTabsAndPages() throws Exception {
        LoggedIn.login(standIn, "C1002", "secret99");
        // C1002 with no symbol starts with an empty input, so the popup comes only from the symbol
        // typed next.
        open(null);
        enterSymbol("941");
        assertEquals(View.VISIBLE, popup().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bubble_popup_cas).getVisibility());
        assertEquals("71.75/1.25M", text(R.id.text_view_bubble_pop_up_iep_iev));
        assertEquals(activity.getString(R.string.teletext_bubble_popup_cas_imbalance_side_b), text(R.id.text_view_bubble_popup_cas_imbalance_side));
        // The CAS and VCM buttons switch between the two tabs, and only one layout is visible at a
        // time.
        activity.findViewById(R.id.button_bubble_popup_vcm).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bubble_popup_vcm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_bubble_popup_cas).getVisibility());
        activity.findViewById(R.id.button_bubble_popup_cas).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bubble_popup_cas).getVisibility());

        enterSymbol("700");
        assertEquals(View.VISIBLE, popup().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bubble_popup_vcm).getVisibility());
        assertEquals("340.00", text(R.id.text_view_bubbe_popup_vcm_ref_price));
        assertEquals("319.80-353.40", text(R.id.text_view_bubble_popup_vcm_price_limit_2));
        ViewFlipper pages = activity.findViewById(R.id.view_flipper_bubble_popup_vcm);
        long t = SystemClock.uptimeMillis();
        // A drag leftwards, from x=400 to x=100, moves the VCM pages on to page 1.
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 50, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 50, 0));
        assertEquals(1, pages.getDisplayedChild());
    }

    @Test
    public void popupOpensByItselfOncePerSymbolAndEntry() throws Exception {
        LoggedIn.login(standIn, "C1002", "secret99");
        open(null);
        enterSymbol("941");
        // Once closed, 941's popup stays closed through a refresh.
        closePopup();
        refresh();
        assertEquals(View.GONE, popup().getVisibility());

        enterSymbol("700");
        assertEquals(View.VISIBLE, popup().getVisibility());
        closePopup();
        // For 700 the popup opens again on the first refresh after closing, but not on the second.
        refresh();
        assertEquals(View.VISIBLE, popup().getVisibility());
        closePopup();
        refresh();
        assertEquals(View.GONE, popup().getVisibility());
    }

    @Test
    public void symbolComesFromTheBundleThenTheDefaultOfTheUserTypeThenTheRecentSymbols() throws Exception {
        LoggedIn.login(standIn, "C1001", "pass1234");
        open(null);
        // With no symbol and nothing recent, C1001's first screen reports an incorrect code.
        assertEquals(activity.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        open("700");
        assertEquals("00700.HK", text(R.id.text_view_input));
        // Once 700 has been shown, a screen opened with no symbol takes it from the recent
        // symbols.
        open(null);
        assertEquals("00700.HK", text(R.id.text_view_input));

        LoggedIn.login(standIn, "C1002", "secret99");
        open(null);
        assertEquals("", text(R.id.text_view_input));
        // For C1002 with no symbol no quote is requested: the meter stays at 0 and nothing can be
        // added.
        assertEquals("0", text(R.id.text_view_quote_meter));
        assertFalse(activity.findViewById(R.id.button_add).isEnabled());
        open("941");
        // The symbol is shown padded to five digits with ".HK" after it.
        assertEquals("00941.HK", text(R.id.text_view_input));
    }
}
