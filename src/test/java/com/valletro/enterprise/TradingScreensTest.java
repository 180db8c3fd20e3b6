/*
 * Runs the trading screens end to end after a login. setUp logs in through LoggedIn and builds the
 * trading menu from the intent the login opened. Helpers place orders through the form, open the
 * order status list, read its rows as pipe-joined strings, tap an order for its actions dialog and
 * read the confirmation and ladder dialogs. Each step builds the next screen from the intent the
 * previous one started, since Robolectric does not start activities by itself, and waits with
 * await for progress dialogs to close before reading. Orders placed earlier in a test show up in
 * the later status list; the last three tests call SpreadTable, Util.adjustPrice and the status
 * comparators directly.
 */
package com.valletro.enterprise;

import static com.valletro.enterprise.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.android.Util;
import com.valletro.android.model.OrderStatusRecord;
import com.valletro.android.spread.SpreadTable;
import com.valletro.dzh.LandingActivity;
import com.valletro.stub.StandIn;
import com.valletro.taishing.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The trading screens (menu, order form, order status, cancel, details, modify) as a user runs
 * them after logging in, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingScreensTest {

    /**
     * Prefix of the gateway's requests as StandIn.seen records them; a method name is appended, as
     * with PlaceOrder or CancelOrder.
     */
    private static final String GATEWAY = "POST mobile.broker.example/AyersWebServer/";

    private StandIn standIn;
    /** The trading menu, as the login opened it. */
    private EnterpriseTradeActivity menu;

    /** Logs in as C1001 through the login screen, which leaves the session, the account and the news links. */
    @Before
    public void setUp() throws Exception {
        standIn = new StandIn().useAsProxy();
        // The menu is built from the intent the login returned, so it gets the extras the login
        // passed.
        menu = Robolectric.buildActivity(EnterpriseTradeActivity.class, LoggedIn.login(standIn, "C1001", "pass1234"))
                .setup().get();
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    /** The message of the alert showing last, or null. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog, a progress dialog or one without a message view counts as no alert,
        // so waits on message() pass over the progress dialogs of loading.
        TextView text = dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null
                : (TextView) dialog.findViewById(android.R.id.message);
        // An empty message also gives null, so only a dialog that actually shows text counts.
        return text == null || text.length() == 0 ? null : text.getText().toString();
    }

    /** Waits for an alert, closes it and returns its message. */
    private static String takeMessage() throws Exception {
        // Waits through the request's progress dialog until the answer's alert is up.
        await(() -> message() != null);
        String text = message();
        // Dismissing it and running the looper leaves no alert showing, so a later message()
        // returns null until a new one appears.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** Waits until the screen's request is answered: the progress dialog it showed last is closed. */
    private static void awaitLoaded() throws Exception {
        // True once the latest dialog is a progress dialog that is no longer showing, the sign
        // that the screen's request was answered.
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen that a list entry opens, as the started intent names it. */
    private static Intent open(Activity activity, ListView list, int position) {
        // populateItems makes the list create its item views, which performItemClick needs.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        // Removes and returns the intent the click started, or null if the entry started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Places an order through the form that the menu's first entry opens; returns what the form reports. */
    private String placeOrder(String symbol, boolean buy, String price, String quantity) throws Exception {
        // Each call opens a fresh form from menu entry 0, so one order never sees the state of the
        // form before it.
        Intent intent = open(menu, (ListView) menu.findViewById(R.id.list_view_home_menu), 0);
        EnterpriseTradingActivity form = Robolectric.buildActivity(EnterpriseTradingActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.edit_text_trading_symbol)).setText(symbol);
        form.findViewById(buy ? R.id.radio_button_buy : R.id.radio_button_sell).performClick();
        ((EditText) form.findViewById(R.id.edit_text_trading_price)).setText(price);
        ((EditText) form.findViewById(R.id.edit_text_trading_quantity)).setText(quantity);
        form.findViewById(R.id.button_confirm).performClick();
        // The form's answer is an alert: either a check's message or the gateway's reply.
        return takeMessage();
    }

    private String placedOrderNo(String symbol, boolean buy, String price, String quantity) throws Exception {
        String answer = placeOrder(symbol, buy, price, quantity);
        assertTrue(answer, answer.startsWith("Your order has been placed. Order No.: "));
        // The order number is the last space-separated word of the success text.
        return answer.substring(answer.lastIndexOf(' ') + 1);
    }

    private ActivityController<EnterpriseOrderStatusActivity> orderStatus() throws Exception {
        // Entry 1 of the menu opens the order status screen.
        Intent intent = open(menu, (ListView) menu.findViewById(R.id.list_view_home_menu), 1);
        ActivityController<EnterpriseOrderStatusActivity> status =
                Robolectric.buildActivity(EnterpriseOrderStatusActivity.class, intent).setup();
        // The list loads through a request, so rows are read only after its progress dialog has
        // closed.
        awaitLoaded();
        return status;
    }

    private static ListView orderList(Activity status) {
        return (ListView) status.findViewById(R.id.list_view_order_status);
    }

    /** The rows the order status list shows: symbol | side | price | executed / ordered | status. */
    private static List<String> rows(Activity status) {
        ListView list = orderList(status);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse inflates a fresh row, so each row is read from its own
            // view.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder();
            for (int id : new int[] {R.id.text_view_symbol, R.id.text_view_buy_sell, R.id.text_view_price,
                R.id.text_view_quantity, R.id.text_view_status}) {
                // Fields are joined with " | ", the separator column() splits on.
                line.append(line.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(line.toString());
        }
        return rows;
    }

    /** One column of the rows (0 symbol, 1 side, 2 price, 3 quantities, 4 status). */
    private static List<String> column(Activity status, int column) {
        List<String> values = new ArrayList<String>();
        for (String row : rows(status)) {
            // The pipe is escaped because split takes a regular expression, where a bare pipe
            // means alternation.
            values.add(row.split(" \\| ")[column]);
        }
        return values;
    }

    private static int rowOf(Activity status, String orderNo) {
        ListAdapter adapter = orderList(status).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches on the adapter item's order number, which the rows themselves do not show.
            if (((OrderStatusRecord) adapter.getItem(i)).getOrderNo().equals(orderNo)) {
                return i;
            }
        }
        // -1 when no listed order has that number.
        return -1;
    }

    /** Taps an order and returns the actions dialog it opens. */
    private static AlertDialog tap(Activity status, String orderNo) {
        open(status, orderList(status), rowOf(status, orderNo));
        // The actions dialog is the latest dialog after the item click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // Each item's toString is the action title as the dialog lists it.
            items.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** The rows of the trading dialog showing last (the cancel or modify confirmation), title first. */
    private static List<String> confirmation() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> lines = new ArrayList<String>();
        // text_view_title and layout_list come from the app's own dialog layout rather than a
        // plain AlertDialog's; each child of layout_list is one text line.
        lines.add(((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
        LinearLayout list = (LinearLayout) dialog.findViewById(R.id.layout_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            lines.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    /** Opens an order's screen from the order status: the action at the position, then the screen it starts. */
    private static <T extends Activity> ActivityController<T> action(Activity status, String orderNo, int item,
            Class<T> screen) throws Exception {
        // Clicking the action starts the screen; its intent is taken from the status activity, the
        // screen built from it, and its load awaited before returning.
        shadowOf(tap(status, orderNo)).clickOnItem(item);
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, shadowOf(status).getNextStartedActivity()).setup();
        awaitLoaded();
        return controller;
    }

    @Test
    public void tradingMenuOpensItsThreeEntriesAndOneScreenPerNewsLink() throws Exception {
        ListView list = (ListView) menu.findViewById(R.id.list_view_home_menu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The menu's rows are plain TextViews, so the item view itself is cast.
            titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        assertEquals(Arrays.asList("Place Order", "Order Status", "Portfolio", "Market Commentary", "IPO Calendar"),
                titles);
        // The last two entries both open LandingActivity and differ only in their extras, which
        // come from the news links the login left.
        Class<?>[] screens = {EnterpriseTradingActivity.class, EnterpriseOrderStatusActivity.class,
            EnterprisePortfolioActivity.class, LandingActivity.class, LandingActivity.class};
        Intent opened = null;
        for (int i = 0; i < screens.length; i++) {
            // Only the last intent is kept, so the page built below is the IPO Calendar entry's.
            opened = open(menu, list, i);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
        LandingActivity page = Robolectric.buildActivity(LandingActivity.class, opened).setup().get();
        assertEquals("IPO Calendar", page.getTitle().toString());
        // The test expects the WebView as the first child of the content frame.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.quotes.example/apps/news/ipo.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void placedOrderShowsInTheOrderStatusList() throws Exception {
        // A buy at 300 stays queued, so the list shows 0 of 100 executed; the symbol 700 is padded
        // to 00700 and the price given three decimals.
        String orderNo = placedOrderNo("700", true, "300", "100");
        assertTrue(standIn.seen.contains(GATEWAY + "PlaceOrder"));
        EnterpriseOrderStatusActivity status = orderStatus().get();
        assertEquals(Arrays.asList("00700 | Buy | 300.000 | 0 / 100 | Queued"), rows(status));
        // The adapter item's order number ties the single row to the order just placed.
        assertEquals(orderNo, ((OrderStatusRecord) orderList(status).getAdapter().getItem(0)).getOrderNo());
    }

    @Test
    public void orderFormChecksPriceAndQuantityAndShowsTheGatewaysError() throws Exception {
        // The checks run in this order: a price entered, a price that parses, then the quantity,
        // where 0 counts as not entered.
        assertEquals("Please enter the price.", placeOrder("700", true, "", "100"));
        assertEquals("Please enter a valid price.", placeOrder("700", true, ".", "100"));
        assertEquals("Please enter the quantity.", placeOrder("700", true, "300", "0"));
        // None of the failed checks sent PlaceOrder; the unknown code below does reach the
        // gateway, and the gateway's text comes back.
        assertFalse(standIn.seen.contains(GATEWAY + "PlaceOrder"));
        assertEquals("Unknown product code.", placeOrder("99999", true, "300", "100"));
    }

    private EnterpriseTradingActivity formFor(Bundle bundle) {
        // Other screens pass their values in a Bundle under the extra named bundle, which this
        // rebuilds.
        Intent intent = new Intent(menu, EnterpriseTradingActivity.class).putExtra("bundle", bundle);
        return Robolectric.buildActivity(EnterpriseTradingActivity.class, intent).setup().get();
    }

    @Test
    public void orderFormTakesTheSymbolSideAndQuantityTheOtherScreensGive() throws Exception {
        // as the quote screens' bid/ask and the portfolio give them: an HKEX number, or a code with its exchange
        Bundle other = new Bundle();
        // A code with its exchange is shown as given, without padding.
        other.putString("message", "600177");
        other.putString("exchange_code", "SSE");
        other.putBoolean("is_buy", true);
        EnterpriseTradingActivity form = formFor(other);
        assertEquals("600177", text(form, R.id.edit_text_trading_symbol));
        assertTrue(((RadioButton) form.findViewById(R.id.radio_button_buy)).isChecked());

        Bundle held = new Bundle();
        // An int symbol is padded to five digits: 5 becomes 00005.
        held.putInt("symbol", 5);
        held.putBoolean("is_buy", false);
        // A long quantity fills the quantity field, and is_buy false checks the sell button.
        held.putLong("quantity", 4000L);
        form = formFor(held);
        assertEquals(Arrays.asList("00005", "4000"), Arrays.asList(text(form, R.id.edit_text_trading_symbol),
                text(form, R.id.edit_text_trading_quantity)));
        assertTrue(((RadioButton) form.findViewById(R.id.radio_button_sell)).isChecked());
        ((EditText) form.findViewById(R.id.edit_text_trading_price)).setText("60");
        form.findViewById(R.id.button_confirm).performClick();
        takeMessage();
        // Selling 4000 at 60 executes in full, and the list writes quantities with thousands
        // separators: 4,000 / 4,000.
        assertEquals(Arrays.asList("00005 | Sell | 60.000 | 4,000 / 4,000 | Fully Executed"), rows(orderStatus().get()));
    }

    @Test
    public void orderStatusShowsNamesAndColoursSortsFiltersAndKeepsTheChoice() throws Exception {
        placedOrderNo("700", true, "300", "100");    // queued: below the last price
        placedOrderNo("700", true, "340", "100");    // filled at the last price
        placedOrderNo("5", false, "60", "400");      // filled
        placedOrderNo("941", true, "70", "250");     // rejected: not a whole lot
        placedOrderNo("5", false, "70", "400");      // queued
        ActivityController<EnterpriseOrderStatusActivity> controller = orderStatus();
        EnterpriseOrderStatusActivity status = controller.get();
        // A fresh status screen starts sorted by time and showing all orders.
        assertTrue(((ToggleButton) status.findViewById(R.id.button_by_time)).isChecked());
        assertTrue(((ToggleButton) status.findViewById(R.id.button_all)).isChecked());
        assertEquals(5, rows(status).size());
        ListView list = orderList(status);
        int[] colours = new int[3];
        String[] names = {"Queued", "Fully Executed", "Rejected"};
        for (int i = 0; i < 5; i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_view_status);
            // Each status name's text colour goes into its slot; two orders are queued and two
            // filled, so a later row of the same status overwrites the slot.
            colours[Arrays.asList(names).indexOf(name.getText().toString())] = name.getCurrentTextColor();
        }
        assertEquals(0xFFEF6C00, colours[0]);
        assertEquals(0xFF1B5E20, colours[1]);
        assertEquals(0xFFD32F2F, colours[2]);

        // Sorting by status puts Fully Executed before Queued before Rejected for these five
        // orders.
        status.findViewById(R.id.button_by_status).performClick();
        assertEquals(Arrays.asList("Fully Executed", "Fully Executed", "Queued", "Queued", "Rejected"),
                column(status, 4));
        // Sorting by side puts the three buys before the two sells.
        status.findViewById(R.id.button_by_buy_sell).performClick();
        assertEquals(Arrays.asList("Buy", "Buy", "Buy", "Sell", "Sell"), column(status, 1));
        // The queue filter keeps the two queued orders, still in the by-side order chosen above.
        status.findViewById(R.id.button_queue).performClick();
        assertEquals(Arrays.asList("00700 | Buy | 300.000 | 0 / 100 | Queued", "00005 | Sell | 70.000 | 0 / 400 | Queued"),
                rows(status));
        status.findViewById(R.id.button_executed).performClick();
        // The filter buttons act as one choice: pressing executed unchecks queue.
        assertFalse(((ToggleButton) status.findViewById(R.id.button_queue)).isChecked());
        assertEquals(Arrays.asList("00700 | Buy | 340.000 | 100 / 100 | Fully Executed",
                "00005 | Sell | 60.000 | 400 / 400 | Fully Executed"), rows(status));
        // The screen is destroyed so that the next orderStatus builds a new one, which has to
        // restore the choice.
        controller.pause().stop().destroy();

        EnterpriseOrderStatusActivity again = orderStatus().get();
        assertTrue(((ToggleButton) again.findViewById(R.id.button_executed)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.button_by_buy_sell)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.button_all)).isChecked());
        // The same rows in the same order show that both the sort and the filter came back;
        // rows(status) still reads the destroyed screen's adapter.
        assertEquals(rows(status), rows(again));
    }

    @Test
    public void tapOffersTheActionsThatTheOrdersStatusAllows() throws Exception {
        String queued = placedOrderNo("700", true, "300", "100");
        String filled = placedOrderNo("700", true, "340", "100");
        String rejected = placedOrderNo("941", true, "70", "250");
        EnterpriseOrderStatusActivity status = orderStatus().get();
        // Only a queued order offers modify and cancel; filled and rejected orders offer just
        // their details.
        assertEquals(Arrays.asList("Modify Order", "Cancel Order", "Order Details"), items(tap(status, queued)));
        assertEquals(Arrays.asList("Order Details"), items(tap(status, filled)));
        assertEquals(Arrays.asList("Order Details"), items(tap(status, rejected)));

        // Item 0 on a queued order is Modify; the started intent carries what the modify screen is
        // given.
        shadowOf(tap(status, queued)).clickOnItem(0);
        Bundle modify = shadowOf(status).getNextStartedActivity().getBundleExtra("bundle");
        // trade_type L goes with the Limit type the screens show, and the symbol comes back
        // padded, with its exchange.
        assertEquals(Arrays.asList(queued, "L", "00700", "HKEX"), Arrays.asList(modify.getString("source_id"),
                modify.getString("trade_type"), modify.getString("symbol"), modify.getString("exchange_code")));
        // Order Details is item 2 on a queued order but item 0 on a filled one, where it is the
        // only action.
        shadowOf(tap(status, queued)).clickOnItem(2);
        Intent details = shadowOf(status).getNextStartedActivity();
        assertEquals(EnterpriseOrderStatusDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(queued, details.getBundleExtra("bundle").getString("source_id"));
        shadowOf(tap(status, filled)).clickOnItem(0);
        details = shadowOf(status).getNextStartedActivity();
        assertEquals(filled, details.getBundleExtra("bundle").getString("source_id"));
    }

    @Test
    public void cancelAsksThenTheReloadedListShowsTheOrderCancelled() throws Exception {
        String orderNo = placedOrderNo("700", true, "300", "100");
        EnterpriseOrderStatusActivity status = orderStatus().get();
        shadowOf(tap(status, orderNo)).clickOnItem(1);
        assertEquals(Arrays.asList("Confirm Cancel Order - Buy", "Symbol : 00700", "Name : DRAGON NET TECH",
                "Price : 300.000", "Quantity : 100", "Order No. : " + orderNo), confirmation());
        // The left button backs out: the dialog closes and no CancelOrder request is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(standIn.seen.contains(GATEWAY + "CancelOrder"));

        shadowOf(tap(status, orderNo)).clickOnItem(1);
        // The right button confirms; the gateway's acknowledgement comes first, then the list
        // reloads behind a new progress dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        assertEquals("Your request has been received.", takeMessage());
        awaitLoaded();
        assertEquals(Arrays.asList("00700 | Buy | 300.000 | 0 / 100 | Cancelled"), rows(status));
        // Once cancelled the order offers only its details.
        assertEquals(Arrays.asList("Order Details"), items(tap(status, orderNo)));
    }

    @Test
    public void orderDetailsShowTheFieldsTheTradesAndTheRejectReason() throws Exception {
        String filled = placedOrderNo("700", true, "340", "100");
        String rejected = placedOrderNo("941", true, "70", "250");
        EnterpriseOrderStatusActivity status = orderStatus().get();
        EnterpriseOrderStatusDetailsActivity details =
                action(status, filled, 0, EnterpriseOrderStatusDetailsActivity.class).get();
        // The price shows here as 340.0 against 340.000 in the list; the o_s quantity is 0 and all
        // 100 executed at 338.200, below the 340 limit.
        assertEquals(Arrays.asList("Order Details - Buy", "DRAGON NET TECH", "00700", "340.0", "0", "100", "338.200",
                "Limit", "Fully Executed", filled), Arrays.asList(text(details, R.id.text_view_order_details_title),
                text(details, R.id.text_view_name), text(details, R.id.text_view_symbol),
                text(details, R.id.text_view_price), text(details, R.id.text_view_o_s_qty),
                text(details, R.id.text_view_executed_qty), text(details, R.id.text_view_executed_price),
                text(details, R.id.text_view_type), text(details, R.id.text_view_status),
                text(details, R.id.text_view_order_no)));
        assertEquals(0xFF1B5E20, ((TextView) details.findViewById(R.id.text_view_status)).getCurrentTextColor());
        TableLayout trades = (TableLayout) details.findViewById(R.id.layout_order_status_details_transaction_table);
        // One trade filled all 100, numbered "1.".
        assertEquals(1, trades.getChildCount());
        TableRow trade = (TableRow) trades.getChildAt(0);
        assertEquals(Arrays.asList("1.", "338.200", "100"), Arrays.asList(
                ((TextView) trade.findViewById(R.id.text_view_transaction_no)).getText().toString(),
                ((TextView) trade.findViewById(R.id.text_view_transaction_price)).getText().toString(),
                ((TextView) trade.findViewById(R.id.text_view_transaction_quantity)).getText().toString()));
        // With no reject reason its layout is gone.
        assertEquals(View.GONE, details.findViewById(R.id.layout_reject_reason).getVisibility());

        details = action(status, rejected, 0, EnterpriseOrderStatusDetailsActivity.class).get();
        assertEquals("Rejected", text(details, R.id.text_view_status));
        assertEquals(View.VISIBLE, details.findViewById(R.id.layout_reject_reason).getVisibility());
        // 941 at 250 is rejected because 250 is not a whole lot; with no trades the transaction
        // header is hidden.
        assertEquals("The quantity is not a multiple of the lot size.", text(details, R.id.text_view_reject_reason));
        assertEquals(View.GONE, details.findViewById(R.id.text_view_transaction_record).getVisibility());
    }

    /** The rows of the ladder dialog showing last, and the one checked. */
    private static List<String> ladder(int from, int to) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = from; i <= to; i++) {
            // The checked row gets a leading *; rows are the adapter items' toString, so prices
            // appear without padding.
            rows.add((i == list.getCheckedItemPosition() ? "*" : "") + list.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void modifyAnHkexOrderThroughThePriceAndQuantityLadders() throws Exception {
        // Buying 1200 of 5 at 20 stays queued, so it can still be modified.
        String orderNo = placedOrderNo("5", true, "20", "1200");
        ActivityController<EnterpriseOrderStatusActivity> controller = orderStatus();
        EnterpriseOrderStatusActivity status = controller.get();
        EnterpriseOrderStatusEditActivity edit =
                action(status, orderNo, 0, EnterpriseOrderStatusEditActivity.class).get();
        // The status screen is stopped while the edit screen is in front, and restarted below so
        // that it reloads.
        controller.pause().stop();
        assertEquals("20.000", text(edit, R.id.text_view_price));
        assertEquals("1,200", text(edit, R.id.text_view_quantity));

        // 20.00 is a band's bound: 0.05 steps above it, 0.02 below; 50 rows each side
        edit.findViewById(R.id.layout_price).performClick();
        // 101 rows: 50 above the current price, the price itself, and 50 below.
        assertEquals(101, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // Row 0 is 50 steps of 0.05 above 20.0: 20.0 + 2.5 = 22.5.
        assertEquals(Arrays.asList("22.5", "22.45"), ladder(0, 1));
        // Row 50 is the order's own price, checked; the step changes from 0.05 to 0.02 across it.
        assertEquals(Arrays.asList("20.1", "20.05", "*20.0", "19.98", "19.96"), ladder(48, 52));
        // Row 100 is 50 steps of 0.02 below: 20.0 − 1.0 = 19.0.
        assertEquals(Arrays.asList("19.0"), ladder(100, 100));
        // Row 51 is the first step below the price, 19.98.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(51);
        assertEquals("19.98", text(edit, R.id.text_view_price));

        // whole lots of 400, the order's quantity checked
        edit.findViewById(R.id.layout_quantity).performClick();
        // 50 rows of whole lots: 400 up to 50 × 400 = 20,000.
        assertEquals(50, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // Row 2 is the order's 1,200, three lots, and is the one checked.
        assertEquals(Arrays.asList("400", "800", "*1,200", "1,600"), ladder(0, 3));
        assertEquals(Arrays.asList("20,000"), ladder(49, 49));
        // Row 3 chooses 1,600.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);

        edit.findViewById(R.id.button_confirm).performClick();
        // Amount is price times quantity: 19.98 × 1600 = 31968.00.
        assertEquals(Arrays.asList("Confirm Modify Order - Buy", "Symbol : 00005", "Name : HARBOUR BANK HOLDINGS",
                "Type : Limit", "Price : 19.980", "Quantity : 1,600", "Amount : 31968.00"), confirmation());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        assertEquals("Your request has been received.", takeMessage());
        // After the confirmed modify, the edit screen finishes itself.
        assertTrue(edit.isFinishing());

        // Restarting the stopped status screen makes it reload, which the awaited progress dialog
        // shows.
        controller.restart().resume();
        awaitLoaded();
        assertEquals(Arrays.asList("00005 | Buy | 19.980 | 0 / 1,600 | Queued"), rows(status));
    }

    /** Opens the price or quantity entry of the modify screen, enters the text, presses OK; returns the message shown. */
    private static String enter(Activity edit, int field, String value) {
        edit.findViewById(field).performClick();
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(entry).getView()).setText(value);
        // In this entry dialog the negative button is the one that applies the value or shows a
        // check's alert.
        entry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String message = message();
        // Only an alert that appeared is dismissed; null means the value was taken.
        if (message != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        return message;
    }

    @Test
    public void modifyAnotherExchangesOrderByFreeEntryWithItsChecks() throws Exception {
        // A code that is not an HKEX number, so the modify screen takes typed values instead of
        // ladders.
        String orderNo = placedOrderNo("600177", true, "8.5", "200");
        ActivityController<EnterpriseOrderStatusActivity> controller = orderStatus();
        EnterpriseOrderStatusEditActivity edit =
                action(controller.get(), orderNo, 0, EnterpriseOrderStatusEditActivity.class).get();
        controller.pause().stop();
        assertEquals("Limit", text(edit, R.id.text_view_type));

        assertEquals("Please enter the price.", enter(edit, R.id.layout_price, ""));
        // Zero counts as no price, just like an empty field.
        assertEquals("Please enter the price.", enter(edit, R.id.layout_price, "0"));
        assertEquals("Please enter a valid price.", enter(edit, R.id.layout_price, "."));
        // Refused entries leave the old price shown.
        assertEquals("8.500", text(edit, R.id.text_view_price));
        // 8.55 is taken as typed, off any ladder, and then shows as 8.55 rather than with three
        // decimals.
        assertNull(enter(edit, R.id.layout_price, "8.55"));
        assertEquals("Please enter the quantity.", enter(edit, R.id.layout_quantity, ""));
        assertEquals("Please enter the quantity.", enter(edit, R.id.layout_quantity, "0"));
        assertEquals("200", text(edit, R.id.text_view_quantity));
        // An accepted quantity returns no alert and shows with its separator, 1,500.
        assertNull(enter(edit, R.id.layout_quantity, "1500"));
        assertEquals(Arrays.asList("8.55", "1,500"),
                Arrays.asList(text(edit, R.id.text_view_price), text(edit, R.id.text_view_quantity)));

        edit.findViewById(R.id.button_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        assertEquals("Your request has been received.", takeMessage());
        controller.restart().resume();
        awaitLoaded();
        // The reloaded row shows the new price with three decimals and the new quantity.
        assertEquals(Arrays.asList("600177 | Buy | 8.550 | 0 / 1,500 | Queued"), rows(controller.get()));
    }

    @Test
    public void spreadTableStepsAndAdjustPriceKeepPricesOnTheTickGrid() {
        // getSpread takes whether the step goes up, the symbol and the price.
        SpreadTable table = SpreadTable.getInstance();
        // at a band's bound: the band above steps up, the band below steps down
        assertEquals(0.01, table.getSpread(true, "00005", 1.0), 0);
        assertEquals(0.01, table.getSpread(false, "00005", 1.0), 0);
        assertEquals(0.02, table.getSpread(true, "00005", 10.0), 0);
        assertEquals(0.01, table.getSpread(false, "00005", 10.0), 0);
        assertEquals(0.005, table.getSpread(true, "00005", 0.25), 0);
        assertEquals(0.001, table.getSpread(false, "00005", 0.25), 0);
        // inside a band, and past the ends of the table
        assertEquals(0.2, table.getSpread(true, "00700", 338.2), 0);
        // Past the top of the table there is no step up, 0, while the step down is 5; below the
        // bottom there is no step down.
        assertEquals(0, table.getSpread(true, "00005", 9995), 0);
        assertEquals(5, table.getSpread(false, "00005", 9995), 0);
        assertEquals(0, table.getSpread(false, "00005", 0.01), 0);

        // The third argument true steps down and false steps up: from 1.23 by 0.01, up gives 1.24
        // and down gives 1.22.
        assertEquals(1.24, Util.adjustPrice(1.23, 0.01, false), 0);
        assertEquals(1.22, Util.adjustPrice(1.23, 0.01, true), 0);
        // off the grid: to the next grid price on that side
        assertEquals(1.24, Util.adjustPrice(1.234, 0.01, false), 0);
        // Off the grid, a step down lands on the grid price just below, 1.23, not a full step
        // lower.
        assertEquals(1.23, Util.adjustPrice(1.234, 0.01, true), 0);
        // 20.0 down by 0.02 gives 19.98, the first row below 20.0 in the modify ladder.
        assertEquals(19.98, Util.adjustPrice(20.0, 0.02, true), 0);
        // A zero spread leaves the price where it is.
        assertEquals(8.62, Util.adjustPrice(8.62, 0, true), 0);
    }

    private static OrderStatusRecord record(String no, long time, boolean buy, String status) {
        // Only the order number, time, side and status are set.
        OrderStatusRecord record = new OrderStatusRecord();
        record.setOrderNo(no);
        record.setTimeMillis(time);
        record.setBuy(buy);
        record.setStatus(status);
        return record;
    }

    private static List<String> sortedBy(Comparator<Object> comparator, OrderStatusRecord... records) {
        // Sorts a copy, leaving the passed records in their order, and returns the order numbers
        // in the new order.
        List<OrderStatusRecord> list = new ArrayList<OrderStatusRecord>(Arrays.asList(records));
        list.sort(comparator);
        List<String> numbers = new ArrayList<String>();
        for (OrderStatusRecord record : list) {
            numbers.add(record.getOrderNo());
        }
        return numbers;
    }

    @Test
    public void ordersSortNewestFirstOrBuysFirstAndTieWithinASecond() {
        OrderStatusRecord[] records = {record("1", 1000, false, "Q"), record("2", 3000, true, "FEX"),
            record("3", 2000, false, "CAN"), record("4", 4000, true, "REJ"), record("5", 500, true, "Q")};
        // By time, newest first: 4000, 3000, 2000, 1000, 500 ms.
        assertEquals(Arrays.asList("4", "2", "3", "1", "5"),
                sortedBy(new EnterpriseOrderStatusActivity.TimeComparator(), records));
        // Buys first, each side newest first: buys 4, 2, 5, then sells 3, 1.
        assertEquals(Arrays.asList("4", "2", "5", "3", "1"),
                sortedBy(new EnterpriseOrderStatusActivity.BuySellComparator(), records));

        // orders of the same second compare equal, so that a long list with such ties sorts
        List<OrderStatusRecord> day = new ArrayList<OrderStatusRecord>();
        for (int i = 0; i < 40; i++) {
            // i * 7 % 3 gives times of 0, 1000 or 2000 ms, so many records share a second; i % 3
            // == 0 marks the buys.
            day.add(record(String.valueOf(i), i * 7 % 3 * 1000, i % 3 == 0, "Q"));
        }
        // List.sort may throw IllegalArgumentException when a comparator's answers contradict each
        // other; getting all 40 back shows both sorts ran to the end.
        assertEquals(40, sortedBy(new EnterpriseOrderStatusActivity.TimeComparator(),
                day.toArray(new OrderStatusRecord[0])).size());
        assertEquals(40, sortedBy(new EnterpriseOrderStatusActivity.BuySellComparator(),
                day.toArray(new OrderStatusRecord[0])).size());
    }
}
