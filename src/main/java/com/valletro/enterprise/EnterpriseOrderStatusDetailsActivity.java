/*
 * Shows one order's details. After confirming a session, it reads the order's source id, trade
 * type and exchange from the launching intent's "bundle" extra and sends a request with code 505.
 * It then renders the returned Order into the header, quantity, price, status, date and
 * transaction views. Status names and colours are built once in onCreate from parallel resource
 * arrays keyed by status symbol, and each render looks them up. The broadcast receiver repeats the
 * same rendering for an Order carried under "order_details", so showOrderDetails clears and
 * rebuilds the transaction table every time. A progress dialog is shown before the request and
 * dismissed on an error reply or at the end of rendering.
 */
package com.valletro.enterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.SessionState;
import com.valletro.android.model.TransactionRecord;
import com.valletro.android.Constants;
import com.valletro.android.ResponseListener;
import com.valletro.android.Util;
import com.valletro.dzh.MWinner;
import com.valletro.taishing.R;
import com.valletro.trade.Order;
import com.valletro.trade.TradeExecutions;
import com.valletro.trade.Request;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class EnterpriseOrderStatusDetailsActivity extends EnterpriseBaseActivity {

    /**
     * Order identifier from the launching bundle. It is sent as request parameter 100 and is
     * required, since onCreate finishes the screen without it.
     */
    private String sourceId;
    private String tradeType;
    /**
     * True only when the bundle's exchange_code is exactly "HKEX". It decides whether the type
     * view shows the order's trade type name or the fixed price-limit label.
     */
    private boolean isHkex;

    /**
     * First record of a type "0" list delivered through onDataReceived.
     */
    private QuoteRecord accountItem;

    private TextView orderDetailsTitleView, nameView, symbolView, priceView, outstandingQtyView, executedQtyView,
    executedPriceView, typeView, statusView, orderNoView, rejectReasonView, dateView;
    private View rejectReasonLayout;
    private TableLayout transactionTable;

    /**
     * Parallel resource arrays: the name at index i belongs to the symbol at index i.
     */
    private String[] tradeTypeNames, tradeTypeSymbols;
    /**
     * Both maps are keyed by status symbol and filled from the same symbol array in onCreate, so
     * any status that has a name also has a colour.
     */
    private HashMap<String, String> statusNames= new HashMap<String, String>();
    private HashMap<String, Integer> statusColors= new HashMap<String, Integer>();
    /**
     * Grouping pattern for quantities, e.g. 12500 is shown as "12,500".
     */
    private DecimalFormat quantityFormat = new DecimalFormat("###,###");

    private List<TransactionRecord> transactionList = new Vector<TransactionRecord>();
    private float executedTotal =0;
    private float pendingTotal = 0;
    private Bundle intentBundle = null;
    /**
     * Set by orderDetailsListener from the latest TradeExecutions reply, including one that
     * carried an error.
     */
    private TradeExecutions orderTransactions = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MWinner app = (MWinner) getApplication();
        // Without a session id the app is restarted instead of building this screen.
        if (app.getSessionId() == null) {
            Util.restartApplication(this, 101, false);
        } else {
            intentBundle = getIntent().getBundleExtra("bundle");
            // A missing bundle or source_id leaves nothing to query, so the screen closes before
            // inflating its layout.
            if ( intentBundle == null || intentBundle.getString("source_id") == null) {
                finish();
                return;
            }
            sourceId = intentBundle.getString("source_id");
            tradeType = intentBundle.getString("trade_type");
            isHkex = "HKEX".equals(intentBundle.getString("exchange_code"));
            setContentView(R.layout.enterprise_order_status_details);
            // Passes the details receiver with the two order-details action names, so that later
            // broadcasts can re-render this screen.
            receiveWhileShown(orderDetailsReceiver, "EBROKER_ORDER_DETAILS_RESPONSE", "TOPTRADER_ORDER_DETAILS_RESPONSE");
            super.setHeaderTitle(getString(R.string.enterprise_order_status_order_details));

            tradeTypeNames = getResources().getStringArray(R.array.enterprise_trading_type);
            tradeTypeSymbols = getResources().getStringArray(R.array.enterprise_trading_type_symbol);

            String[] statusNameList =
                    getResources().getStringArray(R.array.enterprise_order_status);
            String[] statusSymbolList =
                    getResources().getStringArray(R.array.enterprise_order_status_symbol);
            // Assumes the name array is at least as long as the symbol array. Each symbol gets its
            // name and a colour: eight known symbols get their own colours, and any other symbol
            // in the array gets the unknown colour.
            for (int i = 0; i < statusSymbolList.length; i++) {
                statusNames.put(statusSymbolList[i], statusNameList[i]);
                if (statusSymbolList[i].equals("NEW")) {
                    statusColors.put(statusSymbolList[i],
                            getResources().getColor(R.color.enterprise_order_status_new));
                } else if (statusSymbolList[i].equals("WA")) {
                    statusColors.put(statusSymbolList[i],
                            getResources().getColor(R.color.enterprise_order_status_wait_for_approve));
                } else if (statusSymbolList[i].equals("PRO")) {
                    statusColors.put(statusSymbolList[i],
                            getResources().getColor(R.color.enterprise_order_status_processing));
                } else if (statusSymbolList[i].equals("Q")) {
                    statusColors.put(statusSymbolList[i],
                            getResources().getColor(R.color.enterprise_order_status_queued));
                } else if (statusSymbolList[i].equals("REJ")) {
                    statusColors.put(statusSymbolList[i],
                            getResources().getColor(R.color.enterprise_order_status_rejected));
                } else if (statusSymbolList[i].equals("PEX")) {
                    statusColors.put(statusSymbolList[i],
                            getResources().getColor(R.color.enterprise_order_status_partial_exec));
                } else if (statusSymbolList[i].equals("FEX")) {
                    statusColors.put(statusSymbolList[i],
                            getResources().getColor(R.color.enterprise_order_status_fully_exec));
                } else if (statusSymbolList[i].equals("CAN")) {
                    statusColors.put(statusSymbolList[i],
                            getResources().getColor(R.color.enterprise_order_status_cancelled));
                } else {
                    statusColors.put(statusSymbolList[i],
                            getResources().getColor(R.color.enterprise_order_status_unknown));
                }
            }

            orderDetailsTitleView = (TextView) findViewById(R.id.text_view_order_details_title);
            nameView = (TextView) findViewById(R.id.text_view_name);
            symbolView = (TextView) findViewById(R.id.text_view_symbol);
            priceView = (TextView) findViewById(R.id.text_view_price);
            outstandingQtyView = (TextView) findViewById(R.id.text_view_o_s_qty);
            executedQtyView = (TextView) findViewById(R.id.text_view_executed_qty);
            executedPriceView = (TextView) findViewById(R.id.text_view_executed_price);
            typeView = (TextView) findViewById(R.id.text_view_type);
            statusView = (TextView) findViewById(R.id.text_view_status);
            orderNoView = (TextView) findViewById(R.id.text_view_order_no);
            rejectReasonView = (TextView) findViewById(R.id.text_view_reject_reason);
            dateView = (TextView) findViewById(R.id.text_view_date);

            rejectReasonLayout = findViewById(R.id.layout_reject_reason);

            transactionTable = (TableLayout) findViewById(
                    R.id.layout_order_status_details_transaction_table);

            // The dialog stays up until orderStatusListener reports an error or showOrderDetails
            // finishes rendering.
            progressDialog.show();
            SessionState session = app.getSessionState();
            // Replies to this request are delivered to orderStatusListener.
            Request request = super.getRequestFactory().createRequest(orderStatusListener);
            // The language code comes from the settings' language index, upper-cased.
            request.setParameter(2, Constants.LANGUAGE_CODES[this.settings.getLanguage()].toUpperCase());
            request.setParameter(0, super.getClientId());
            request.setParameter(1, super.getPassword());
            request.setParameter(100, sourceId);
            request.setParameter(54, super.getSessionId());
            request.setParameter(57, session.getAccountType());

            // Language, credentials, source id, session id and account type are all set before the
            // request is sent with code 505.
            super.sendRequest((short) 505, request);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * list data
     */
    @Override
    public void onDataReceived(String type, List<?> list) {
        // Only a non-empty list of type "0" is kept; other types and empty lists leave accountItem
        // unchanged.
        if (type.equals("0") && list != null && list.size() > 0) {
            accountItem = (QuoteRecord) list.get(0);
        }
    }

    /**
     * Linear search of the symbol array. An unknown symbol returns 0, so it falls back to the
     * first trade type.
     */
    public int indexOfTradeSymbol(String symbol) {
        for (int i = 0; i < tradeTypeSymbols.length; i++) {
            if( symbol.equals(tradeTypeSymbols[i]) )
                return i;
        }
        return 0;
    }

    /**
     * With symbols {"A","B"} and names {"First","Second"}, "B" gives "Second" and an unknown "X"
     * gives "First".
     */
    public String getTradeTypeName(String symbol) {
        return tradeTypeNames[indexOfTradeSymbol(symbol)];
    }


    /**
     * Stores a delivered TradeExecutions. An error reply still shows a dialog and is still stored
     * unless the activity is finishing. No views are touched here, so there is no hop to the UI
     * thread.
     */
    protected ResponseListener orderDetailsListener = new ResponseListener() {
        @Override
        public void onResponse(Request requst, Object object) {
            if(object instanceof TradeExecutions) {
                final TradeExecutions details = (TradeExecutions) object;
                if (details.hasError()) {
                    EnterpriseOrderStatusDetailsActivity.super.showErrorDialog(details.getErrorCode(),
                            details.getErrorMessage());
                }

                if (isFinishing()) {
                    return;
                }

                orderTransactions = details;
            }
        }

        @Override
        public void onError(Request requst, Exception exception) {
            EnterpriseOrderStatusDetailsActivity.super.handleRequestError(requst, exception);
        }
    };


    /**
     * Handles the 505 reply. On error it closes the progress dialog and shows an error dialog,
     * using the error code as the message when the message is null or empty. On success it renders
     * the details on the UI thread.
     */
    protected ResponseListener orderStatusListener = new ResponseListener() {

        @Override
        public void onResponse(Request requst, Object object) {
            if(object instanceof Order) {

                final Order details = (Order) object;
                if (details.hasError()) {
                    progressDialog.dismiss();
                    String message = details.getErrorMessage();
                    if (message == null || message.length() == 0) {
                        message = details.getErrorCode();
                    }
                    EnterpriseOrderStatusDetailsActivity.super.showErrorDialog(details.getErrorCode(), message);
                }

                if (isFinishing()) {
                    return;
                }

                // Views may only be changed on the UI thread, so rendering is posted there. Orders
                // with an error are not rendered, because the error branch has already dismissed
                // the dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Order details = (Order) object;
                        if (!details.hasError()) {
                            showOrderDetails(details);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(Request requst, Exception exception) {
            EnterpriseOrderStatusDetailsActivity.super.handleRequestError(requst, exception);
        }
    };

    /**
     * Fills every detail view from one Order and rebuilds the transaction rows. It is called from
     * both the 505 reply and the broadcast receiver, and it dismisses the progress dialog at the
     * end.
     */
    private void showOrderDetails(Order details) {
        String orderType = "";
        // Any indicator other than 'B' is labelled sell. The title becomes the details title, " -
        // ", then the side.
        if ( details.getBuySellIndicator() == 'B') {
            orderType = getString(R.string.enterprise_trading_buy);
            orderDetailsTitleView.setText(getString(R.string.enterprise_order_status_order_details) +
                " - " + orderType);
        } else {
            orderType = getString(R.string.enterprise_trading_sell);
            orderDetailsTitleView.setText(getString(R.string.enterprise_order_status_order_details) +
                " - " + orderType);
        }

        nameView.setText(details.getProductName());
        // A null product code leaves the previous symbol text in place.
        if (details.getProductCode() != null) {
            symbolView.setText(details.getProductCode().trim());
        }
        priceView.setText(""+details.getPrice());
        // Outstanding quantity is ordered minus executed, e.g. 5000 ordered with 2000 executed
        // shows "3,000".
        outstandingQtyView.setText( quantityFormat.format(details.getQuantity() - details.getExecutedQty()) );
        if ( isHkexOrder() ) {
            typeView.setText(getTradeTypeName(details.getTradeType()));
        } else {
            typeView.setText(getString(R.string.enterprise_trading_type_price_limit));
        }
        executedQtyView.setText( quantityFormat.format(details.getExecutedQty()) );

        // Queued orders ("Q") show N/A for the executed price. Every other status, including null,
        // shows the executed price formatted with the pattern 0.000.
        if( details.getStatus()!=null && details.getStatus().equals("Q")) {
            executedPriceView.setText(getString(R.string.enterprise_order_status_na));
        } else {
            String executedPrice =
                    Util.formatNumber(details.getExecutedPrice(), "0.000");
            executedPriceView.setText( executedPrice );
        }
        String status = null;
        if (details.getStatus() !=null) {
            status = statusNames.get(details.getStatus());
        }
        // A null or unnamed status shows empty text in the unknown colour. A named status always
        // has an entry in statusColors, so the unboxing in the else branch always has a value.
        if (status == null) {
            status = "";
            statusView.setTextColor(getResources().getColor(R.color.enterprise_order_status_unknown));
        } else {
            statusView.setTextColor(statusColors.get(details.getStatus()));
        }
        statusView.setText(status);
        orderNoView.setText(details.getOrderId());
        // The creation time is shown as yyyy-MM-dd HH:mm:ss; a null time leaves the date view
        // unchanged.
        Calendar calendar = details.getCreatedTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        if(calendar != null ) {
            dateView.setText(dateFormat.format(calendar.getTime()) + " " + timeFormat.format(calendar.getTime()) );
        }

        // These six status values reveal the reject-reason row. For any other status this method
        // leaves the row's visibility as it was.
        if ( (details.getStatus() !=null && details.getStatus().equals("REJ"))
                || (details.getStatus() !=null &&  details.getStatus().equals("IAT"))
                || (details.getStatus() !=null && details.getStatus().equals("401"))
                || (details.getStatus() !=null && details.getStatus().equals("Approval Rejected"))
                || (details.getStatus() !=null && details.getStatus().equals("Override Fail"))
                || (details.getStatus() !=null && details.getStatus().equals("Cancel"))
                ) {
            rejectReasonLayout.setVisibility(View.VISIBLE);
            rejectReasonView.setText(details.getRejectReason());
        }

        TradeExecutions transactions = details.getTrades();

        int transactionCount = 0;
        // Cleared first so a repeated render, such as one from a broadcast, does not append
        // duplicate rows.
        transactionTable.removeAllViews();

        if (transactions != null) {
            transactionCount = transactions.rowCount();
        }
        // The transaction heading is shown only when at least one trade exists; a null trades
        // object counts as zero.
        if ( transactionCount > 0 ) {
            findViewById(R.id.text_view_transaction_record).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.text_view_transaction_record).setVisibility(View.GONE);
        }
        for ( int i = 0; i < transactionCount ; i++) {
            // selectRow moves the row cursor that getPrice and getQuantity read, so it must run
            // before them for each row.
            transactions.selectRow(i);
            TableRow row = (TableRow) getLayoutInflater().inflate(
                    R.layout.enterprise_order_status_details_transaction_row, null);
            // These locals shadow the fields of the same names and refer only to views inside the
            // newly inflated row.
            TextView orderNoView = (TextView) row.findViewById(R.id.text_view_transaction_no);
            TextView priceView = (TextView) row.findViewById(R.id.text_view_transaction_price);
            TextView qtyView = (TextView) row.findViewById(R.id.text_view_transaction_quantity);

            // Rows are numbered from 1, giving "1.", "2." and so on.
            orderNoView.setText((i + 1) + ".");
            priceView.setText( Util.formatNumber(transactions.getPrice(), "0.000"));
            qtyView.setText( quantityFormat.format(transactions.getQuantity()) );

            transactionTable.addView(row);
        }

        progressDialog.dismiss();
    }


    /**
     * Re-renders when either order-details action arrives. The intent must carry an Order
     * under "order_details".
     */
    BroadcastReceiver orderDetailsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action == null) {
                return;
            }
            if (action.equals("com.valletro.taishing.action.EBROKER_ORDER_DETAILS_RESPONSE") ||
                    action.equals("com.valletro.taishing.action.TOPTRADER_ORDER_DETAILS_RESPONSE") ) {
                Order orderDetails =
                        (Order) intent.getSerializableExtra("order_details");
                // Uses the same rendering path as the request reply, including dismissing the
                // progress dialog.
                showOrderDetails( orderDetails);
            }
        }
    };


    /**
     * Returns the isHkex flag set in onCreate.
     */
    public boolean isHkexOrder()
    {
        if ( isHkex)
            return true;
        else
            return false;

    }

}
