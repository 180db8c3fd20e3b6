/*
 * Collects a fund withdrawal and sends it in a request with code 601. The user picks one of three
 * currencies from a single-choice dialog and enters an amount, remarks, a bank code and a bank
 * account. The screen then reports either success or a generic error message. After the session
 * check, onCreate binds the views before initCurrencies, which needs them to set the default
 * currency and the click listeners. A global-layout listener hides the inherited footer while the
 * soft keyboard appears to be open and shows it again afterwards.
 */
package com.valletro.enterprise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.android.ResponseListener;
import com.valletro.android.Util;
import com.valletro.dzh.MWinner;
import com.valletro.taishing.R;
import com.valletro.trade.StatusCheck;
import com.valletro.trade.Request;

import java.util.List;
import java.util.Vector;

@Deprecated
public class EnterpriseWithdrawActivity extends EnterpriseBaseActivity
        implements DialogInterface.OnClickListener, View.OnClickListener {

    private TextView currencyText;
    private EditText amountInput, remarksInput, bankCodeInput, bankAccountInput;
    private Button confirmButton;
    private RelativeLayout currencyLayout;
    /**
     * Filled from currencyResIds in the same order, so a dialog choice index also indexes
     * currencyResIds.
     */
    private List<String> currencyNames = new Vector<String>();
    private ArrayAdapter<String> currencyAdapter;
    /**
     * Index of the current currency. It starts at 0, the first entry, and is the preselected item
     * when the dialog opens.
     */
    private int selectedCurrency = 0;

    private static final int[] currencyResIds = {
            R.string.enterprise_trading_hkd,
            R.string.enterprise_trading_cny,
            R.string.enterprise_trading_usd
    };


    private void bindViews() {
        currencyText = (TextView) findViewById(R.id.text_view_withdraw_currency);
        amountInput = (EditText) findViewById(R.id.edit_text_withdraw_amount);
        remarksInput = (EditText) findViewById(R.id.edit_text_withdraw_remarks);
        bankCodeInput = (EditText) findViewById(R.id.edit_text_withdraw_bank_code);
        bankAccountInput = (EditText) findViewById(R.id.edit_text_withdraw_bank_account);
        currencyLayout = (RelativeLayout) findViewById(R.id.relative_layout_withdraw_currency);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    private void initCurrencies() {
        // Cleared first so a repeated call does not duplicate the currencies.
        currencyNames.clear();
        for (int i = 0; i < currencyResIds.length; i++) {
            currencyNames.add(getResources().getString(currencyResIds[i]));
        }
        currencyText.setText(currencyNames.get(0));
        currencyLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        currencyAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, currencyNames);

        // Registered here so the footer-hiding listener starts only after the views are bound.
        registerKeyboardListener();
    }


    private void submitWithdrawal() {
        // The currency sent is the displayed, localized text; any value equal to "CNY" ignoring
        // case is sent as upper-case "CNY".
        String withdrawCurrency = currencyText.getText().toString();
        if (withdrawCurrency.equalsIgnoreCase("CNY")) {
            withdrawCurrency = "CNY";
        }
        Request request = super.getRequestFactory().createRequest(withdrawListener);
        // Only the client id and the five form values are set. Amount and bank fields are sent as
        // typed, after onClick has checked that they are not empty.
        request.setParameter(0, super.getClientId());
        request.setParameter( 601, withdrawCurrency );
        request.setParameter( 602, amountInput.getText().toString() );
        request.setParameter( 603, remarksInput.getText().toString() );
        request.setParameter( 604, bankCodeInput.getText().toString() );
        request.setParameter( 605, bankAccountInput.getText().toString() );
        super.sendRequest( (short) 601, request );
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (((MWinner) getApplication()).getSessionId() == null) {
            Util.restartApplication(this, 101, false);
        } else {
            setContentView(R.layout.enterprise_fund_withdraw);
            super.setHeaderTitle(getString(R.string.enterprise_trading_withdraw));
            bindViews();
            initCurrencies();
        }
    }


    @Override
    public void onDataReceived(String type, List<?> list) {

    }

    /**
     * Any error shows a fixed, generic message with the server's error code instead of the
     * server's message. Success shows the success message on the UI thread.
     */
    protected ResponseListener withdrawListener = new ResponseListener() {

        @Override
        public void onResponse(Request requst, Object object) {
            if (object instanceof StatusCheck) {
                final StatusCheck fundAccount = (StatusCheck) object;
                if (fundAccount.hasError()) {
                    EnterpriseWithdrawActivity.super.showErrorDialog(fundAccount.getErrorCode(),
                            getString(R.string.enterprise_trading_fund_common_error_message));
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EnterpriseWithdrawActivity.this.showMessage(
                                    getResources().getString(R.string.enterprise_trading_withdraw_success_message));
                        }
                    });
                }
            }
        }

        @Override
        public void onError(Request requst, Exception exception) {
            EnterpriseWithdrawActivity.super.handleRequestError(requst, exception);
        }
    };


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // which is the chosen row in currencyAdapter, whose order matches currencyResIds.
        selectedCurrency = which;
        currencyText.setText(getString(currencyResIds[selectedCurrency]));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_layout_withdraw_currency:
                // Any open dialog is cancelled before a new one is built, so only one picker is
                // shown at a time.
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.enterprise_trading_currency))
                        .setSingleChoiceItems(currencyAdapter, selectedCurrency, this).create();
                alertDialog.setOnDismissListener(super.getDismissListener());
                alertDialog.show();
                break;
            case R.id.button_confirm:
                // Checks run in the order amount, bank code, bank account and stop at the first
                // empty field; remarks may be left empty. Only an exactly empty string counts as
                // empty.
                if (amountInput.getText().toString().equals("")) {
                    showMessage(getResources().getString(R.string.enterprise_trading_input_amount_empty));
                } else if (bankCodeInput.getText().toString().equals("")) {
                    showMessage(getResources().getString(R.string.enterprise_trading_input_bank_code_empty));
                } else if (bankAccountInput.getText().toString().equals("")) {
                    showMessage(getResources().getString(R.string.enterprise_trading_input_bank_account_empty));
                } else {
                    submitWithdrawal();
                }
                break;
            default:
                // Clicks on other views go to the superclass's click handling.
                super.onClick(v);
                break;
        }
    }


    /**
     * Treats the keyboard as open when the root view is more than 100 pixels taller than the
     * visible frame. For example, a root of 1920 with 1100 visible gives 820, so the footer is
     * hidden.
     */
    public void registerKeyboardListener() {
        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        int heightDiff =
                                contentView.getRootView().getHeight() - (r.height());
                        if (heightDiff > 100) { // if soft keyboard is active
                            // keyboardShown makes the footer change only on a transition between
                            // states, not on every layout pass.
                            if (!keyboardShown && footerLayout != null) {
                                footerLayout.setVisibility(View.GONE);
                            }
                            keyboardShown = true;
                        } else { // show again when soft keyboard is hidden
                            if (keyboardShown) {
                                if (footerLayout != null) {
                                    footerLayout.setVisibility(View.VISIBLE);
                                }
                                keyboardShown = false;
                            }
                        }
                    }
                });
    }


    /**
     * Shared with the layout listener; true while the keyboard is judged to be open.
     */
    boolean keyboardShown = false;
}
