/*
 * Lists the trading account's orders and lets the user filter them, sort them and act on one, by
 * modifying it, cancelling it or opening its details. onResume calls requestOrderStatus, which
 * sends request 504. statusListener, or a status broadcast caught by statusReceiver, rebuilds
 * allOrders, and filterAndSortOrders copies the matching records into displayedOrders, the list
 * the adapter shows. Tapping a row stores selectedOrder and sets actionState, which the dialog
 * click handler reads to map the chosen menu row to an action. A confirmed cancel sends request
 * 503 to cancelOrderListener, and closing its success dialog runs onDismiss, which reloads the
 * list.
 */
package com.valletro.enterprise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.android.Constants;
import com.valletro.android.OrderStatusGroups;
import com.valletro.android.ResponseListener;
import com.valletro.android.SettingsStore;
import com.valletro.android.Util;
import com.valletro.android.adapter.OrderStatusAdapter;
import com.valletro.android.model.OrderStatusRecord;
import com.valletro.android.model.QuoteRecord;
import com.valletro.trade.Request;
import com.valletro.trade.StatusCheck;
import com.valletro.broker.OrderStatusResponse;
import com.valletro.dzh.MWinner;
import com.valletro.taishing.R;

import java.text.Collator;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Enterprise Trading Order Status Screen
 * 
 */
public class EnterpriseOrderStatusActivity extends EnterpriseBaseActivity implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

    /**
     * Sorts newest first: it returns 1 when the first record is older. For times 1000 and 2000,
     * compare returns 1, so the 2000 record goes first. Equal times give 0, and Collections.sort
     * is stable, so such records keep their received order.
     */
    public static class TimeComparator implements Comparator {
        public final int compareTime(final OrderStatusRecord orderStatusRecord1,
                final OrderStatusRecord orderStatusRecord2) {
            int result = 0;
            if (orderStatusRecord1.getTimeMillis() < orderStatusRecord2.getTimeMillis()) {
                result = 1;
            } else if (orderStatusRecord1.getTimeMillis() > orderStatusRecord2.getTimeMillis()) {
                result = -1;
            }
            return result;
        }

        @Override
        public int compare(final Object record1, final Object record2) {
            return compareTime((OrderStatusRecord) record1, (OrderStatusRecord) record2);
        }
    }

    /**
     * Puts buys before sells, and within the same side sorts newest first. A buy at 1000 against a
     * sell at 5000 gives -1, so the older buy still comes first. Two buys at 1000 and 2000 give 1,
     * so the 2000 buy leads.
     */
    public static class BuySellComparator implements Comparator {
        public final int compareBuySell(final OrderStatusRecord orderStatusRecord1,
                final OrderStatusRecord orderStatusRecord2) {
            int result = 0;
            if (orderStatusRecord1.isBuy() && !orderStatusRecord2.isBuy()) {
                result = -1;
            } else if (!orderStatusRecord1.isBuy() && orderStatusRecord2.isBuy()) {
                result = 1;
            } else if (orderStatusRecord1.getTimeMillis() < orderStatusRecord2.getTimeMillis()) {
                result = 1;
            } else if (orderStatusRecord1.getTimeMillis() > orderStatusRecord2.getTimeMillis()) {
                result = -1;
            }
            return result;
        }

        @Override
        public int compare(final Object record1, final Object record2) {
            return compareBuySell((OrderStatusRecord) record1, (OrderStatusRecord) record2);
        }
    }

    /**
     * Orders records by their raw status code, such as "FEX" or "Q", not by the display name from
     * statusNames. The comparison follows the collation rules of the locale that is default when
     * the comparator is created.
     */
    public static class StatusComparator implements Comparator {
        private final Collator collator = Collator.getInstance();

        public final int compareStatus(final OrderStatusRecord orderStatusRecord1,
                final OrderStatusRecord orderStatusRecord2) {
            return this.collator.compare(orderStatusRecord1.getStatus(), orderStatusRecord2.getStatus());
        }

        @Override
        public int compare(final Object record1, final Object record2) {
            return compareStatus((OrderStatusRecord) record1, (OrderStatusRecord) record2);
        }
    }

    /**
     * Sort and filter values share one number range so onTabSelected can tell them apart.
     */
    private static final int SORT_BY_TIME = 0;
    private static final int SORT_BY_STATUS = 1;
    private static final int SORT_BY_BUY_SELL = 2;
    private static final int SHOW_ALL_ORDER = 3;
    private static final int SHOW_ALL_QUEUE = 4;
    private static final int SHOW_ALL_EXECUTED = 5;

    /**
     * Dialog states kept in actionState. Each menu-type state tells onClick(DialogInterface, int)
     * how that menu's rows are laid out. ACTION_SHOW_CONFIRM lets the right button send the
     * cancel, and ACTION_SHOW_REQUEST_RECEIVED tells onDismiss to reload the list.
     */
    private static final int ACTION_SHOW_OPTIONS = 1;
    private static final int ACTION_SHOW_CONFIRM = 2;
    private static final int ACTION_SHOW_REQUEST_RECEIVED = 3;
    private static final int ACTION_SHOW_ORDER_STATUS_DETAILS = 4;
    private static final int ACTION_SHOW_CANCEL_ONLY = 5;
    private static final int ACTION_SHOW_MODIFY_ONLY = 6;

    private ListView orderListView;
    private OrderStatusAdapter orderAdapter;
    private EditText passwordInput;
    private Dialog passwordDialog;

    private ToggleButton timeToggle;
    private ToggleButton statusToggle;
    private ToggleButton buySellToggle;
    private ToggleButton allToggle;
    private ToggleButton queueToggle;
    private ToggleButton executedToggle;
    /**
     * Written by onItemClick, showCancelConfirmDialog and cancelOrderListener, and read by both
     * onClick overloads and by onDismiss. It therefore describes whichever dialog was opened last.
     */
    private int actionState;
    /**
     * Set from displayedOrders when a row is tapped. The options menu, the confirmation dialog,
     * the cancel request and the screens it opens all read it later, so it must not change between
     * the tap and the confirmation.
     */
    private OrderStatusRecord selectedOrder;

    /**
     * These formatters use the default locale and time zone. The quantity pattern groups
     * thousands, so 12000 prints as "12,000" in a locale that uses commas.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private DecimalFormat quantityFormat = new DecimalFormat("###,###");

    private StatusComparator statusComparator = new StatusComparator();
    private BuySellComparator buySellComparator = new BuySellComparator();
    private TimeComparator timeComparator = new TimeComparator();
    /**
     * Maps a status code to its display name, filled in onCreate from two parallel resource
     * arrays. A code missing here gets an empty name and the unknown colour.
     */
    private HashMap<String, String> statusNames = new HashMap<String, String>();
    /**
     * Holds the same keys as statusNames, because onCreate fills both maps in one loop. A status
     * that has a name therefore always has a colour to unbox.
     */
    private HashMap<String, Integer> statusColors = new HashMap<String, Integer>();

    /**
     * allOrders holds every record from the latest response or broadcast. displayedOrders is the
     * filtered, sorted subset, and it is the same list object the adapter was built on. It is
     * cleared and refilled in place and never replaced.
     */
    private List<OrderStatusRecord> displayedOrders = new Vector<OrderStatusRecord>();
    private List<OrderStatusRecord> allOrders = new Vector<OrderStatusRecord>();

    /**
     * The positive button reports to this activity's DialogInterface click handler. The negative
     * button has no listener, so it only closes the dialog.
     */
    private Dialog createPasswordDialog(final View view) {
        return new AlertDialog.Builder(this).setTitle(getString(R.string.enterprise_please_input_trading_password))
                .setView(view).setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, null).create();
    }

    /**
     * Shows the progress dialog and sends request 504 with statusListener attached. The listener
     * dismisses the dialog on a response or an error. The other parameters pair numbered keys with
     * the client id, password, session id and account number from the base class.
     */
    private void requestOrderStatus() {
        this.progressDialog.show();

        // Order status list request (request id 504)
        Request request = super.getRequestFactory().createRequest(this.statusListener);
        // Language code is picked by the settings' language index and sent in upper case. The
        // same pattern is used for the cancel request.
        request.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());
        request.setParameter(0, super.getClientId());
        request.setParameter(1, super.getPassword());
        request.setParameter(200, "");
        request.setParameter(54, super.getSessionId());
        request.setParameter(201, true);
        request.setParameter(202, "ALL");
        request.setParameter(25, super.getAccountNumber());
        request.setParameter(20, "MB");

        super.sendRequest((short) 504, request, false);
    }

    /**
     * Builds the custom cancel confirmation dialog. It sets the background colour by side, then
     * adds rows for symbol, name (HKEX orders only), price, quantity and order number. Both
     * buttons go to onClick(View).
     */
    private void showCancelConfirmDialog() {
        String buySell =
                getString(this.selectedOrder.isBuy() ? R.string.enterprise_trading_buy : R.string.enterprise_trading_sell);
        // Set before the dialog exists, because button_right sends the cancel only while the state
        // is ACTION_SHOW_CONFIRM.
        this.actionState = ACTION_SHOW_CONFIRM;
        TextView text;

        // Closes any dialog still open, such as the options menu that led here, so only one
        // alertDialog is on screen at a time.
        if (this.alertDialog != null) {
            this.alertDialog.cancel();
        }
        // Setup dialog portion
        this.alertDialog = new Dialog(this);
        this.alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.alertDialog.setContentView(R.layout.enterprise_trading_dialog);
        if (this.selectedOrder.isBuy()) {
            this.alertDialog.findViewById(R.id.layout_background).setBackgroundResource(R.color.enterprise_bid_bg_color);
        } else {
            this.alertDialog.findViewById(R.id.layout_background).setBackgroundResource(R.color.enterprise_ask_bg_color);
        }

        text = (TextView) this.alertDialog.findViewById(R.id.text_view_title);

        text.setText(getString(R.string.enterprise_order_status_confirm_cancel_order_title) + " - " + buySell);
        final LinearLayout layoutList = (LinearLayout) this.alertDialog.findViewById(R.id.layout_list);

        final LayoutInflater inflater = LayoutInflater.from(this);

        text = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
        text.setText(getString(R.string.enterprise_trading_symbol) + " : " + this.selectedOrder.getSymbol());
        layoutList.addView(text);

        // Only orders with the exchange code "HKEX" get a name row. Orders on other exchanges show
        // symbol, price, quantity and order number only.
        if ("HKEX".equals(this.selectedOrder.getExchangeCode())) {
            text = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
            text.setText(getString(R.string.enterprise_trading_name) + " : " + this.selectedOrder.getName());
            layoutList.addView(text);
        }

        text = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
        // Price is shown with the pattern "0.000", and quantity uses the grouping pattern held in
        // quantityFormat.
        text.setText(getString(R.string.enterprise_trading_price) + " : "
                + Util.formatNumber(this.selectedOrder.getPrice(), "0.000"));
        layoutList.addView(text);

        text = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
        text.setText(getString(R.string.enterprise_trading_quantity) + " : "
                + this.quantityFormat.format(this.selectedOrder.getQuantity()));
        layoutList.addView(text);

        text = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
        text.setText(getString(R.string.enterprise_order_status_order_no) + " : " + this.selectedOrder.getOrderNo());
        layoutList.addView(text);

        // The left button only closes the dialog. The right button checks actionState and sends
        // cancel request 503.
        this.alertDialog.findViewById(R.id.button_left).setOnClickListener(this);
        this.alertDialog.findViewById(R.id.button_right).setOnClickListener(this);

        this.alertDialog.show();
    }

    /**
     * Select a sort order or a status filter and save it.
     * 
     * @param tagWhich
     *            sort order (0 to 2) or status filter (3 to 5)
     */
    public void onTabSelected(final int tagWhich) {
        // Changes one setting per call. Values 0 to 2 check one sort toggle, clear the other two
        // and break to the code that saves the sort. Values 3 to 5 do the same for the filter
        // toggles, save the filter and return early. Any other value changes nothing. The list is
        // not rebuilt here, so callers run filterAndSortOrders afterwards. For example, 4 checks
        // the queue toggle and stores 4 as the filter.
        switch (tagWhich) {
        case SORT_BY_TIME:
            this.timeToggle.setChecked(true);
            this.statusToggle.setChecked(false);
            this.buySellToggle.setChecked(false);
            break;
        case SORT_BY_STATUS:
            this.timeToggle.setChecked(false);
            this.statusToggle.setChecked(true);
            this.buySellToggle.setChecked(false);
            break;
        case SORT_BY_BUY_SELL:
            this.timeToggle.setChecked(false);
            this.statusToggle.setChecked(false);
            this.buySellToggle.setChecked(true);
            break;
        case SHOW_ALL_ORDER:
            this.allToggle.setChecked(true);
            this.queueToggle.setChecked(false);
            this.executedToggle.setChecked(false);
            // The filter is saved right away, so the choice is restored by onCreate next time.
            this.settings.setOrderStatusFilter(tagWhich);
            SettingsStore.saveOrderStatusFilter(this, this.settings);
            return;
        case SHOW_ALL_QUEUE:
            this.allToggle.setChecked(false);
            this.queueToggle.setChecked(true);
            this.executedToggle.setChecked(false);
            this.settings.setOrderStatusFilter(tagWhich);
            SettingsStore.saveOrderStatusFilter(this, this.settings);
            return;
        case SHOW_ALL_EXECUTED:
            this.allToggle.setChecked(false);
            this.queueToggle.setChecked(false);
            this.executedToggle.setChecked(true);
            this.settings.setOrderStatusFilter(tagWhich);
            SettingsStore.saveOrderStatusFilter(this, this.settings);
            return;
        default:
            return;
        }

        // Reached only from the three sort cases, because every filter case and the default case
        // return first.
        this.settings.setOrderStatusSort(tagWhich);
        SettingsStore.saveOrderStatusSort(this, this.settings);
    }

    @Override
    public void onDataReceived(final String exchange, final List<?> quotes) {
        // Handles quote data only when the exchange is "2". It builds a symbol-to-name map and
        // names each order from it. A symbol that starts with "0" is keyed without its first
        // character, so "00700" is stored as "0700".
        if (exchange.equals("2")) {
            HashMap<String, String> data = new HashMap<String, String>();
            if (quotes != null && quotes.size() > 0) {
                for (int i = 0; i < quotes.size(); i++) {
                    // Symbols starting with "0" are stored without their first character
                    if (((QuoteRecord) quotes.get(i)).getSymbol() != null
                            && !((QuoteRecord) quotes.get(i)).getSymbol().startsWith("0")) {
                        data.put(((QuoteRecord) quotes.get(i)).getSymbol(), ((QuoteRecord) quotes.get(i)).getName());
                    } else if (((QuoteRecord) quotes.get(i)).getSymbol() != null) {
                        data.put(((QuoteRecord) quotes.get(i)).getSymbol().substring(1),
                                ((QuoteRecord) quotes.get(i)).getName());
                    }
                }
            }

            // Each order takes its name from the map by its own symbol. HashMap.get returns null
            // for a symbol not in the map, so that order's name is set to null. The list is then
            // rebuilt so the adapter redraws.
            for (int i = 0; i < this.allOrders.size(); i++) {
                this.allOrders.get(i).setName(data.get(this.allOrders.get(i).getSymbol()));
            }
            filterAndSortOrders();
        }
    }

    /**
     * {@link DialogInterface.OnClickListener} for dialogs that this activity shows.
     * 
     * @param dialog
     *            dialog
     * @param which
     *            index of selected item
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Works in two steps. First the tapped row is translated into a common action index using
        // actionState, because each menu lays out its rows differently. Then index 0 opens the
        // modify screen, 1 opens the details screen and 2 shows the cancel confirmation. For
        // example, in the cancel-only menu, row 1 becomes index 1 and opens details.
        Class<?> goActivity = null;
        Bundle extras = null;
        // Defaults to the raw row number. ACTION_SHOW_MODIFY_ONLY has no case of its own, so its
        // single row 0 passes through as index 0, the modify screen.
        int index = which;

        switch (this.actionState) {
        case ACTION_SHOW_OPTIONS:
            // The mapping follows the menu order built in onItemClick: modify, cancel, details.
            // Rows 0, 1 and 2 become indexes 0, 2 and 1.
            if (which == 0) {
                // Modify order
                index = 0;
            } else if (which == 1) {
                // Cancel order
                index = 2;
            } else if (which == 2) {
                // Order status details
                index = 1;
            }
            break;
        case ACTION_SHOW_CANCEL_ONLY:
            if (which == 0) {
                // Cancel order
                index = 2;
            } else if (which == 1) {
                // Order status details
                index = 1;
            }
            break;
        case ACTION_SHOW_ORDER_STATUS_DETAILS:
            if (which == 0) {
                index = 1;
            }
            break;
        case 7:
            // Always go to cancel confirmation
            index = 2;
            break;
        default:
            // Do nothing
            break;
        }

        switch (index) {
        case 0:
            // Start order modify screen
            extras = new Bundle();
            // The modify screen gets the order number under "source_id", with trade type, symbol
            // and exchange code.
            extras.putString("source_id", this.selectedOrder.getOrderNo());
            extras.putString("trade_type", this.selectedOrder.getTradeType());
            extras.putString("symbol", this.selectedOrder.getSymbol());
            extras.putString("exchange_code", this.selectedOrder.getExchangeCode());
            goActivity = EnterpriseOrderStatusEditActivity.class;
            break;
        case 1:
            // Start order status details screen
            extras = new Bundle();
            // The details screen gets the same keys as the modify screen except symbol.
            extras.putString("source_id", this.selectedOrder.getOrderNo());
            extras.putString("trade_type", this.selectedOrder.getTradeType());
            extras.putString("exchange_code", this.selectedOrder.getExchangeCode());
            goActivity = EnterpriseOrderStatusDetailsActivity.class;
            break;
        // Cancelling goes through the confirmation dialog first. No request is sent until its
        // right button is pressed.
        case 2:
            showCancelConfirmDialog();
            return;
        default:
            return;
        }

        // Start destination activity
        Util.openActivity(this, goActivity, true, extras);
    }

    /**
     * {@link View.OnClickListener} for buttons.
     * 
     * @param view
     *            clicked button
     */
    @Override
    public void onClick(final View view) {
        // The six tab buttons store their choice through onTabSelected and then rebuild the list
        // at once. Refresh resends request 504. The left and right buttons belong to the cancel
        // confirmation dialog. Any other view is passed to the base class.
        switch (view.getId()) {
        case R.id.button_by_time:
            this.onTabSelected(SORT_BY_TIME);
            this.filterAndSortOrders();
            break;
        case R.id.button_by_status:
            this.onTabSelected(SORT_BY_STATUS);
            this.filterAndSortOrders();
            break;
        case R.id.button_by_buy_sell:
            this.onTabSelected(SORT_BY_BUY_SELL);
            this.filterAndSortOrders();
            break;
        case R.id.button_all:
            this.onTabSelected(SHOW_ALL_ORDER);
            this.filterAndSortOrders();
            break;
        case R.id.button_queue:
            this.onTabSelected(SHOW_ALL_QUEUE);
            this.filterAndSortOrders();
            break;
        case R.id.button_executed:
            this.onTabSelected(SHOW_ALL_EXECUTED);
            this.filterAndSortOrders();
            break;
        case R.id.button_refresh:
            requestOrderStatus();
            break;
        case R.id.button_left:
            if (this.alertDialog != null) {
                this.alertDialog.cancel();
            }
            break;
        case R.id.button_right:
            // The cancel is sent only while the confirmation dialog set the state. The dialog is
            // closed before the request is built.
            if (this.actionState == ACTION_SHOW_CONFIRM) {
                if (this.alertDialog != null) {
                    this.alertDialog.cancel();
                }
                // Cancel order (request id 503)
                Request request = super.getRequestFactory().createRequest(this.cancelOrderListener);
                // The cancel request repeats the selected order's fields: order number, symbol,
                // side, price, quantity and trade type. It adds the client code, session id, a
                // transaction time and the account number.
                request.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());
                request.setParameter(0, super.getClientId());
                request.setParameter(1, super.getPassword());
                request.setParameter(100, this.selectedOrder.getOrderNo());
                request.setParameter(155, super.getClientCode());
                request.setParameter(151, this.selectedOrder.getSymbol());
                // "B" marks a buy and "S" a sell, the same letter statusListener reads as the side
                // of a buy.
                request.setParameter(150, this.selectedOrder.isBuy() ? "B" : "S");
                request.setParameter(101, this.selectedOrder.getPrice());
                request.setParameter(102, this.selectedOrder.getQuantity());
                request.setParameter(152, this.selectedOrder.getTradeType());
                request.setParameter(54, super.getSessionId());
                request.setParameter(62, Util.getTransactTime());
                request.setParameter(25, super.getAccountNumber());
                request.setParameter(20, "MB");

                // The progress dialog is shown before sending, and cancelOrderListener dismisses
                // it when the response arrives.
                this.progressDialog.show();
                super.sendRequest((short) 503, request, false);
            }
            break;
        default:
            super.onClick(view);
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        String[] status;
        String[] symbol;
        super.onCreate(bundle);

        // If the application holds no session id, the app is restarted with code 101 and none of
        // the screen setup below runs.
        if (((MWinner) this.getApplication()).getSessionId() == null) {
            Util.restartApplication(this, 101, false);
        } else {
            this.setContentView(R.layout.enterprise_order_status);
            // statusReceiver gets order status list broadcasts and order response broadcasts while
            // the screen is shown, under the four names passed here.
            receiveWhileShown(statusReceiver, "EBROKER_ORDER_STATUS_RESPONSE", "TOPTRADER_ORDER_STATUS_RESPONSE",
                    "EBROKER_ORDER_RESPONSE", "TOPTRADER_ORDER_RESPONSE");
            super.setHeaderTitle(this.getString(R.string.home_menu_enterprise_order_status));

            this.actionBar.showButton(R.id.button_refresh);

            // The two arrays are parallel: symbol[i] is a status code and status[i] is its display
            // name. They must stay in the same order, and status must be at least as long as
            // symbol.
            status = getResources().getStringArray(R.array.enterprise_order_status);
            symbol = getResources().getStringArray(R.array.enterprise_order_status_symbol);
            for (int i = 0; i < symbol.length; i++) {
                this.statusNames.put(symbol[i], status[i]);
                // Each of the eight known codes gets its own colour. Any other code in the array
                // is mapped to the unknown colour, so every code in statusNames also has a colour.
                if (symbol[i].equals("NEW")) {
                    this.statusColors.put(symbol[i], Integer.valueOf(getResources().getColor(R.color.enterprise_order_status_new)));
                } else if (symbol[i].equals("WA")) {
                    this.statusColors.put(symbol[i], Integer.valueOf(getResources().getColor(R.color.enterprise_order_status_wait_for_approve)));
                } else if (symbol[i].equals("PRO")) {
                    this.statusColors.put(symbol[i], Integer.valueOf(getResources().getColor(R.color.enterprise_order_status_processing)));
                } else if (symbol[i].equals("Q")) {
                    this.statusColors.put(symbol[i], Integer.valueOf(getResources().getColor(R.color.enterprise_order_status_queued)));
                } else if (symbol[i].equals("REJ")) {
                    this.statusColors.put(symbol[i], Integer.valueOf(getResources().getColor(R.color.enterprise_order_status_rejected)));
                } else if (symbol[i].equals("PEX")) {
                    this.statusColors.put(symbol[i], Integer.valueOf(getResources().getColor(R.color.enterprise_order_status_partial_exec)));
                } else if (symbol[i].equals("FEX")) {
                    this.statusColors.put(symbol[i], Integer.valueOf(getResources().getColor(R.color.enterprise_order_status_fully_exec)));
                } else if (symbol[i].equals("CAN")) {
                    this.statusColors.put(symbol[i], Integer.valueOf(getResources().getColor(R.color.enterprise_order_status_cancelled)));
                } else {
                    this.statusColors.put(symbol[i], Integer.valueOf(getResources().getColor(R.color.enterprise_order_status_unknown)));
                }
            }

            this.timeToggle = (ToggleButton) this.findViewById(R.id.button_by_time);
            this.statusToggle = (ToggleButton) this.findViewById(R.id.button_by_status);
            this.buySellToggle = (ToggleButton) this.findViewById(R.id.button_by_buy_sell);
            this.allToggle = (ToggleButton) this.findViewById(R.id.button_all);
            this.queueToggle = (ToggleButton) this.findViewById(R.id.button_queue);
            this.executedToggle = (ToggleButton) this.findViewById(R.id.button_executed);

            // All six toggles report to onClick(View), which matches them by view id.
            this.timeToggle.setOnClickListener(this);
            this.statusToggle.setOnClickListener(this);
            this.buySellToggle.setOnClickListener(this);
            this.allToggle.setOnClickListener(this);
            this.queueToggle.setOnClickListener(this);
            this.executedToggle.setOnClickListener(this);

            // The adapter wraps displayedOrders itself. That is why filterAndSortOrders clears and
            // refills that same list and then calls notifyDataSetChanged.
            this.orderAdapter = new OrderStatusAdapter(this, this.displayedOrders);

            this.orderListView = (ListView) this.findViewById(R.id.list_view_order_status);
            this.orderListView.setAdapter(this.orderAdapter);
            this.orderListView.setOnItemClickListener(this);

            // Restores the saved sort and then the saved filter, after the toggles have been
            // found. Each call touches only its own toggle group and saves back the value it was
            // given. No orders exist yet at this point; onResume loads them.
            this.onTabSelected(this.settings.getOrderStatusSort());
            this.onTabSelected(this.settings.getOrderStatusFilter());

            // The password dialog content is inflated once here and reused. onPause closes that
            // dialog if it is showing.
            final View loginDialogContent =
                    LayoutInflater.from(this)
                            .inflate(R.layout.enterprise_edit_text_trading_password_input_dialog, null);

            this.passwordInput =
                    (EditText) loginDialogContent.findViewById(R.id.edit_text_trading_password);
            this.passwordDialog = this.createPasswordDialog(loginDialogContent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handler Cancel Order Response
     * 
     * @param dialog
     *            dialog
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Reload order status once the cancel request was received
        if (this.actionState == ACTION_SHOW_REQUEST_RECEIVED) {
            // Runs only for the dialog cancelOrderListener shows after a successful cancel,
            // because only that path sets this state and registers this listener. It reloads the
            // list and then forwards to the base class's dismiss listener with a null dialog.
            requestOrderStatus();
            if (super.getDismissListener() != null) {
                super.getDismissListener().onDismiss(null);
            }
        }
    }

    /**
     * {@link AdapterView.OnItemClickListener} for {@link ListView}.
     * 
     * @param parent
     *            container of this view
     * @param view
     *            view being clicked
     * @param position
     *            order no. of the list item being clicked
     * @param rowId
     *            row identifier
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long rowId) {
        // position indexes the filtered and sorted list, which matches the rows on screen because
        // the adapter wraps displayedOrders.
        this.selectedOrder = this.displayedOrders.get(position);

        if (this.alertDialog != null) {
            this.alertDialog.cancel();
        }

        boolean modify = false;
        boolean cancel = false;
        String status = this.selectedOrder.getStatus();

        CharSequence[] availableAction = null;
        String[] orderModify = OrderStatusGroups.MODIFY_AND_CANCEL_STATUS;
        String[] orderCancel = OrderStatusGroups.CANCEL_ONLY_STATUS;
        String[] orderStatus = OrderStatusGroups.MODIFY_ONLY_STATUS;

        this.orderAdapter.getItem(position).getExchangeCode();

        // The groups are checked in order and the first match wins. A status in the
        // modify-and-cancel group allows both, the cancel-only group allows cancel, and the group
        // held in orderStatus allows modify. A status in none of them offers only details.
        if (Arrays.asList(orderModify).contains(status)) {
            modify = true;
            cancel = true;
        } else if (Arrays.asList(orderCancel).contains(status)) {
            cancel = true;
        } else if (Arrays.asList(orderStatus).contains(status)) {
            modify = true;
        }

        // The row order here must match the mapping in onClick(DialogInterface, int). Reordering
        // these strings without changing it would open the wrong screen.
        if (modify && cancel) {
            availableAction = new CharSequence[] {
                this.getString(R.string.enterprise_order_status_menu_modify_order),
                this.getString(R.string.enterprise_order_status_menu_cancel_order),
                this.getString(R.string.enterprise_order_status_menu_order_details) };

            this.actionState = ACTION_SHOW_OPTIONS;

        } else if (cancel) {
            availableAction = new CharSequence[] {
                this.getString(R.string.enterprise_order_status_menu_cancel_order),
                this.getString(R.string.enterprise_order_status_menu_order_details) };

            this.actionState = ACTION_SHOW_CANCEL_ONLY;

        } else if (modify) {
            // A single row, with a state that onClick leaves unmapped, so row 0 goes to the modify
            // screen.
            availableAction = new CharSequence[] {
                this.getString(R.string.enterprise_order_status_menu_modify_order) };

            this.actionState = ACTION_SHOW_MODIFY_ONLY;

        } else {
            // Details-only menu: onClick maps its row 0 to index 1.
            availableAction = new CharSequence[1];
            availableAction[0] = this.getString(R.string.enterprise_order_status_menu_order_details);
            this.actionState = ACTION_SHOW_ORDER_STATUS_DETAILS;
        }

        // Populate order status selection dialog
        this.alertDialog =
                new AlertDialog.Builder(this)
                        .setTitle(
                                this.getString(R.string.enterprise_order_status_order_no) + " : "
                                        + this.selectedOrder.getOrderNo()).setItems(availableAction, this)
                        .setPositiveButton(R.string.cancel, null).create();

        // The button labelled cancel has no listener and only closes the menu. Picking a row calls
        // onClick(DialogInterface, int) with that row number.
        this.alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the password dialog when the screen is paused, if it is showing.
        if (this.passwordDialog != null && this.passwordDialog.isShowing()) {
            this.passwordDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the orders every time the screen returns, including when the user comes back
        // from the modify or details screen.
        requestOrderStatus();
    }

    /**
     * Rebuilds displayedOrders from allOrders. It applies the saved filter, then the saved sort,
     * then tells the adapter. For example, with filter 5 and statuses "Q", "FEX" and "611", only
     * "FEX" and "611" are kept, then sorted by the saved order.
     */
    public void filterAndSortOrders() {
        this.displayedOrders.clear();

        // Filter order by queue or executed status.
        for (int i = 0; i < this.allOrders.size(); i++) {
            // Inside the switch, continue skips the record and break falls through to the add
            // below the switch.
            switch (this.settings.getOrderStatusFilter()) {
            case SHOW_ALL_ORDER:
                break;
            case SHOW_ALL_QUEUE:
                // Queue filter: keeps "Q" and the listed numeric codes and skips everything else.
                if (!this.allOrders.get(i).getStatus().equals("Q") && !this.allOrders.get(i).getStatus().equals("301")
                        && !this.allOrders.get(i).getStatus().equals("311") && !this.allOrders.get(i).getStatus().equals("313")
                        && !this.allOrders.get(i).getStatus().equals("321") && !this.allOrders.get(i).getStatus().equals("322")
                        && !this.allOrders.get(i).getStatus().equals("323") && !this.allOrders.get(i).getStatus().equals("301")) {
                    continue;
                }
                break;
            case SHOW_ALL_EXECUTED:
                // Executed filter: keeps "FEX", "PEX" and the listed numeric codes.
                if (!this.allOrders.get(i).getStatus().equals("FEX") && !this.allOrders.get(i).getStatus().equals("PEX")
                        && !this.allOrders.get(i).getStatus().equals("601") && !this.allOrders.get(i).getStatus().equals("611")
                        && !this.allOrders.get(i).getStatus().equals("613") && !this.allOrders.get(i).getStatus().equals("621")
                        && !this.allOrders.get(i).getStatus().equals("622") && !this.allOrders.get(i).getStatus().equals("623")
                        && !this.allOrders.get(i).getStatus().equals("701") && !this.allOrders.get(i).getStatus().equals("711")
                        && !this.allOrders.get(i).getStatus().equals("713") && !this.allOrders.get(i).getStatus().equals("721")
                        && !this.allOrders.get(i).getStatus().equals("722") && !this.allOrders.get(i).getStatus().equals("723")
                        && !this.allOrders.get(i).getStatus().equals("801") && !this.allOrders.get(i).getStatus().equals("802")) {
                    continue;
                }
                break;
            default:
                // A filter value outside 3 to 5 skips every record, so the list shows empty.
                continue;
            }
            this.displayedOrders.add(this.allOrders.get(i));
        }

        // Sort order by time, status, buy or sell.
        switch (this.settings.getOrderStatusSort()) {
        // A sort value outside 0 to 2 leaves the filtered records in allOrders order.
        case SORT_BY_TIME:
            Collections.sort(this.displayedOrders, this.timeComparator);
            break;
        case SORT_BY_STATUS:
            Collections.sort(this.displayedOrders, this.statusComparator);
            break;
        case SORT_BY_BUY_SELL:
            Collections.sort(this.displayedOrders, this.buySellComparator);
            break;
        default:
            break;
        }

        // Needed because the adapter's list was changed in place and the ListView only redraws
        // once it is told.
        this.orderAdapter.notifyDataSetChanged();
    }

    /**
     * Receives request 504's result. On error it dismisses the progress dialog and shows an error
     * dialog, except for "Err.EmptyResponse", which returns with no dialog. On success it rebuilds
     * allOrders on the UI thread, because that work changes the list the adapter reads.
     */
    protected ResponseListener statusListener = new ResponseListener() {
        /**
         * Handle the response returned by broker.
         * 
         * @param request
         *            original request object
         * @param response
         *            response returned by broker
         */
        @Override
        public void onResponse(final Request request, final Object response) {
            if (response instanceof OrderStatusResponse) {
                OrderStatusResponse orderStatusResponse = (OrderStatusResponse) response;

                if (orderStatusResponse.hasError()) {
                    progressDialog.dismiss();
                    if ("Err.EmptyResponse".equals(orderStatusResponse.getErrorCode())) {
                        return;
                    }
                    EnterpriseOrderStatusActivity.super.showErrorDialog(orderStatusResponse.getErrorCode(),
                            orderStatusResponse.getErrorMessage());
                } else {
                    // Drops the result if the activity is already finishing.
                    if (EnterpriseOrderStatusActivity.this.isFinishing()) {
                        return;

                    }
                    EnterpriseOrderStatusActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            OrderStatusResponse orderStatusResponse = (OrderStatusResponse) response;

                            int count = orderStatusResponse.rowCount();

                            // Each response replaces the whole order list; records are not merged.
                            allOrders.clear();

                            List<String> codeList = new ArrayList<String>();

                            for (int i = 0; i < count; i++) {
                                // The response works like a cursor. selectRow picks row i, and
                                // each getter that follows reads from that row.
                                orderStatusResponse.selectRow(i);
                                OrderStatusRecord orderStatusRecord = new OrderStatusRecord();
                                orderStatusRecord.setOrderNo(orderStatusResponse.getOrderNo());
                                orderStatusRecord.setName(orderStatusResponse.getName());
                                orderStatusRecord.setSymbol(orderStatusResponse.getSymbol());
                                orderStatusRecord.setPrice(orderStatusResponse.getPrice());
                                orderStatusRecord.setQuantity(orderStatusResponse.getQuantity());
                                orderStatusRecord.setFilledQuantity(orderStatusResponse.getFilledQuantity());
                                // Side 'B' marks a buy; any other side character is treated as a
                                // sell.
                                orderStatusRecord.setBuy(orderStatusResponse.getSide() == 'B');
                                orderStatusRecord.setStatus(orderStatusResponse.getStatus());
                                orderStatusRecord.setTradeType(orderStatusResponse.getTradeType());
                                orderStatusRecord.setExchangeCode(orderStatusResponse.getExchangeCode());

                                String status = orderStatusResponse.getStatus();
                                String statusName =
                                        EnterpriseOrderStatusActivity.this.statusNames.get(status);
                                int statusColor;
                                // A status code with no display name gets an empty name and the
                                // unknown colour.
                                if (statusName == null) {
                                    statusColor =
                                            getResources().getColor(R.color.enterprise_order_status_unknown);
                                    statusName = "";
                                } else {
                                    // statusColors has an entry for every key in statusNames, so
                                    // this unboxing finds a value whenever the name was found.
                                    statusColor = statusColors.get(status);
                                }

                                orderStatusRecord.setStatusColor(statusColor);
                                orderStatusRecord.setStatusName(statusName);

                                // One order time fills four fields: a yyyy-MM-dd date, an HH:mm:ss
                                // time, the two joined by a space, and the millisecond value that
                                // the time and buy/sell comparators sort on.
                                final Calendar calendar = orderStatusResponse.getOrderTime();
                                orderStatusRecord.setDate(dateFormat.format(calendar.getTime()));
                                orderStatusRecord.setTime(timeFormat.format(calendar.getTime()));
                                orderStatusRecord.setTimeMillis(calendar.getTimeInMillis());
                                orderStatusRecord.setDateTime(dateFormat.format(calendar.getTime()) + " "
                                        + timeFormat.format(calendar.getTime()));

                                allOrders.add(orderStatusRecord);
                                filterAndSortOrders();
                            }

                            // The progress dialog is dismissed on the UI thread once all rows are
                            // loaded.
                            progressDialog.dismiss();
                        }
                    });
                }

            }
        }

        @Override
        public void onError(final Request request, final Exception exception) {
            // Dismisses the progress dialog shown by requestOrderStatus before handing the error
            // to the base class.
            if (EnterpriseOrderStatusActivity.this.progressDialog != null) {
                EnterpriseOrderStatusActivity.this.progressDialog.dismiss();
            }
            EnterpriseOrderStatusActivity.super.handleRequestError(request, exception);
        }
    };

    /**
     * On a successful StatusCheck it shows the cancel confirmation on the UI thread. An error
     * shows the error dialog, and a finishing activity ignores the result.
     */
    protected ResponseListener confirmListener = new ResponseListener() {
        @Override
        public void onResponse(final Request request, final Object response) {
            if (response instanceof StatusCheck) {
                StatusCheck passwordConfirmResponse = (StatusCheck) response;
                if (passwordConfirmResponse.hasError()) {
                    EnterpriseOrderStatusActivity.super.showErrorDialog(passwordConfirmResponse.getErrorCode(),
                            passwordConfirmResponse.getErrorMessage());
                } else {
                    if (EnterpriseOrderStatusActivity.this.isFinishing()) {
                        return;

                    }
                    EnterpriseOrderStatusActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCancelConfirmDialog();
                        }
                    });

                }
            }
        }

        @Override
        public void onError(final Request request, final Exception exception) {
            EnterpriseOrderStatusActivity.super.handleRequestError(request, exception);
        }
    };

    /**
     * Receives request 503's result. hasError shows an error dialog, and unless the activity is
     * finishing the UI-thread step below still runs. That step branches on isSuccess and dismisses
     * the progress dialog in both branches.
     */
    protected ResponseListener cancelOrderListener = new ResponseListener() {
        @Override
        public void onResponse(final Request request, final Object response) {
            if (response instanceof StatusCheck) {
                StatusCheck cancelOrderResponse = (StatusCheck) response;

                if (cancelOrderResponse.hasError()) {
                    EnterpriseOrderStatusActivity.super.showErrorDialog(cancelOrderResponse.getErrorCode(),
                            cancelOrderResponse.getErrorMessage());
                }
                if (EnterpriseOrderStatusActivity.this.isFinishing()) {
                    return;

                }
                EnterpriseOrderStatusActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StatusCheck cancelOrderResponse = (StatusCheck) response;
                        if (cancelOrderResponse.isSuccess()) {
                            if (EnterpriseOrderStatusActivity.this.alertDialog != null) {
                                EnterpriseOrderStatusActivity.this.alertDialog.cancel();
                            }

                            // The state is set before the dialog is shown, so onDismiss can
                            // recognise this dialog and reload the list when it closes.
                            EnterpriseOrderStatusActivity.this.actionState = ACTION_SHOW_REQUEST_RECEIVED;
                            EnterpriseOrderStatusActivity.this.alertDialog =
                                    Util.createAlertDialog(
                                            EnterpriseOrderStatusActivity.this,
                                            getString(R.string.enterprise_order_status_cancel_order),
                                            getString(R.string.enterprise_order_status_request_received),
                                            android.R.drawable.ic_dialog_info, getString(R.string.ok),
                                            null);

                            // Registers this activity as the dismiss listener. Closing the
                            // "request received" dialog in any way triggers onDismiss.
                            EnterpriseOrderStatusActivity.this.alertDialog.setOnDismissListener(EnterpriseOrderStatusActivity.this);
                            EnterpriseOrderStatusActivity.this.alertDialog.show();
                        } else {
                            // A cancel that did not succeed shows the error message without its
                            // error code.
                            EnterpriseOrderStatusActivity.super.showErrorDialog(cancelOrderResponse.getErrorMessage());
                        }
                        EnterpriseOrderStatusActivity.this.progressDialog.dismiss();
                    }
                });
            }
        }

        @Override
        public void onError(final Request request, final Exception exception) {
            EnterpriseOrderStatusActivity.super.handleRequestError(request, exception);
        }
    };

    /**
     * Status broadcasts carry their records under "stock_list". Each one is copied into a new
     * record with its name and colour resolved exactly as statusListener does. The copied fields
     * are order number, symbol, name, price, quantity, filled quantity, side, status, date, time
     * and millis.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ArrayList orderStatusRecords;

            String action = intent.getAction();
            // A broadcast with no action is ignored.
            if (action == null) {
                return;
            }

            if (action.equals("com.valletro.taishing.action.EBROKER_ORDER_STATUS_RESPONSE")
                    || action.equals("com.valletro.taishing.action.TOPTRADER_ORDER_STATUS_RESPONSE")) {
                orderStatusRecords = (ArrayList) intent.getSerializableExtra("stock_list");
                // Like a 504 response, a status broadcast replaces the whole list.
                allOrders.clear();
                for (int i = 0; i < orderStatusRecords.size(); i++) {
                    OrderStatusRecord orderStatusRecord = (OrderStatusRecord) orderStatusRecords.get(i);
                    OrderStatusRecord status = new OrderStatusRecord();

                    status.setOrderNo(orderStatusRecord.getOrderNo());
                    status.setSymbol(orderStatusRecord.getSymbol());

                    status.setName(orderStatusRecord.getName());
                    status.setPrice(orderStatusRecord.getPrice());
                    status.setQuantity(orderStatusRecord.getQuantity());
                    status.setFilledQuantity(orderStatusRecord.getFilledQuantity());
                    status.setBuy(orderStatusRecord.isBuy());
                    status.setStatus(orderStatusRecord.getStatus());

                    String statusName = statusNames.get(orderStatusRecord.getStatus());
                    int statusColor;
                    if (statusName == null) {
                        statusColor = getResources().getColor(R.color.enterprise_order_status_unknown);
                        statusName = "";
                    } else {
                        statusColor = statusColors.get(orderStatusRecord.getStatus());
                    }
                    status.setStatusColor(statusColor);
                    status.setStatusName(statusName);

                    status.setDate(orderStatusRecord.getDate());
                    status.setTime(orderStatusRecord.getTime());
                    status.setTimeMillis(orderStatusRecord.getTimeMillis());

                    allOrders.add(status);
                    filterAndSortOrders();
                }
                // The progress dialog is dismissed after the broadcast's records are loaded.
                progressDialog.dismiss();

            } else if (action.equals("com.valletro.taishing.action.EBROKER_ORDER_RESPONSE")
                    || action.equals("com.valletro.taishing.action.TOPTRADER_ORDER_RESPONSE")) {
                // Show customized dialog
                alertDialog =
                        Util.createAlertDialog(EnterpriseOrderStatusActivity.this,
                                getString(R.string.enterprise_order_status_cancel_order),
                                getString(R.string.enterprise_order_status_request_sent),
                                android.R.drawable.ic_dialog_info, getString(R.string.ok),
                                null);

                // The "request sent" dialog reports its dismissal to the base class's listener,
                // not to onDismiss, and actionState is not changed.
                alertDialog.setOnDismissListener(getDismissListener());
                alertDialog.show();

            }
        }
    };
}
