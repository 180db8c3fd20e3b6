/*
 * Robolectric tests of TeletextActivity, the streaming quote screen, talking to the StandIn's
 * feed. The feed records every line it receives in seen and keeps the current subscriptions as
 * strings like "Q 000005": a stream letter and a six-digit code. setUp logs C1001 in, waits until
 * broker info has been stored, then opens the screen on 5, and tearDown destroys the screen before
 * closing the StandIn. The screen works through a tab bar (0 chart, 1 bid/ask, 2 dual quote, 3 and
 * 4 brokers), and most tests switch tabs and then wait through await for the feed or the views to
 * catch up.
 */
package com.valletro.dzh;

import static com.valletro.enterprise.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.android.SettingsStore;
import com.valletro.android.UrlBuilder;
import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.BrokerQueue;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.android.view.TeletextTabBar;
import com.valletro.enterprise.EnterpriseTradeActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The streaming quote screen of a full (level 3) quote user, against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TeletextActivityTest {

    private StandIn standIn;
    private MWinner app;
    /**
     * Kept so that tearDown, and tests that reopen the screen, can take the screen through pause,
     * stop and destroy.
     */
    private ActivityController<TeletextActivity> controller;
    private TeletextActivity activity;

    /** Logs C1001 in through the login screen, then opens the screen on 00005. */
    @Before
    public void setUp() throws Exception {
        standIn = new StandIn().useAsProxy();
        app = (MWinner) RuntimeEnvironment.getApplication();
        LoggedIn.login(standIn, "C1001", "pass1234");
        // The broker queues show names from this stored map, so the screen is opened only after
        // the map has been filled.
        await(() -> !SettingsStore.loadBrokerInfoMap(app).isEmpty());
        open();
    }

    private void open() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("symbol", "5");
        controller = Robolectric.buildActivity(TeletextActivity.class,
                new Intent(app, TeletextActivity.class).putExtra("bundle", bundle)).setup();
        activity = controller.get();
        // The name comes from the feed, so waiting for it means the first quote has arrived.
        await(() -> text(R.id.text_view_name).equals("HARBOUR BANK HOLDINGS"));
    }

    @After
    public void tearDown() throws Exception {
        // The screen is destroyed while the StandIn is still up, and only then is the StandIn
        // closed.
        controller.pause().stop().destroy();
        standIn.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Set<String> subscriptions() {
        // Compared as sets, since the order of the subscriptions doesn't matter.
        return standIn.feed.subscriptions();
    }

    private static Set<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    /** Taps a tab of the tab bar. */
    private void showTab(int tab) {
        // The tab buttons sit in the bar's first child, indexed by tab number.
        TeletextTabBar bar = (TeletextTabBar) activity.findViewById(R.id.layout_teletext_tab_bar);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(tab).performClick();
    }

    /** Types a code into the symbol dialog that an input field opens, and confirms it. */
    private void enterSymbol(View input, String code) {
        input.performClick();
        EditText field = editText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        field.setText(code);
        // Confirms through the field's editor action, as the keyboard would, since the dialog is
        // not searched for a button.
        field.onEditorAction(0);
    }

    /**
     * Depth-first search of the view tree; returns the first EditText found, or null.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of a container's text views, in order, blanks left out (depth rows, broker queues). */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // The view's own text comes before its children's, and empty texts are left out, so blank
        // cells don't shift the indexes tests look up.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The last entries of a broker queue: those behind its first price, which the trades leave in place. */
    private List<String> queueTail(int id, int count) {
        List<String> queue = texts(activity.findViewById(id));
        // Math.max covers a queue shorter than count; three entries asked for four give all three.
        return queue.subList(Math.max(0, queue.size() - count), queue.size());
    }

    private String toast() {
        // null when no toast has been shown since the last reset.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void openingConnectsAndTheChartTabStreamsTheQuote() throws Exception {
        // The first line the screen sends is HELLO with the session id and "en".
        assertEquals("HELLO " + app.getSessionId() + " en", standIn.feed.seen.get(0));
        assertEquals(set("Q 000005"), subscriptions());
        assertEquals("Quote", activity.getTitle().toString());
        String volume = text(R.id.text_view_teletext_volume), last = text(R.id.text_view_last_price);
        // Waits until the stream has changed the volume and the last price, and until the change
        // shown matches the new last price against the previous close of 61.90.
        await(() -> !text(R.id.text_view_teletext_volume).equals(volume) && !text(R.id.text_view_last_price).equals(last)
                && text(R.id.text_view_rise_drop).equals(change(text(R.id.text_view_last_price), "61.90")));
    }

    @Test
    public void tradingMenusBarOpensTheStreamingQuoteOnItsLastStock() throws Exception {
        Activity menu = Robolectric.buildActivity(EnterpriseTradeActivity.class).setup().get();
        ((ViewGroup) menu.findViewById(R.id.layout_footer)).getChildAt(2).performClick();
        // The screen from setUp is destroyed before the one started from the menu is built, so
        // only one screen is open.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(TeletextActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        activity = controller.get();
        await(() -> text(R.id.text_view_name).equals("HARBOUR BANK HOLDINGS"));
    }

    /** The change shown for a last price against the previous close: "+0.45 (+0.73%)". */
    private static String change(String last, String previous) {
        BigDecimal change = new BigDecimal(last).subtract(new BigDecimal(previous));
        String sign = change.signum() > 0 ? "+" : change.signum() < 0 ? "-" : "";
        return sign + change.abs() + " (" + sign + change.abs().multiply(BigDecimal.valueOf(100))
                .divide(new BigDecimal(previous), 2, RoundingMode.HALF_UP) + "%)";
    }

    @Test
    public void eachTabShowsItsData() throws Exception {
        showTab(1);
        // ten levels a side, the best ones at the best bid and ask
        await(() -> {
            List<String> depth = texts(activity.findViewById(R.id.layout_teletext_depth));
            // Depth rows alternate bid and ask per level, so the first two texts start with the
            // best bid and the best ask.
            return depth.size() == 20 && depth.get(0).startsWith(text(R.id.text_view_bid_price) + " ")
                    && depth.get(1).startsWith(text(R.id.text_view_ask_price) + " ");
        });
        assertEquals("Bid/Ask", activity.getTitle().toString());

        showTab(2);
        View second = activity.findViewById(R.id.layout_teletext_quote_2);
        // The dual tab's second quote, on 388 here, fills its own layout while the main name stays
        // unchanged.
        await(() -> text(second, R.id.text_view_name).equals("HARBOUR EXCHANGES"));
        assertEquals("HARBOUR BANK HOLDINGS", text(R.id.text_view_name));

        showTab(3);
        await(() -> queueTail(R.id.layout_broker_ask_queue, 4).equals(Arrays.asList("+1", "Beta Brokers", "+2", "Delta Futures"))
                && queueTail(R.id.layout_broker_bid_queue, 3).equals(Arrays.asList("+1", "Alpha Securities", "Gamma Capital")));

        showTab(4);
        await(() -> queueTail(R.id.layout_ten_depth_broker_bid_queue, 3).equals(Arrays.asList("+1", "Alpha Securities", "Gamma Capital")));
        // The ten-depth broker tab shows ten depth rows.
        assertEquals(10, ((LinearLayout) activity.findViewById(R.id.layout_teletext_depth)).getChildCount());
        assertEquals("Brokers", activity.getTitle().toString());
    }

    @Test
    public void switchingTabsChangesTheSubscriptions() throws Exception {
        // Each step gives a tab, then the subscriptions it must end up with. Leaving a tab drops
        // its streams, and the dual tab adds Q and D of its second symbol.
        String[][] expected = {
                {"1", "Q 000005", "D 000005"},
                {"2", "Q 000005", "D 000005", "Q 000388", "D 000388"},
                {"3", "Q 000005", "D 000005", "B 000005"},
                {"4", "Q 000005", "D 000005", "B 000005"},
                {"0", "Q 000005"},
                {"2", "Q 000005", "D 000005", "Q 000388", "D 000388"},
                {"0", "Q 000005"}};
        // streams is made fresh each time round, so each lambda waits on the set of its own step.
        for (String[] step : expected) {
            showTab(Integer.parseInt(step[0]));
            Set<String> streams = set(Arrays.copyOfRange(step, 1, step.length));
            await(() -> subscriptions().equals(streams));
        }
        // a second symbol equal to the first keeps the first's quote when the dual tab is left
        showTab(2);
        enterSymbol(activity.findViewById(R.id.layout_teletext_quote_2).findViewById(R.id.text_view_input), "5");
        // With the second symbol also 5, the set holds one Q and one D, and leaving the dual tab
        // later must not drop the first symbol's Q.
        await(() -> subscriptions().equals(set("Q 000005", "D 000005")));
        showTab(0);
        await(() -> subscriptions().equals(set("Q 000005")));
        // Returning to the depth tab must ask for a new snapshot of 5, seen as a later SNAP line
        // than the one recorded here.
        int snapshots = standIn.feed.seen.lastIndexOf("SNAP 000005");
        showTab(1);
        await(() -> standIn.feed.seen.lastIndexOf("SNAP 000005") > snapshots);
    }

    @Test
    public void enteringASymbolMovesTheSubscriptions() throws Exception {
        enterSymbol(activity.findViewById(R.id.text_view_input), "700");
        await(() -> text(R.id.text_view_name).equals("DRAGON NET TECH"));
        assertEquals(set("Q 000700"), subscriptions());

        showTab(3);
        // Tab 3 adds depth and broker streams, and a new symbol moves all three together.
        await(() -> subscriptions().equals(set("Q 000700", "D 000700", "B 000700")));
        enterSymbol(activity.findViewById(R.id.text_view_input), "941");
        await(() -> text(R.id.text_view_name).equals("PEARL MOBILE"));
        await(() -> subscriptions().equals(set("Q 000941", "D 000941", "B 000941")));
        // Recent symbols are stored newest first.
        assertEquals(Arrays.asList(941, 700, 5), SettingsStore.loadAccountInfo(app).getTeletextSymbols().subList(0, 3));
    }

    @Test
    public void unknownCodeRevertsToThePreviousSymbol() throws Exception {
        enterSymbol(activity.findViewById(R.id.text_view_input), "999");
        // After the toast, the subscriptions go back to 5, and the code is not kept among the
        // recent symbols.
        await(() -> "Incorrect stock code.".equals(toast()) && subscriptions().equals(set("Q 000005")));
        assertEquals("HARBOUR BANK HOLDINGS", text(R.id.text_view_name));
        assertEquals("00005", text(R.id.text_view_input));
        assertFalse(SettingsStore.loadAccountInfo(app).getTeletextSymbols().contains(999));

        // the dual tab's second symbol goes back to the one before
        ShadowToast.reset();
        showTab(2);
        View second = activity.findViewById(R.id.layout_teletext_quote_2);
        await(() -> text(second, R.id.text_view_name).equals("HARBOUR EXCHANGES"));
        enterSymbol(second.findViewById(R.id.text_view_input), "998");
        await(() -> "Incorrect stock code.".equals(toast())
                && subscriptions().equals(set("Q 000005", "D 000005", "Q 000388", "D 000388")));
        // The stored dual symbol stays at 388.
        assertEquals(388, SettingsStore.loadAccountInfo(app).getDualSymbol());
        assertEquals("HARBOUR BANK HOLDINGS", text(R.id.text_view_name));

        // an unknown code taken to the dual tab: its blank image comes with the second symbol's full one
        ShadowToast.reset();
        showTab(0);
        enterSymbol(activity.findViewById(R.id.text_view_input), "997");
        showTab(2);
        // Polls in real time, for up to 20 s, until the feed has received the snapshot request for
        // 997. The half second that follows and the looper idle give its answer time to reach the
        // screen.
        for (long end = System.currentTimeMillis() + 20000; !standIn.feed.seen.contains("SNAP 000997")
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Incorrect stock code.", toast());
        // The dual tab ends up on 5 and 388 again, with nothing left for 997.
        await(() -> subscriptions().equals(set("Q 000005", "D 000005", "Q 000388", "D 000388")));
    }

    @Test
    public void dualQuoteTabTakesASecondSymbol() throws Exception {
        showTab(2);
        View second = activity.findViewById(R.id.layout_teletext_quote_2);
        await(() -> text(second, R.id.text_view_name).equals("HARBOUR EXCHANGES"));
        enterSymbol(second.findViewById(R.id.text_view_input), "700");
        await(() -> text(second, R.id.text_view_name).equals("DRAGON NET TECH"));
        // Only the second symbol's streams change; the first symbol keeps Q and D on this tab.
        await(() -> subscriptions().equals(set("Q 000005", "D 000005", "Q 000700", "D 000700")));
        assertEquals("HARBOUR BANK HOLDINGS", text(R.id.text_view_name));
        // The second symbol is stored for the next time the dual tab is shown.
        assertEquals(700, SettingsStore.loadAccountInfo(app).getDualSymbol());
    }

    @Test
    public void addToPortfolio() throws Exception {
        CompoundButton add = (CompoundButton) activity.findViewById(R.id.button_add);
        assertFalse(add.isChecked());
        add.performClick();
        assertEquals("Added to My Portfolio.", toast());
        assertTrue(add.isChecked());
        assertTrue(SettingsStore.loadAccountInfo(app).getPortfolio().contains(5));
        add.performClick();
        // Adding a symbol already in the portfolio fails, and the button stays checked.
        assertEquals("Could not add to My Portfolio.", toast());
        assertTrue(add.isChecked());
    }

    @Test
    public void tappingABrokerQueueTogglesBrokerNames() throws Exception {
        showTab(3);
        await(() -> queueTail(R.id.layout_broker_ask_queue, 4).equals(Arrays.asList("+1", "Beta Brokers", "+2", "Delta Futures")));
        // A tap on either queue switches both queues between broker names and numbers, and the
        // choice is stored in the account settings.
        activity.findViewById(R.id.layout_broker_ask_queue).performClick();
        assertEquals(Arrays.asList("+1", "2345", "+2", "4567"), queueTail(R.id.layout_broker_ask_queue, 4));
        assertEquals(Arrays.asList("+1", "1234", "3456"), queueTail(R.id.layout_broker_bid_queue, 3));
        assertFalse(SettingsStore.loadAccountInfo(app).isShowBrokerName());
        activity.findViewById(R.id.layout_broker_bid_queue).performClick();
        assertEquals(Arrays.asList("+1", "Beta Brokers", "+2", "Delta Futures"), queueTail(R.id.layout_broker_ask_queue, 4));
    }

    @Test
    public void droppedConnectionShowsConnectingAndReconnects() throws Exception {
        standIn.feed.dropConnections();
        // Waits for the progress dialog, which is shown while the screen reconnects.
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Connecting…", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && subscriptions().equals(set("Q 000005")));
        // Reconnecting sends a second HELLO and subscribes to the same stream again.
        assertEquals(2, standIn.feed.seen.stream().filter(line -> line.startsWith("HELLO ")).count());
        String volume = text(R.id.text_view_teletext_volume);
        await(() -> !text(R.id.text_view_teletext_volume).equals(volume));
    }

    @Test
    public void updateLoopShowsOnlyTheLatestUpdate() throws Exception {
        // the feed is cut, so that only the updates below arrive until it reconnects (3 s on)
        standIn.feed.dropConnections();
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // Three updates are posted directly, one after another. Only the last must be on screen
        // after the looper runs, since the earlier ones are superseded.
        for (String last : new String[] {"63.10", "63.25", "62.80"}) {
            QuoteRecord quote = new QuoteRecord();
            quote.setSymbol("000005");
            quote.setName("HARBOUR BANK HOLDINGS");
            quote.setLastPrice(last);
            HashMap<String, QuoteRecord> quotes = new HashMap<String, QuoteRecord>();
            quotes.put("000005", quote);
            // The maps for everything besides quotes are empty, so only the quote changes.
            activity.onQuoteReceived(quotes, new HashMap<String, QuoteSide>(), new HashMap<String, QuoteSide>(),
                    new HashMap<String, AuctionQuote>(), new HashMap<String, BrokerQueue>(), new HashMap<String, BrokerQueue>());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("62.80", text(R.id.text_view_last_price));
    }

    @Test
    public void levelTwoSeesTheDemoPages() throws Exception {
        controller.pause().stop().destroy();
        app.getSessionState().setUserType(2); // as the quote-service login leaves a demo user
        open();
        showTab(1);
        activity.findViewById(R.id.button_demo_right).performClick();
        // For this user, the right and left demo buttons page through the tabs' titles from the
        // bid/ask tab.
        assertEquals("Dual Quote", activity.getTitle().toString());
        activity.findViewById(R.id.button_demo_left).performClick();
        assertEquals("Bid/Ask", activity.getTitle().toString());
        activity.findViewById(R.id.button_demo_reg).performClick();
        assertEquals(UrlBuilder.getRegistrationUrl(0), shadowOf(activity).getNextStartedActivity().getDataString());
        // Even on tab 1 only the quote stream is subscribed, so the demo pages add no depth
        // stream.
        assertEquals(set("Q 000005"), subscriptions());
    }
}
