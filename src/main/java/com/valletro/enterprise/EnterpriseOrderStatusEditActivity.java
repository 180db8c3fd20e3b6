/*
 * Shows one existing order, fetched by its source id, and lets the user change its price and
 * quantity before sending a modify request. onCreate reads the order id, trade type and exchange
 * from the launching bundle, then requestOrderDetails asks for the order. The reply, whether it
 * comes through orderStatusListener or the broadcast receiver, goes to showOrderDetails, which
 * fills the views and rebuilds the price and quantity ladders. Tapping the price or quantity row
 * opens either a pick list (HKEX) or a free-entry box, and both are routed through
 * onClick(DialogInterface, int) by the shared mPendingAction code. Confirm opens a summary dialog
 * whose right button sends the modify request, and dismissing the result notice finishes the
 * activity.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.android.Constants;
import com.valletro.android.Formats;
import com.valletro.android.ResponseListener;
import com.valletro.android.Util;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.SessionState;
import com.valletro.android.spread.SpreadTable;
import com.valletro.dzh.MWinner;
import com.valletro.taishing.R;
import com.valletro.trade.StatusCheck;
import com.valletro.trade.Order;
import com.valletro.trade.Request;
import com.valletro.trade.Response;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the click listener for its own views, for the custom confirm dialog's buttons and for
 * the AlertDialogs it builds, and as the dismiss listener for the result notices; mPendingAction
 * tells the shared callbacks which dialog fired.
 */
public class EnterpriseOrderStatusEditActivity extends EnterpriseBaseActivity implements
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Groups thousands with commas and shows no decimals, so 12000 becomes "12,000"; it is used
     * for the displayed quantities and for mBaseQty.
     */
    private DecimalFormat mQuantityFormat = new DecimalFormat("###,###");

    /**
     * Display name per order status symbol, filled in onCreate from two parallel resource arrays;
     * a status missing here is shown as blank text.
     */
    private HashMap<String, String> mStatusNames = new HashMap<String, String>();

    /**
     * Text color per status symbol; any symbol other than the eight named in onCreate gets the
     * unknown-status color.
     */
    private HashMap<String, Integer> mStatusColors = new HashMap<String, Integer>();

    /**
     * First row delivered to onDataReceived for preg "0"; it is only stored here.
     */
    private QuoteRecord mOrderInfo;

    private TextView mOrderDetailsTitleView;

    private TextView mNameView;

    private TextView mSymbolView;

    private TextView mBuySellView;

    private TextView mPriceView;

    private TextView mQuantityView;

    private TextView mExecutedPriceView;

    private TextView mExecutedQuantityView;

    private TextView mTypeView;

    private TextView mStatusView;

    private TextView mOrderNoView;

    /**
     * Names paired by index with mTradingTypeSymbols; the name at index i belongs to the symbol at
     * index i.
     */
    private String[] mTradingTypeNames;

    /**
     * Symbols searched by indexOfTradingType to find the matching name.
     */
    private String[] mTradingTypeSymbols;

    /**
     * Quantity choices shown by the HKEX pick list. mQuantityAdapter wraps this same list, so
     * clearing and refilling it changes what the next list dialog shows. It holds a single "0"
     * until an order with a non-zero lot size arrives.
     */
    private List<String> mQuantityLadder = new Vector<String>();

    /**
     * Price choices for the HKEX pick list, wrapped by mPriceAdapter the same way;
     * buildLadderPrice rebuilds it with the order price inside.
     */
    private List<String> mPriceLadder = new Vector<String>();

    private ArrayAdapter<String> mQuantityAdapter;

    private ArrayAdapter<String> mPriceAdapter;

    /**
     * Inflated fresh each time the quantity entry box opens, and read back when its OK button
     * fires with mPendingAction 5.
     */
    private EditText mQuantityEditText;

    /**
     * Inflated fresh each time the price entry box opens, and read back when its OK button fires
     * with mPendingAction 6.
     */
    private EditText mPriceEditText;

    private Button mConfirmButton;

    /**
     * Server id of the order being edited; it is required in the launch bundle and is sent with
     * both the details request and the modify request.
     */
    private String mSourceId;

    /**
     * Row checked when the quantity list opens; it is set to -1 after a typed value so that no row
     * is checked.
     */
    private int mQuantityIndex = 0;

    private int mPriceIndex = 0;

    private String mSymbol;

    /**
     * Lot size from the last order details; while it is 0 the quantity ladder is not rebuilt.
     */
    private int mLotSize = 0;

    /**
     * Order price the price ladder is built around; 0 means no ladder is built.
     */
    private float mBasePrice = 0f;

    /**
     * Original quantity in mQuantityFormat form, matched against the ladder rows by
     * indexOfQuantity.
     */
    private String mBaseQty = "";

    /**
     * Which dialog the shared callbacks are serving: 1 is the confirm dialog, 3 the quantity list,
     * 4 the price list, 5 the quantity entry box and 6 the price entry box.
     */
    private int mPendingAction;

    /**
     * True when the bundle's exchange_code is exactly "HKEX". It switches price and quantity
     * editing to pick lists and shows the trade type by name.
     */
    private boolean hkexExchange;
    /**
     * Trade type from the launch bundle, sent unchanged in the modify request; the displayed type
     * and whether the price can be edited come from the fetched order instead.
     */
    private String mTradeType;

    /**
     * Side of the fetched order. It picks the confirm dialog's background and the side code sent
     * in the modify request; any indicator other than 'B' counts as sell.
     */
    private boolean mIsBuy = true;

    private Bundle mBundle = null;

    /**
     * Password prompt built once in onCreate and closed in onPause if it is showing.
     */
    private Dialog mPasswordDialog;

    private EditText mPasswordEditText;

    /**
     * Receives the reply to requestOrderDetails. Session expiry is handled before the finishing
     * check, so it is still reported while the screen closes; view updates are posted with
     * runOnUiThread so the views are only touched on the UI thread.
     */
    protected ResponseListener orderStatusListener = new ResponseListener() {

        @Override
        public void onResponse(Request request, final Object response) {
            if (response instanceof Order) {
                final Order update = (Order) response;
                if (update.isSessionExpired()) {
                    EnterpriseOrderStatusEditActivity.super.handleSessionExpired(update.getErrorCode(),
                            update.getErrorMessage());
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        final Order update = (Order) response;
                        showOrderDetails(update);
                    }

                });
            }
        }

        @Override
        public void onError(Request request, Exception exception) {
            EnterpriseOrderStatusEditActivity.super.handleRequestError(request, exception);
        }
    };

    /**
     * Errors and expired sessions go to the base class handlers; a reply that arrives after the
     * activity has started finishing is dropped.
     */
    protected ResponseListener orderDetailsListener = new ResponseListener() {

        @Override
        public void onResponse(Request request, final Object response) {
            if (response instanceof Response) {
                Response statusresponse = (Response) response;
                if (statusresponse.isSessionExpired()) {
                    EnterpriseOrderStatusEditActivity.super.handleSessionExpired(statusresponse.getErrorCode(),
                            statusresponse.getErrorMessage());
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                // Any non-expired Response opens the modify confirm dialog.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showModifyConfirmDialog();
                    }
                });
            }
        }

        @Override
        public void onError(Request request, Exception exception) {
            EnterpriseOrderStatusEditActivity.super.handleRequestError(request, exception);
        }
    };

    /**
     * Receives the result of the modify request sent from the confirm dialog's right button. On
     * success the notice's dismissal finishes the activity through onDismiss; on failure the error
     * dialog leaves the screen open so the user can edit again. The progress dialog shown before
     * sending is dismissed in both cases.
     */
    protected ResponseListener orderModifyListener = new ResponseListener() {

        @Override
        public void onResponse(Request request, final Object response) {
            if (response instanceof StatusCheck) {
                StatusCheck modifyResponse = (StatusCheck) response;
                if (modifyResponse.isSessionExpired()) {
                    EnterpriseOrderStatusEditActivity.super.handleSessionExpired(modifyResponse.getErrorCode(),
                            modifyResponse.getErrorMessage());
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        StatusCheck modifyResponse = (StatusCheck) response;
                        if (modifyResponse.isSuccess()) {
                            // Closes any dialog still held in alertDialog before the reference is
                            // replaced.
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = Util.createAlertDialog(EnterpriseOrderStatusEditActivity.this,
                                    getString(R.string.enterprise_order_status_modify_order),
                                    getString(R.string.enterprise_order_status_request_received),
                                    android.R.drawable.ic_dialog_info,
                                    getString(R.string.ok), null);
                            alertDialog.setOnDismissListener(EnterpriseOrderStatusEditActivity.this);
                            alertDialog.show();
                        } else {
                            showErrorDialog(getString(R.string.enterprise_order_status_error_modify_order_title),
                                    modifyResponse.getErrorMessage());
                        }
                        progressDialog.dismiss();
                    }
                });
            }
        }

        @Override
        public void onError(Request request, Exception exception) {
            EnterpriseOrderStatusEditActivity.super.handleRequestError(request, exception);
        }
    };

    /**
     * Order details broadcasts from either source refresh the views just like a direct reply.
     * Order response broadcasts show the request-sent notice, and dismissing that notice finishes
     * the activity.
     */
    BroadcastReceiver orderBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals("com.valletro.taishing.action.EBROKER_ORDER_DETAILS_RESPONSE")
                    || action.equals("com.valletro.taishing.action.TOPTRADER_ORDER_DETAILS_RESPONSE")) {
                // The details arrive as a serialized Order under the "order_details" extra.
                Order details = (Order) intent.getSerializableExtra("order_details");
                showOrderDetails(details);
            } else if (action.equals("com.valletro.taishing.action.EBROKER_ORDER_RESPONSE")
                    || action.equals("com.valletro.taishing.action.TOPTRADER_ORDER_RESPONSE")) {
                alertDialog = Util.createAlertDialog(EnterpriseOrderStatusEditActivity.this,
                        getString(R.string.enterprise_order_status_modify_order),
                        getString(R.string.enterprise_order_status_request_sent),
                        android.R.drawable.ic_dialog_info,
                        getString(R.string.ok), null);
                alertDialog.setOnDismissListener(EnterpriseOrderStatusEditActivity.this);
                alertDialog.show();
            }
        }

    };

    /**
     * Reflects the exchange_code read from the launch bundle in onCreate.
     */
    public boolean isHkex() {
        if (hkexExchange)
            return true;
        return false;
    }

    /**
     * OK goes to onClick(DialogInterface, int), which acts on whatever mPendingAction holds at
     * that moment; Cancel only closes the dialog.
     */
    private Dialog createPasswordDialog(View passwordView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.enterprise_please_input_trading_password))
                .setView(passwordView)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * Fills every detail view from update, records its lot size, price and quantity as the new
     * editing base, and rebuilds both ladders from them. It runs for direct replies and for
     * broadcast details, and it dismisses the progress dialog shown by requestOrderDetails.
     */
    private void showOrderDetails(Order update) {
        String buySellStr;
        if (update.getBuySellIndicator() == 'B') {
            mIsBuy = true;
            buySellStr = getString(R.string.enterprise_trading_buy);
            mBuySellView.setText(buySellStr);
            mOrderDetailsTitleView
                    .setText(getString(R.string.enterprise_order_status_order_details) + " - "
                            + buySellStr);
        } else {
            mIsBuy = false;
            buySellStr = getString(R.string.enterprise_trading_sell);
            mBuySellView.setText(buySellStr);
            mOrderDetailsTitleView
                    .setText(getString(R.string.enterprise_order_status_order_details) + " - "
                            + buySellStr);
        }
        mNameView.setText(update.getProductName());
        if (update.getProductCode() != null) {
            mSymbolView.setText(update.getProductCode().trim());
        }
        mPriceView.setText(Util.formatNumber(update.getPrice(), "0.000"));
        mQuantityView.setText(mQuantityFormat.format(update.getQuantity()));
        mExecutedQuantityView.setText(mQuantityFormat.format(update.getExecutedQty()));
        mExecutedPriceView.setText(Util.formatNumber(update.getExecutedPrice(), "0.000"));
        if (isHkex()) {
            mTypeView.setText(tradingTypeName(update.getTradeType()));
        } else {
            mTypeView.setText(getString(R.string.enterprise_trading_type_price_limit));
        }
        String statusStr = update.getStatus();
        String status = mStatusNames.get(statusStr);
        if (status != null) {
            // A name found in mStatusNames means onCreate also stored a color under the same
            // symbol, so this color lookup returns a value.
            mStatusView.setTextColor(mStatusColors.get(statusStr));
        } else {
            status = "";
            mStatusView.setTextColor(getResources().getColor(R.color.enterprise_order_status_unknown));
        }
        mStatusView.setText(status);
        mOrderNoView.setText(update.getOrderId());

        try {
            // If getLotSize throws, the previous lot size is kept.
            mLotSize = update.getLotSize();
        } catch (Exception e) {}

        // Init original price + qty
        mBasePrice = update.getPrice();
        // Stored as formatted text, so 12000 becomes "12,000"; indexOfQuantity strips the commas
        // when matching.
        mBaseQty = mQuantityFormat.format(update.getQuantity());

        // Build up both Price + Qty
        buildQuantityList();
        buildPriceLadder();

        // The price can only be edited for order type 'L'
        if (update.getTradeType().equals("A")) {
            // Type "A" makes the price row unclickable, so the modify request sends price "0" and
            // the confirm dialog leaves out price and amount. Types other than "A" and "L" leave
            // the row as it was, and it starts clickable because onCreate gives it a click
            // listener.
            findViewById(R.id.layout_price).setClickable(false);
            mPriceView.setTextColor(getResources().getColor(R.color.light_gray_color));
            findViewById(R.id.view_trading_price_input_box).setBackgroundResource(
                    R.drawable.enterprise_input_box_disabled);
        } else if (update.getTradeType().equals("L")) {
            findViewById(R.id.layout_price).setClickable(true);
            mPriceView.setTextColor(getResources().getColor(R.color.black_color));
            findViewById(R.id.view_trading_price_input_box).setBackgroundResource(
                    R.drawable.enterprise_input_box);
        }

        progressDialog.dismiss();
    }

    /**
     * Builds a list of 50 quantities in multiples of the lot size.
     */
    private void buildQuantityList() {
        try {
            // With a lot size of 0 the ladder keeps its earlier rows and the checked index is
            // unchanged.
            if (mLotSize != 0) {
                mQuantityLadder.clear();
                for (int qty = 0; qty < 50; qty++) {
                    mQuantityLadder.add(Formats.QUANTITY_FORMAT.format(mLotSize * (qty + 1)));
                }
                // Example: lot size 500 gives rows for 500, 1000, up to 25000, and a base of
                // "12,000" selects index 23 when Formats.QUANTITY_FORMAT groups with commas; with
                // no match the first row is checked.
                mQuantityIndex = indexOfQuantity(mBaseQty);
            }
        } catch (Exception e) {}
    }

    /**
     * Skips the rebuild when the fetched price was 0, leaving the previous ladder in place.
     */
    private void buildPriceLadder() {
        // Check if success to retrieve original price
        if (mBasePrice != 0)
            buildLadderPrice(mBasePrice);
    }

    /**
     * Builds the price ladder around base from the spreads SpreadTable gives for the symbol shown
     * on screen, so it must run after mSymbolView is filled. The first pass takes at most 50 steps
     * and inserts each price at the front; the second pass adds 100 minus that count, giving 101
     * rows with base at index added.size(). For example, 20 rows from the first pass leave base at
     * index 20, followed by 80 rows.
     */
    private void buildLadderPrice(float base) {
        if (base == 0)
            return;

        List<String> added = new ArrayList<String>();
        List<String> deduct = new ArrayList<String>();

        double increment = base;
        // Converting through the float's decimal text gives a double with the same digits, so 0.1f
        // becomes 0.1 rather than 0.10000000149011612.
        BigDecimal baseBigDecimal = new BigDecimal(String.valueOf(base));
        increment = baseBigDecimal.doubleValue();
        // Prices placed before the base, stops when no spread is found
        for (int i = 0; i < 50; i++) {
            double addThisValue = SpreadTable.getInstance().getSpread(
                    true,
                    mSymbolView.getText().toString(),
                    increment);
            if (addThisValue == 0)
                break;
            increment = Util.adjustPrice(increment, addThisValue, false);
            // Inserting at index 0 puts the price farthest from base at the top of the list.
            added.add(0, String.valueOf(increment));
        }

        increment = base;
        baseBigDecimal = new BigDecimal(String.valueOf(base));
        increment = baseBigDecimal.doubleValue();
        // Prices placed after the base, filling the list up to 100 rows
        for (int i = 0; i < 100 - added.size(); i++) {
            double deductThisValue = SpreadTable
                    .getInstance()
                    .getSpread(false, mSymbolView.getText().toString(), increment);
            // This pass has no check for a zero spread and always adds its full count of rows.
            increment = Util.adjustPrice(increment, deductThisValue, true);
            deduct.add(String.valueOf(increment));
        }

        mPriceLadder.clear();
        mPriceLadder.addAll(added);
        mPriceLadder.add(String.valueOf(base));
        mPriceLadder.addAll(deduct);
        // Sets the row checked when the price list opens; indexOf returns the first equal string.
        mPriceIndex = mPriceLadder.indexOf(String.valueOf(base));
    }

    /**
     * Handles the screen's confirm button and its price and quantity rows, as well as the confirm
     * dialog's left and right buttons; any other id goes to the base class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_confirm:
                showModifyConfirmDialog();
                break;
            case R.id.button_right:
                // The right button sends the request only when showModifyConfirmDialog has set
                // mPendingAction to 1.
                if (mPendingAction == 1) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    Request request = getRequestFactory().createRequest(orderModifyListener);
                    request.setParameter(2, Constants.LANGUAGE_CODES[settings
                            .getLanguage()]
                            .toUpperCase());
                    request.setParameter(0, getClientId());
                    request.setParameter(1, getPassword());
                    request.setParameter(100, mSourceId);
                    // An unclickable price row (trade type "A") sends "0" instead of the shown
                    // price.
                    request.setParameter(101, findViewById(R.id.layout_price).isClickable() ? mPriceView.getText() : "0");
                    // Commas are stripped, so "12,000" is sent as "12000".
                    request.setParameter(102, mQuantityView.getText().toString().replaceAll(",", ""));
                    request.setParameter(155, getClientCode());
                    request.setParameter(151, mSymbolView.getText());
                    request.setParameter(150, mIsBuy ? "B" : "S");
                    request.setParameter(152, mTradeType);
                    request.setParameter(54, getSessionId());
                    request.setParameter(62, Util.getTransactTime());
                    request.setParameter(25, getAccountNumber());
                    request.setParameter(20, "MB");
                    // orderModifyListener dismisses this progress dialog once the result arrives.
                    progressDialog.show();
                    sendRequest((short) 502, request, false);
                }
                break;
            case R.id.layout_price:
                // Opens a pick list over mPriceLadder with the current row checked; each row tap
                // and both buttons come back to onClick(DialogInterface, int) under action 4.
                if (isHkex()) {
                    mPendingAction = 4;
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.enterprise_trading_price))
                            .setSingleChoiceItems(mPriceAdapter,
                                    mPriceIndex,
                                    this)
                            .setPositiveButton(R.string.edit, this)
                            .setNegativeButton(R.string.cancel, this).create();
                    alertDialog.show();

                } else {
                    // Non HKEX: the price is entered directly
                    mPendingAction = 6;
                    AlertDialog priceDialog;
                    mPriceEditText = (EditText) LayoutInflater.from(this).inflate(
                            R.layout.enterprise_edit_text_trading_price,
                            null);
                    AlertDialog.Builder pricebuilder = new AlertDialog.Builder(this);
                    // The labels are swapped against the button roles: the positive button reads
                    // Cancel and has no listener, while the negative button reads OK and calls
                    // this, so only OK reaches the entry handler.
                    pricebuilder
                            .setTitle(getString(R.string.enterprise_trading_price))
                            .setView(mPriceEditText)
                            .setPositiveButton(R.string.cancel, null)
                            .setNegativeButton(R.string.ok, this);
                    priceDialog = pricebuilder.create();
                    priceDialog.show();
                }
                break;
            case R.id.layout_quantity:
                if (isHkex()) {
                    mPendingAction = 3;
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.enterprise_trading_qty))
                            .setSingleChoiceItems(mQuantityAdapter,
                                    mQuantityIndex,
                                    this)
                            .setPositiveButton(R.string.edit, this)
                            .setNegativeButton(R.string.cancel, this).create();
                    alertDialog.show();

                } else {
                    // Non HKEX: the quantity is entered directly
                    mPendingAction = 5; // 5: Quantity Edittext popup
                    AlertDialog quantityDialog;
                    mQuantityEditText = (EditText) LayoutInflater.from(this).inflate(
                            R.layout.enterprise_edit_text_trading_qty,
                            null);
                    AlertDialog.Builder quantbuilder = new AlertDialog.Builder(this);
                    quantbuilder
                            .setTitle(getString(R.string.enterprise_trading_quantity))
                            .setView(mQuantityEditText)
                            .setPositiveButton(R.string.cancel, null)
                            .setNegativeButton(R.string.ok, this);

                    quantityDialog = quantbuilder.create();
                    quantityDialog.show();
                    // This branch also passes the click on to the base class, unlike the matching
                    // price branch.
                    super.onClick(v);
                }
                break;
            case R.id.button_left:
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Builds the summary from the values currently shown, not from the fetched order, and sets
     * mPendingAction to 1 so its right button sends the modify request.
     */
    private void showModifyConfirmDialog() {
        if (alertDialog != null) {
            alertDialog.cancel();
        }
        String priceStr = "";
        String amountStr = "";
        // Example: price "10.5" and quantity "2,000" give the amount "21000.0", because BigDecimal
        // multiplication adds the scales (1 + 0). If either text fails to parse, both price and
        // amount stay empty, since the price is formatted only after both parses succeed.
        try {
            String rawPrice = mPriceView.getText().toString();
            String qtyStr = mQuantityView.getText().toString().replaceAll(",", "");
            BigDecimal price = new BigDecimal(rawPrice);
            BigDecimal qty = new BigDecimal(qtyStr);
            priceStr = Formats.PRICE_FORMAT.format(price);
            amountStr = price.multiply(qty).toString();
        } catch (Exception e) {
            amountStr = "";
        }

        mPendingAction = 1;

        // A plain Dialog with a custom layout; its left and right buttons are wired below to
        // onClick(View).
        alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.enterprise_trading_dialog);
        if (mIsBuy) {
            alertDialog.findViewById(R.id.layout_background).setBackgroundResource(
                    R.color.enterprise_bid_bg_color);
        } else {
            alertDialog.findViewById(R.id.layout_background).setBackgroundResource(
                    R.color.enterprise_ask_bg_color);
        }

        ((TextView) alertDialog.findViewById(R.id.text_view_title)).setText(getString(R.string.enterprise_order_status_confirm_modify_order_title)
                + " - " + mBuySellView.getText());

        LinearLayout layoutList = (LinearLayout) alertDialog.findViewById(R.id.layout_list);
        LayoutInflater inflater = LayoutInflater.from(this);

        TextView view = (TextView) inflater.inflate(
                R.layout.enterprise_trading_dialog_text_view,
                null);
        view.setText(getString(R.string.enterprise_trading_symbol) + " : " + mSymbolView.getText());
        layoutList.addView(view);

        // The product name row is added only for HKEX orders.
        if (isHkex()) {
            view = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
            view.setText(getString(R.string.enterprise_trading_name) + " : " + mNameView.getText());
            layoutList.addView(view);
        }

        view = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
        view.setText(getString(R.string.enterprise_trading_type) + " : " + mTypeView.getText());
        layoutList.addView(view);

        // The price and amount rows appear only when the price can be edited, which matches the
        // "0" price the modify request sends otherwise.
        if (findViewById(R.id.layout_price).isClickable()) {
            view = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
            view.setText(getString(R.string.enterprise_trading_price) + " : " + priceStr);
            layoutList.addView(view);
        }
        view = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
        view.setText(getString(R.string.enterprise_trading_quantity) + " : "
                + mQuantityView.getText());
        layoutList.addView(view);

        if (findViewById(R.id.layout_price).isClickable()) {
            view = (TextView) inflater.inflate(R.layout.enterprise_trading_dialog_text_view, null);
            view.setText(getString(R.string.enterprise_trading_amount) + " : " + amountStr);
            layoutList.addView(view);
        }

        alertDialog.findViewById(R.id.button_left).setOnClickListener(this);
        alertDialog.findViewById(R.id.button_right).setOnClickListener(this);

        alertDialog.show();
    }

    /**
     * Returns the position of symbol in mTradingTypeSymbols, or 0 when it is absent, so an unknown
     * type shows the first name; symbol must not be null.
     */
    public int indexOfTradingType(String symbol) {
        int result = 0;
        for (int i = 0; i < mTradingTypeSymbols.length; i++) {
            if (symbol.equals(mTradingTypeSymbols[i])) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Relies on the names array being at least as long as the symbols array.
     */
    public String tradingTypeName(String symbol) {
        return mTradingTypeNames[indexOfTradingType(symbol)];
    }

    /**
     * Compares with commas removed on both sides, so "12,000" matches the row "12,000". Returns
     * 0 when nothing matches.
     */
    public int indexOfQuantity(String qty) {
        // qty must not be null; a real match on the first row and no match both return 0.
        int result = 0;
        for (int i = 0; i < mQuantityLadder.size(); i++) {
            if (qty.replaceAll(",", "").equals(mQuantityLadder.get(i).replaceAll(",", ""))) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Stops early when there is no session id, restarting the app, or when the bundle lacks a
     * source id, finishing the activity. Otherwise it loads resources, binds views, registers for
     * order broadcasts and requests the order details last, after the ladders and adapters exist
     * for the reply to use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (((MWinner) getApplication()).getSessionId() == null) {
            Util.restartApplication(this, 101, false);
            return;
        }

        mBundle = getIntent().getBundleExtra("bundle");
        if (mBundle == null || mBundle.getString("source_id") == null) {
            finish();
            return;
        }

        mSourceId = mBundle.getString("source_id");
        mTradeType = mBundle.getString("trade_type");
        hkexExchange = "HKEX".equals(mBundle.getString("exchange_code"));

        mSymbol = mBundle.getString("symbol");

        setContentView(R.layout.enterprise_order_status_edit);
        receiveWhileShown(orderBroadcastReceiver, "EBROKER_ORDER_DETAILS_RESPONSE", "TOPTRADER_ORDER_DETAILS_RESPONSE",
                "EBROKER_ORDER_RESPONSE", "TOPTRADER_ORDER_RESPONSE");
        setHeaderTitle(getString(R.string.enterprise_order_status_modify_order));

        mTradingTypeNames = getResources().getStringArray(R.array.enterprise_trading_type);
        mTradingTypeSymbols = getResources().getStringArray(R.array.enterprise_trading_type_symbol);

        String[] statusNames = getResources()
                .getStringArray(R.array.enterprise_order_status);
        String[] statusNameSymbols = getResources().getStringArray(
                R.array.enterprise_order_status_symbol);

        // Pairs entries by index; the name array must be at least as long as the symbol array.
        for (int i = 0; i < statusNameSymbols.length; i++) {
            mStatusNames.put(statusNameSymbols[i], statusNames[i]);
            if (statusNameSymbols[i].equals("NEW")) {
                mStatusColors.put(statusNameSymbols[i],
                        getResources().getColor(R.color.enterprise_order_status_new));
            } else if (statusNameSymbols[i].equals("WA")) {
                mStatusColors.put(statusNameSymbols[i],
                        getResources().getColor(R.color.enterprise_order_status_wait_for_approve));
            } else if (statusNameSymbols[i].equals("PRO")) {
                mStatusColors.put(statusNameSymbols[i],
                        getResources()
                                .getColor(R.color.enterprise_order_status_processing));
            } else if (statusNameSymbols[i].equals("Q")) {
                mStatusColors
                        .put(statusNameSymbols[i],
                                getResources().getColor(R.color.enterprise_order_status_queued));
            } else if (statusNameSymbols[i].equals("REJ")) {
                mStatusColors
                        .put(statusNameSymbols[i],
                                getResources().getColor(R.color.enterprise_order_status_rejected));
            } else if (statusNameSymbols[i].equals("PEX")) {
                mStatusColors
                        .put(statusNameSymbols[i],
                                getResources().getColor(R.color.enterprise_order_status_partial_exec));
            } else if (statusNameSymbols[i].equals("FEX")) {
                mStatusColors
                        .put(statusNameSymbols[i],
                                getResources().getColor(R.color.enterprise_order_status_fully_exec));
            } else if (statusNameSymbols[i].equals("CAN")) {
                mStatusColors
                        .put(statusNameSymbols[i],
                                getResources().getColor(R.color.enterprise_order_status_cancelled));
            } else {
                mStatusColors
                        .put(statusNameSymbols[i],
                                getResources().getColor(R.color.enterprise_order_status_unknown));
            }
        }

        mOrderDetailsTitleView = (TextView) findViewById(R.id.text_view_order_details_title);

        mNameView = (TextView) findViewById(R.id.text_view_name);
        mSymbolView = (TextView) findViewById(R.id.text_view_symbol);
        mBuySellView = (TextView) findViewById(R.id.text_view_buy_sell);
        mPriceView = (TextView) findViewById(R.id.text_view_price);
        mQuantityView = (TextView) findViewById(R.id.text_view_quantity);
        mExecutedPriceView = (TextView) findViewById(R.id.text_view_executed_price);
        mExecutedQuantityView = (TextView) findViewById(R.id.text_view_executed_quantity);
        mTypeView = (TextView) findViewById(R.id.text_view_type);
        mStatusView = (TextView) findViewById(R.id.text_view_status);
        mOrderNoView = (TextView) findViewById(R.id.text_view_order_no);

        mConfirmButton = (Button) findViewById(R.id.button_confirm);
        mConfirmButton.setOnClickListener(this);

        findViewById(R.id.layout_price).setOnClickListener(this);
        findViewById(R.id.layout_quantity).setOnClickListener(this);

        // The password dialog is built once here, and mPasswordEditText is the field inside it.
        View passwordView = LayoutInflater.from(this).inflate(
                R.layout.enterprise_edit_text_trading_password_input_dialog,
                null);
        mPasswordEditText = (EditText) passwordView
                .findViewById(R.id.edit_text_trading_password);
        mPasswordDialog = createPasswordDialog(passwordView);

        // Each ladder starts with a single "0" row so its adapter has content before the first
        // order reply.
        mPriceLadder.add("0");
        mPriceAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                mPriceLadder);

        mQuantityLadder.add("0");
        mQuantityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                mQuantityLadder);

        requestOrderDetails();
    }

    /**
     * Shows the progress dialog and asks for the order by mSourceId together with the session's
     * account type; the reply goes to orderStatusListener, and showOrderDetails dismisses the
     * progress dialog.
     */
    private void requestOrderDetails() {
        progressDialog.show();
        SessionState session = ((MWinner) getApplication()).getSessionState();
        Request request = getRequestFactory().createRequest(orderStatusListener);
        request.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());
        request.setParameter(0, getClientId());
        request.setParameter(1, getPassword());
        request.setParameter(100, mSourceId);
        request.setParameter(54, getSessionId());
        request.setParameter(57, session.getAccountType());
        sendRequest((short) 505, request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes the password prompt if it is open when the activity pauses.
        if (mPasswordDialog != null && mPasswordDialog.isShowing())
            mPasswordDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dispatches on mPendingAction rather than on dialog, so the code must be set before each
     * dialog opens: 6 and 5 check typed values, while 4 and 3 handle the pick lists.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mPendingAction == 6) // Handle Price EditText Popup
        {
            // A lone "." is kept out of the parse because Double.parseDouble(".") throws; "0.00"
            // parses to zero and brings up the input-price prompt.
            String enterValue = mPriceEditText.getText().toString().trim();
            // Check if price value is empty or zero
            if (enterValue.equals("")
                    || (!enterValue.equals(".") && Double.parseDouble(enterValue) == 0)) {
                showMessage(getString(R.string.enterprise_please_input_price));
                return;
            } else {
                // Check if it is only a single dot
                if (enterValue.equals(".")) {
                    showMessage(getString(R.string.enterprise_please_input_valid_price));
                    return;
                }
            }
            // -1 leaves no row checked the next time the price list opens; the typed text is shown
            // as entered, without reformatting.
            mPriceIndex = -1;
            mPriceView.setText(enterValue);
        } else if (mPendingAction == 5) // Handle Quantity Editchange
        {
            // Only empty text or the exact text "0" is rejected; for example, "1500" is shown as
            // the formatted quantity.
            String enterValue = mQuantityEditText.getText().toString().trim();
            // Check if qty value is empty or zero
            if (enterValue.equals("") || enterValue.equals("0")) {
                showMessage(getString(R.string.enterprise_please_input_quantity));
                return;
            }
            mQuantityIndex = -1;
            mQuantityView.setText(Formats.QUANTITY_FORMAT.format(Integer.parseInt(enterValue)));
        } else if (mPendingAction == 4) {

            // Every tap closes the list first, including a tap on a row.
            dialog.dismiss();

            // The positive button, labelled Edit, replaces the list with the free-entry box and
            // switches to action 6.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mPendingAction = 6;
                mPriceEditText = (EditText) LayoutInflater.from(this).inflate(
                        R.layout.enterprise_edit_text_trading_price,
                        null);
                AlertDialog.Builder pricebuilder = new AlertDialog.Builder(this);
                pricebuilder
                        .setTitle(getString(R.string.enterprise_trading_price))
                        .setView(mPriceEditText)
                        .setPositiveButton(R.string.cancel, null)
                        .setNegativeButton(R.string.ok, this);

                AlertDialog priceDialog = pricebuilder.create();
                priceDialog.show();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                return;
            } else {
                // Any other which value is the index of the tapped row.
                mPriceIndex = which;
                mPriceView.setText(mPriceAdapter.getItem(which));
            }
        } else if (mPendingAction == 3) {
            dialog.dismiss();

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Same flow as the price list, switching to action 5 for the quantity entry box.
                mPendingAction = 5; // 5: Quantity Edittext popup
                mQuantityEditText = (EditText) LayoutInflater.from(this).inflate(
                        R.layout.enterprise_edit_text_trading_qty,
                        null);
                AlertDialog.Builder quantbuilder = new AlertDialog.Builder(this);

                quantbuilder
                        .setTitle(getString(R.string.enterprise_trading_quantity))
                        .setView(mQuantityEditText)
                        .setPositiveButton(R.string.cancel, null)
                        .setNegativeButton(R.string.ok, this);

                AlertDialog quantityDialog = quantbuilder.create();

                quantityDialog.show();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                return;
            } else {
                mQuantityIndex = which;
                mQuantityView.setText(mQuantityAdapter.getItem(which));
            }
        }
    }

    /**
     * Attached only to the request-received and request-sent notices, so closing either one ends
     * the screen.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onDataReceived(String preg, List<?> rows) {
        // Only preg "0" with at least one row updates mOrderInfo, and that first row must be a
        // QuoteRecord.
        if (preg.equals("0")) {
            if (rows != null && rows.size() > 0) {
                mOrderInfo = (QuoteRecord) rows.get(0);
            }
        }
    }

}
