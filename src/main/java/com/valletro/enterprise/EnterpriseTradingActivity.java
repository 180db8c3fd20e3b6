/*
 * Drives a limit-order form from launch to the gateway's answer. onCreate leaves at once when
 * there is no session; otherwise it binds the fields and prefills symbol, side and quantity from
 * the "bundle" extra. exchangeCode is set there and read later: it decides both the symbol padding
 * in productCode and the exchange sent with the order. Confirm runs placeOrder, which checks price
 * and quantity before any request is built. orderListener then turns the answer into
 * session-expiry handling, an error dialog or the order number.
 */
package com.valletro.enterprise;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valletro.android.Constants;
import com.valletro.android.ResponseListener;
import com.valletro.android.Util;
import com.valletro.dzh.MWinner;
import com.valletro.taishing.R;
import com.valletro.trade.PlaceOrder;
import com.valletro.trade.Request;

import java.math.BigDecimal;

/**
 * The order form: symbol, side, price and quantity; confirm places a limit order (501) and shows
 * its order number or the gateway's error.
 *
 * <p>It reads from the extra "bundle": "symbol" (int) for an HKEX security, or "message" (the
 * symbol) with "exchange_code" for another exchange; "is_buy"; and "quantity" (long), a prefill
 * such as the quantity held for a sell.
 */
public class EnterpriseTradingActivity extends EnterpriseBaseActivity {

    /** The exchange of a security given by its number. */
    private static final String HKEX = "HKEX";

    /** The order type of a limit order. */
    private static final String LIMIT_ORDER = "L";

    /**
     * Starts as HKEX and changes only in onCreate, from "exchange_code", when the symbol arrives
     * as "message"; placeOrder sends it as parameter 3.
     */
    private String exchangeCode = HKEX;

    private EditText symbolInput;
    private RadioButton buyButton;
    private RadioButton sellButton;
    private EditText priceInput;
    private EditText quantityInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session id the screen hands over to Util.restartApplication and returns before
        // any layout is set, so no field or listener is bound.
        if (((MWinner) getApplication()).getSessionId() == null) {
            Util.restartApplication(this, 101, false);
            return;
        }
        setContentView(R.layout.enterprise_trading);
        setHeaderTitle(getString(R.string.home_menu_enterprise_trading));

        symbolInput = (EditText) findViewById(R.id.edit_text_trading_symbol);
        buyButton = (RadioButton) findViewById(R.id.radio_button_buy);
        sellButton = (RadioButton) findViewById(R.id.radio_button_sell);
        priceInput = (EditText) findViewById(R.id.edit_text_trading_price);
        quantityInput = (EditText) findViewById(R.id.edit_text_trading_quantity);
        // The activity is its own click listener; onClick sends confirm to placeOrder and every
        // other view to the base class.
        findViewById(R.id.button_confirm).setOnClickListener(this);

        Bundle bundle = getIntent().getBundleExtra("bundle");
        // A missing extra is read as an empty bundle, so the defaults apply: buy side, no symbol,
        // empty quantity.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // This branch runs before exchangeCode can change, so an int symbol is always padded as
        // HKEX, e.g. 5 becomes "00005".
        if (bundle.containsKey("symbol")) {
            symbolInput.setText(productCode(String.valueOf(bundle.getInt("symbol"))));
        } else if (bundle.getString("message") != null) {
            symbolInput.setText(bundle.getString("message"));
            exchangeCode = bundle.getString("exchange_code", HKEX);
        }
        // Both buttons are set explicitly so that exactly one side is checked; the side defaults
        // to buy.
        boolean buy = bundle.getBoolean("is_buy", true);
        buyButton.setChecked(buy);
        sellButton.setChecked(!buy);
        // The key is tested first because getLong would give 0 for a missing key, which would fill
        // the field with "0" instead of leaving it empty.
        if (bundle.containsKey("quantity")) {
            quantityInput.setText(String.valueOf(bundle.getLong("quantity")));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_confirm) {
            placeOrder();
        } else {
            super.onClick(view);
        }
    }

    /** Checks the price and quantity, then sends the order. */
    private void placeOrder() {
        // An empty price becomes zero and fails the positive check with the "input price" message;
        // malformed text such as "1.2.3" gets the "valid price" message instead.
        String priceText = priceInput.getText().toString().trim();
        String quantityText = quantityInput.getText().toString().trim();
        BigDecimal price;
        try {
            price = priceText.isEmpty() ? BigDecimal.ZERO : new BigDecimal(priceText);
        } catch (NumberFormatException e) {
            showMessage(getString(R.string.enterprise_please_input_valid_price));
            return;
        }
        // signum rejects zero in any scale, e.g. "0.000", as well as negatives.
        if (price.signum() <= 0) {
            showMessage(getString(R.string.enterprise_please_input_price));
            return;
        }
        long quantity;
        try {
            // Text that does not parse as a long, including empty, "1.5" or a number beyond the
            // long range, falls to 0 and gets the same message as zero or a negative.
            quantity = Long.parseLong(quantityText);
        } catch (NumberFormatException e) {
            quantity = 0;
        }
        if (quantity <= 0) {
            showMessage(getString(R.string.enterprise_please_input_quantity));
            return;
        }

        // The request carries orderListener, so the gateway's answer reaches onResponse or onError
        // below.
        Request request = getRequestFactory().createRequest(orderListener);
        request.setParameter(0, getClientId());
        // The field is read again here because it may have been edited after the prefill; a typed
        // "5" under HKEX is sent as "00005".
        request.setParameter(151, productCode(symbolInput.getText().toString().trim()));
        request.setParameter(150, buyButton.isChecked() ? "B" : "S");
        // toPlainString avoids exponent form, e.g. a typed "1E+2" is sent as "100".
        request.setParameter(101, price.toPlainString());
        request.setParameter(102, String.valueOf(quantity));
        request.setParameter(3, exchangeCode);
        request.setParameter(152, LIMIT_ORDER);
        request.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());
        request.setParameter(54, getSessionId());
        sendRequest((short) 501, request);
    }

    /**
     * Returns the gateway's product code of a symbol: an HKEX number padded with zeros ("5" is
     * "00005"); any other symbol as it is.
     */
    private String productCode(String symbol) {
        return HKEX.equals(exchangeCode) ? Util.formatSymbol(symbol, "00000") : symbol;
    }

    /**
     * Answers that are not a PlaceOrder are ignored. Session expiry is tested before hasError
     * because, in ResponseBase, an expired session also counts as an error and would otherwise
     * reach only the error dialog.
     */
    protected ResponseListener orderListener = new ResponseListener() {

        @Override
        public void onResponse(Request request, Object response) {
            if (!(response instanceof PlaceOrder)) {
                return;
            }
            PlaceOrder order = (PlaceOrder) response;
            if (order.isSessionExpired()) {
                handleSessionExpired(order.getErrorCode(), order.getErrorMessage());
            } else if (order.hasError()) {
                showErrorDialog(order.getErrorCode(), order.getErrorMessage());
            } else {
                showMessage(getString(R.string.enterprise_trading_order_placed, order.getOrderNo()));
            }
        }

        @Override
        public void onError(Request request, Exception exception) {
            // Transport failures, as opposed to gateway errors, go to the base class's handler.
            handleRequestError(request, exception);
        }
    };
}
