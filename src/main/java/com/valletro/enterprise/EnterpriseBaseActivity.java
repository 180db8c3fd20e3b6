/*
 * The base of the trading screens. It sends requests through one TradingClient shared by all
 * screens, reads the request values from the application's login settings and shows errors in
 * dialogs. A screen names the actions it listens for with receiveWhileShown; onResume and onPause
 * then register and unregister its receiver, so answers reach it only while it is in front. An
 * ended session clears the application's session id and restarts the app once the user dismisses
 * the alert.
 */
package com.valletro.enterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.valletro.android.BackgroundTask;
import com.valletro.android.LoginPrefs;
import com.valletro.android.Util;
import com.valletro.android.model.LoginSettings;
import com.valletro.dzh.BaseActivity;
import com.valletro.dzh.MWinner;
import com.valletro.protocol.SessionResponse;
import com.valletro.taishing.R;
import com.valletro.trade.Request;
import com.valletro.trading.client.TradingClient;

/**
 * The base of the trading screens: requests to the trade gateway, the values they carry for the
 * logged-in account, and the handling of their errors.
 */
public class EnterpriseBaseActivity extends BaseActivity {

    /** The answer to the trading service's account status request. */
    public static SessionResponse accountStatus;

    /**
     * Created on first use by getRequestFactory and shared by every trading screen for the life of
     * the process.
     */
    private static TradingClient requestFactory;

    /** The header's buttons. */
    protected final HeaderBar actionBar = new HeaderBar();

    /** The server and login type chosen on the login screen. */
    protected LoginSettings brokerSettings;

    /** The answer to the login's startup request (506). */
    protected SessionResponse sessionResponse;

    /** True on the login screen. */
    protected boolean isLoginScreen;

    protected PasswordReminderTask reminderTask;

    private DialogInterface.OnDismissListener errorDismissListener;

    /** The screen's receiver of the trading service's answers, registered while it is shown. */
    private BroadcastReceiver serviceReceiver;
    private IntentFilter serviceActions;

    /** The header's buttons: each shown one is wired to the screen's onClick. */
    protected class HeaderBar {

        /**
         * An id not found in the current layout is skipped.
         */
        public void showButton(int id) {
            View button = findViewById(id);
            if (button != null) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(EnterpriseBaseActivity.this);
            }
        }
    }

    /**
     * Shows the gateway's password reminder; the user then changes the password or goes on with
     * the login.
     */
    protected class PasswordReminderTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The reminder text is the second parameter, so execute needs at least two; the first
            // is not read here.
            return params[1];
        }

        @Override
        protected void onPostExecute(String reminder) {
            // The choices answer by broadcast rather than by a call. "No thanks" sends
            // EBROKER_PASSWORD_REMIND_RESPONSE and the other choice sends
            // EBROKER_CHANGE_PASSWORD_DIALOG, for whichever receiver listens for them.
            alertDialog = Util.createChoiceDialog(EnterpriseBaseActivity.this,
                    getString(R.string.enterprise_change_password), reminder, 0,
                    getString(R.string.enterprise_no_thanks), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendBroadcast(new Intent("com.valletro.taishing.action.EBROKER_PASSWORD_REMIND_RESPONSE"));
                        }
                    }, getString(R.string.enterprise_change_password), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendBroadcast(new Intent("com.valletro.taishing.action.EBROKER_CHANGE_PASSWORD_DIALOG"));
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per screen creation. The request values below come from the application's
        // login settings, not from this copy.
        brokerSettings = LoginPrefs.load(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only screens that called receiveWhileShown register a receiver. Call it before onResume,
        // e.g. in onCreate, so that each unregister in onPause matches a registration.
        if (serviceReceiver != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts of other apps
                // from reaching the receiver.
                registerReceiver(serviceReceiver, serviceActions, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(serviceReceiver, serviceActions);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
        }
    }

    /**
     * Has the trading service's answers of the given actions reach the receiver while the screen is
     * shown.
     *
     * @param receiver the screen's receiver
     * @param actions the actions, without the app's "com.valletro.taishing.action." prefix
     */
    protected void receiveWhileShown(BroadcastReceiver receiver, String... actions) {
        serviceReceiver = receiver;
        serviceActions = new IntentFilter();
        for (String action : actions) {
            // For example, "EBROKER_PASSWORD_REMIND_RESPONSE" becomes
            // "com.valletro.taishing.action.EBROKER_PASSWORD_REMIND_RESPONSE". A later call
            // replaces both the receiver and the filter.
            serviceActions.addAction("com.valletro.taishing.action." + action);
        }
    }

    /**
     * Returns the connection to the trade gateway, which creates and sends the requests.
     *
     * @return the connection
     */
    protected static synchronized TradingClient getRequestFactory() {
        // Synchronized, so two threads calling at once still create only one client.
        if (requestFactory == null) {
            requestFactory = new TradingClient();
        }
        return requestFactory;
    }

    protected void sendRequest(short requestCode, Request request) {
        sendRequest(requestCode, request, true);
    }

    /**
     * Sends a request to the gateway; its listener gets the answer.
     *
     * @param requestCode the request code
     * @param request the request
     * @param showProgress true to show the progress dialog until a message or error replaces it
     */
    protected void sendRequest(short requestCode, Request request, boolean showProgress) {
        if (showProgress) {
            // Posted to the UI thread so callers may send from any thread. The request itself goes
            // out at once on the calling thread, without waiting for the dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A finishing or destroyed screen can no longer show a dialog, so the dialog
                    // is skipped there.
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.show();
                    }
                }
            });
        }
        getRequestFactory().send(requestCode, request);
    }

    /** Sends requests in order, each answered in turn. */
    protected void sendRequests(short[] requestCodes, Request[] requests) {
        // The arrays are parallel, so requests must be at least as long as requestCodes. No
        // progress dialog is shown.
        for (int i = 0; i < requestCodes.length; i++) {
            getRequestFactory().send(requestCodes[i], requests[i]);
        }
    }

    private LoginSettings loginSettings() {
        // Read on each call, so the values follow the application's current login settings.
        return ((MWinner) getApplication()).getLoginSettings();
    }

    /** Returns the client account code (request slot 0): the user id the login was made with. */
    protected String getClientId() {
        return loginSettings().getUserName();
    }

    /** Returns the login password (request slot 1). */
    protected String getPassword() {
        return loginSettings().getPassword();
    }

    /** Returns the gateway session (request slot 54): the trading token of the login. */
    protected String getSessionId() {
        return loginSettings().getTradingToken();
    }

    /** Returns the account number that the login answered (request slot 25). */
    protected String getAccountNumber() {
        return loginSettings().getAccountNo();
    }

    /**
     * Returns the account that orders are placed under (request slot 155): the login's order
     * account, else the client account code.
     */
    protected String getClientCode() {
        String orderAccount = loginSettings().getOrderAccount();
        // For example, an order account of null or "" gives getClientId(), and "A1" gives "A1".
        return orderAccount == null || orderAccount.isEmpty() ? getClientId() : orderAccount;
    }

    public void setErrorDismissListener(DialogInterface.OnDismissListener listener) {
        errorDismissListener = listener;
    }

    /** Returns the listener that forgets the alert dialog once it is dismissed. */
    protected DialogInterface.OnDismissListener getDismissListener() {
        // A new listener on each call; it sets this screen's alertDialog to null.
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alertDialog = null;
            }
        };
    }

    /**
     * Shows an error, from any thread.
     *
     * @param title the error code or a title
     * @param message the message
     */
    public void showErrorDialog(String title, String message) {
        // Uses the listener set through setErrorDismissListener, or none if it was never set.
        showDialog(title, message, errorDismissListener);
    }

    public void showErrorDialog(String message) {
        showErrorDialog(null, message);
    }

    /** Shows that the gateway could not be reached. */
    protected void handleRequestError(Request request, Exception error) {
        // The request and the exception are not shown; every failure gives the same network
        // message.
        showErrorDialog(getString(R.string.network_error_title), getString(R.string.network_error));
    }

    /** Shows why the gateway ended the session, then goes back to the login screen. */
    protected void handleSessionExpired(String code, String message) {
        ((MWinner) getApplication()).setSessionId(null);
        // The application's session id is already null when the alert shows, and the app restarts
        // only after the user dismisses the alert.
        showAlertThen(message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Util.restartApplication(EnterpriseBaseActivity.this, -1, false);
            }
        });
    }

    protected void handleSessionExpired(String message) {
        // The code passed on is null.
        handleSessionExpired(null, message);
    }
}
