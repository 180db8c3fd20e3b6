/*
 * Every screen extends this activity. It loads the settings in onCreate, keeps one message dialog
 * and one progress dialog, and runs quote-service requests through RequestTask. The task builds
 * one address per parameter set with urlOf, fetches and parses each answer, and joins the rows.
 * Back on the UI thread it hides the progress dialog and calls onDataReceived, which subclasses
 * override; here that method handles only the login. The dialog methods post to the UI thread and
 * do nothing once the activity is finishing or destroyed, and onDestroy closes both dialogs and
 * cancels the task.
 */
package com.valletro.dzh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.valletro.android.BackgroundTask;
import com.valletro.android.SettingsStore;
import com.valletro.android.Util;
import com.valletro.android.model.AppSettings;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.SessionState;
import com.valletro.enterprise.EnterprisePortfolioActivity;
import com.valletro.enterprise.EnterpriseTradeActivity;
import com.valletro.taishing.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base of every screen: the settings, the header and menu bar, the messages and the progress
 * dialog, and the requests to the quote service ({@link RequestTask}), whose answers are parsed by
 * {@link #parseRecords(String, String)} and handed to {@link #onDataReceived(String, List)}.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    /** Separators of the quote service's answers: file, group (row), record, unit (field). */
    protected static final char fileSeparator = 0x1C;
    protected static final char groupSeparator = 0x1D;
    protected static final char recordSeparator = 0x1E;
    protected static final char unitSeparator = 0x1F;

    /** The id of the news headline request: rows of time and headline. */
    protected static final String NEWS_ID = "news";
    /** The number of fields of a quote row (see {@link #parseRecords(String, String)}). */
    private static final int QUOTE_FIELD_COUNT = 63;
    /** The screens of the menu bar's entries, in the bar's order. */
    private static final Class<?>[] MENU_SCREENS = {EnterpriseTradeActivity.class, EnterprisePortfolioActivity.class,
            TeletextActivity.class, QuoteActivity.class};

    protected AppSettings settings;
    protected ProgressDialog progressDialog;
    protected Dialog alertDialog;
    protected RequestTask requestTask;
    /** The app's mode: 1 (this broker's app, whose quotes carry a disclaimer) shows the disclaimer link. */
    protected int appMode = 1;
    protected View headerLayout;
    protected View footerLayout;
    private DialogInterface.OnDismissListener messageDismissListener;
    /** The page the screen shows, for the page views; null when it names none. */
    private String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings is assigned only here, so a subclass can use it only after calling
        // super.onCreate.
        settings = SettingsStore.loadAccountInfo(this);
        progressDialog = new ProgressDialog(this);
        // Because it can't be cancelled, the back key doesn't close it. Only hideLoading closes
        // it, and showDialog and onDestroy both go through hideLoading.
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing when the activity's window goes away are reported as leaked
        // windows, so both are closed before super.onDestroy.
        hideLoading();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (requestTask != null) {
            requestTask.cancel(true);
        }
        super.onDestroy();
    }

    /** Finds the header and wires its buttons (refresh, news, info) to {@link #onClick(View)}. */
    protected void initHeader() {
        headerLayout = findViewById(R.id.layout_header);
        // Any of the three buttons may be absent from a screen's layout; only those found are
        // wired.
        for (int id : new int[] {R.id.button_refresh, R.id.button_news, R.id.button_info}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    protected void initMenuBar() {
        // -1 selects no entry, so the enabled flag has no effect here.
        initMenuBar(-1, false);
    }

    /**
     * Finds the menu bar, wires its entries to {@link #onClick(View)} and marks its selected entry.
     *
     * @param selected the index of the selected entry, or -1
     * @param enabled false to disable the selected entry, so that it doesn't open itself again
     */
    protected void initMenuBar(int selected, boolean enabled) {
        footerLayout = findViewById(R.id.layout_footer);
        // The instanceof test in the loop condition means a footer that is missing or isn't a
        // ViewGroup wires nothing.
        for (int i = 0; footerLayout instanceof ViewGroup && i < ((ViewGroup) footerLayout).getChildCount(); i++) {
            ((ViewGroup) footerLayout).getChildAt(i).setOnClickListener(this);
        }
        // Every entry is wired first. Disabling the selected one afterwards only stops it from
        // delivering clicks, e.g. index 2 marks and disables the third entry.
        if (footerLayout instanceof ViewGroup && selected >= 0 && selected < ((ViewGroup) footerLayout).getChildCount()) {
            View entry = ((ViewGroup) footerLayout).getChildAt(selected);
            entry.setSelected(true);
            entry.setEnabled(enabled);
        }
    }

    protected void setHeaderTitle(String title) {
        setTitle(title);
    }

    public void setMessageDismissListener(DialogInterface.OnDismissListener listener) {
        messageDismissListener = listener;
    }

    /** Shows a message, from any thread. */
    public void showMessage(String message) {
        // With no title, this uses the same dismiss listener as every other plain message.
        showMessage(null, message);
    }

    public void showMessage(final String title, final String message) {
        // Every plain message gets the listener set by setMessageDismissListener, so one listener
        // applies to all later messages until it is replaced.
        showDialog(title, message, messageDismissListener);
    }

    /** Shows a message, then runs the listener once it is dismissed. */
    public void showAlertThen(String message, DialogInterface.OnDismissListener listener) {
        showDialog(null, message, listener);
    }

    protected void showDialog(final String title, final String message, final DialogInterface.OnDismissListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check runs when the posted Runnable executes, because the activity may
                // finish between posting and running.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Only one message shows at a time. Dismissing the earlier one also fires that
                // dialog's own dismiss listener before the new dialog appears.
                hideLoading();
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // The OK button has no click handler; it just dismisses the dialog, so callers
                // react through the dismiss listener.
                alertDialog = new AlertDialog.Builder(BaseActivity.this).setTitle(title).setMessage(message)
                        .setPositiveButton(R.string.ok, null).create();
                alertDialog.setOnDismissListener(listener);
                alertDialog.show();
            }
        });
    }

    /** Shows the progress dialog with a message, from any thread. */
    public void showLoading(final int messageId) {
        // The one progress dialog is reused: each call replaces its message and shows it again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.setMessage(getString(messageId));
                    progressDialog.show();
                }
            }
        });
    }

    public void hideLoading() {
        // This doesn't post to the UI thread, so it must be called there, as it is from onDestroy,
        // showDialog and onPostExecute. The null test covers calls made before onCreate.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Goes back to the login screen once the quote service has ended the session. */
    protected void handleSessionExpired() {
        ((MWinner) getApplication()).setSessionId(null);
        // The session id is cleared before the restart, so the restart doesn't begin with the
        // expired session.
        Util.restartApplication(this, -1, false);
    }

    /**
     * Names the page the screen shows, which is recorded again as a page view each time the
     * screen comes back to the front.
     *
     * @param pageName the page's name for {@link Util#trackPage(android.app.Activity, String)}
     */
    protected void setPageName(String pageName) {
        this.pageName = pageName;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when the screen comes back after being stopped, not on its first
        // start.
        if (pageName != null) {
            Util.trackPage(this, pageName);
        }
    }

    /** Opens the screen of a menu bar entry (see {@link #MENU_SCREENS}). */
    @Override
    public void onClick(View view) {
        // Only direct children of the footer open screens. A child's index picks the entry in
        // MENU_SCREENS, so the footer's children must match that array in order and count.
        if (footerLayout instanceof ViewGroup && view.getParent() == footerLayout) {
            Util.openActivity(this, MENU_SCREENS[((ViewGroup) footerLayout).indexOfChild(view)], true);
        }
    }

    /**
     * Splits an answer of the quote service into its rows and each row into its fields. The
     * answers of the quote requests (the single quote "0" and "58", the lists "2" and "23", and
     * "60") become {@link QuoteRecord}s, one per row, read from the row's fields in this order (a
     * field left off reads as empty; a flag is "Y" or "N"):
     * 0 code, also the symbol ("-1" an unknown code, "-202" an expired session), 1 name,
     * 2 type (S stock, W warrant, C callable bull/bear contract), 3 last update, 4 last price, 5 sign ("+", "-" or
     * empty), 6 change text, 7 change percent text, 8 change value (a number), 9 low, 10 high,
     * 11 bid, 12 ask, 13 open, 14 previous close, 15 volume, 16 turnover, 17 EPS, 18 P/E,
     * 19 yield, 20 dividend payout, 21 market cap, 22 lot size, 23 52-week low, 24 52-week high,
     * 25 underlying, 26 premium, 27 effective gearing, 28 gearing, 29 implied volatility,
     * 30 delta, 31 strike, 32 call price, 33 spot vs call, 34 remaining days, 35 moneyness,
     * 36 suspended flag, 37 quote method (ending in "R" when real time on request), 38 quote meter
     * (a whole number), 39 CAS flag (Y, N, or X for neither), 40 VCM flag (Y, N or X),
     * 41 trading status ("C" closed), 42 CAS active flag, 43 IEP, 44 IEV, 45 CAS reference price,
     * 46 CAS lower limit, 47 CAS upper limit, 48 imbalance, 49 imbalance side (N, B or S), then the
     * two VCM entries of six fields each, at 50 and at 56: triggered flag, reference price, lower
     * limit, upper limit, start time, end time (times as "yyyy-MM-dd HH:mm:ss"), and 62 the
     * subscription count.
     *
     * @param id the request id
     * @param content the answer
     * @return the rows: QuoteRecords for the quote requests, else each a String[] of fields
     */
    public List<?> parseRecords(String id, String content) {
        List<String[]> rows = new ArrayList<String[]>();
        // Only the text before the first file separator is used. The -1 limit keeps index 0
        // present even for an answer made only of file separators, which without it would split
        // into an empty array.
        String file = content.split(String.valueOf(fileSeparator), -1)[0];
        // With no limit, trailing empty rows are dropped, and the isEmpty test skips empty rows
        // elsewhere.
        for (String row : file.split(String.valueOf(groupSeparator))) {
            if (!row.isEmpty()) {
                // Only the first record of each row is kept. The -1 limit keeps trailing empty
                // fields, so "A", unit separator, "B", unit separator gives three fields, the last
                // one empty.
                rows.add(row.split(String.valueOf(recordSeparator), -1)[0].split(String.valueOf(unitSeparator), -1));
            }
        }
        // Any other id, such as the login "13" or news, returns the raw String[] rows, which
        // onDataReceived casts for the login.
        if (!Arrays.asList("0", "58", "2", "23", "60").contains(id)) {
            return rows;
        }
        List<QuoteRecord> quotes = new ArrayList<QuoteRecord>();
        for (String[] row : rows) {
            // Each row is padded to 63 fields with empty strings and cut at 63, so every index
            // read below exists; e.g. a 10-field row leaves fields 10 to 62 empty.
            String[] f = new String[QUOTE_FIELD_COUNT];
            Arrays.fill(f, "");
            System.arraycopy(row, 0, f, 0, Math.min(row.length, f.length));
            QuoteRecord quote = new QuoteRecord();
            quote.setCode(f[0]);
            quote.setSymbol(f[0]);
            quote.setName(f[1]);
            quote.setType(f[2]);
            quote.setLastUpdate(f[3]);
            quote.setLastPrice(f[4]);
            quote.setSign(f[5]);
            quote.setChangeText(f[6]);
            quote.setChangePercentText(f[7]);
            // Accepts forms such as "1.5", "-3" or "+2."; ".5", empty or other text becomes 0
            // instead of throwing.
            quote.setChangeValue(f[8].matches("[-+]?\\d+(\\.\\d*)?") ? Float.parseFloat(f[8]) : 0);
            quote.setLow(f[9]);
            quote.setHigh(f[10]);
            quote.setBidPrice(f[11]);
            quote.setAskPrice(f[12]);
            quote.setOpen(f[13]);
            quote.setPreviousClose(f[14]);
            quote.setVolume(f[15]);
            quote.setTurnover(f[16]);
            quote.setEps(f[17]);
            quote.setPeRatio(f[18]);
            quote.setGrossYield(f[19]);
            quote.setDividendPayout(f[20]);
            quote.setMarketCap(f[21]);
            quote.setLotSize(f[22]);
            quote.setYearLow(f[23]);
            quote.setYearHigh(f[24]);
            quote.setUnderlying(f[25]);
            quote.setPremium(f[26]);
            quote.setEffectiveGearing(f[27]);
            quote.setGearing(f[28]);
            quote.setImpliedVolatility(f[29]);
            quote.setDelta(f[30]);
            quote.setStrike(f[31]);
            quote.setCallPrice(f[32]);
            quote.setSpotVsCall(f[33]);
            quote.setRemainingDays(f[34]);
            quote.setMoneyness(f[35]);
            quote.setSuspended("Y".equals(f[36]));
            quote.setQuoteMethod(f[37]);
            // Allowing at most nine digits keeps the value within int range, e.g. "123" gives 123,
            // while "-1" or a ten-digit value gives 0.
            quote.setQuoteMeter(f[38].matches("\\d{1,9}") ? Integer.parseInt(f[38]) : 0);
            quote.setCasFlag(f[39]);
            quote.setVcmFlag(f[40]);
            quote.setTradingStatus(f[41]);
            quote.setCasActive("Y".equals(f[42]));
            quote.setIep(f[43]);
            quote.setIev(f[44]);
            quote.setCasRefPrice(f[45]);
            quote.setCasLowerLimit(f[46]);
            quote.setCasUpperLimit(f[47]);
            quote.setCasImbalance(f[48]);
            quote.setCasImbalanceSide(f[49]);
            // The two VCM entries sit at 50 to 55 and at 56 to 61; index 0 of each array is the
            // first entry and index 1 the second.
            quote.setVcmTriggered(new boolean[] {"Y".equals(f[50]), "Y".equals(f[56])});
            quote.setVcmRefPrices(new String[] {f[51], f[57]});
            quote.setVcmLowerLimits(new String[] {f[52], f[58]});
            quote.setVcmUpperLimits(new String[] {f[53], f[59]});
            quote.setVcmStartTimes(new String[] {f[54], f[60]});
            quote.setVcmEndTimes(new String[] {f[55], f[61]});
            // Same rule as the quote meter: one to nine digits parse, anything else gives 0.
            quote.setSubscriptionCount(f[62].matches("\\d{1,9}") ? Integer.parseInt(f[62]) : 0);
            quotes.add(quote);
        }
        return quotes;
    }

    /**
     * Takes the answer of a quote-service request. The login ("13") keeps the session and opens
     * the home screen, or shows why it failed.
     *
     * @param id the request id
     * @param records the parsed rows, or null if the request failed
     */
    public void onDataReceived(String id, List<?> records) {
        // Only the login is handled here; subclasses handle their own ids and call this for the
        // login.
        if (!"13".equals(id)) {
            return;
        }
        hideLoading();
        // A failed request gives null and an empty answer gives no rows, and both lead to the
        // error message. The cast holds because "13" is not a quote id, so its rows stay String[].
        String[] fields = records != null && !records.isEmpty() ? (String[]) records.get(0) : null;
        // Success needs field 0 to be "0" and at least seven fields, because fields 1 to 6 are
        // read below. On failure, field 1 is shown as the reason when it exists.
        if (fields == null || !"0".equals(fields[0]) || fields.length < 7) {
            showMessage(getString(R.string.network_error_title),
                    fields != null && fields.length > 1 ? fields[1] : getString(R.string.network_error));
            return;
        }
        MWinner application = (MWinner) getApplication();
        SessionState session = application.getSessionState();
        // Fields 2, 5 and 6 must hold integers, or Integer.parseInt throws here.
        session.setUserType(Integer.parseInt(fields[2]));
        session.setAccountType(fields[3]);
        session.setPrimaryFlag(Integer.parseInt(fields[5]));
        session.setSecondaryFlag(Integer.parseInt(fields[6]));
        application.setRealTime("Y".equals(fields[4]));
        application.setSessionId(fields[1]);
        // finish closes this screen after the next one opens, so back doesn't return to it.
        Util.openActivity(this, EnterpriseTradeActivity.class, true);
        finish();
    }

    /** The address of a quote-service request id, from the configuration the login loaded. */
    private static String urlOf(MWinner application, String id) {
        // Ids without an address of their own, such as "0", "58" and "60", fall through to the
        // single quote address.
        if ("13".equals(id)) {
            return application.getLoginUrl();
        }
        if ("2".equals(id)) {
            return application.getDelayQuoteListUrl();
        }
        if (NEWS_ID.equals(id)) {
            return application.getNewsHeadlineUrl();
        }
        return "23".equals(id) ? application.getQuoteListUrl() : application.getQuoteUrl();
    }

    /**
     * A request to the quote service: params[0] is the request id, each further one the
     * parameters of one request of that id; the answers' rows are parsed and handed, together, to
     * {@link BaseActivity#onDataReceived(String, List)} on the UI thread.
     */
    public class RequestTask extends BackgroundTask<String, Void, List<?>> {

        private String id;

        @Override
        protected List<?> doInBackground(String... params) {
            // Kept in a field because onPostExecute needs the id to pass on with the rows.
            id = params[0];
            MWinner application = (MWinner) getApplication();
            List<Object> records = new ArrayList<Object>();
            try {
                // Each further param is one request. With only the id given, the loop runs zero
                // times and an empty list, not null, is delivered.
                for (int i = 1; i < params.length; i++) {
                    // An empty parameter string sends only the id; otherwise it is appended after
                    // "&", e.g. id "0" with parameter text "p" requests the address followed by
                    // "?id=0&p".
                    String answer = Util.httpGet(application, urlOf(application, id) + "?id=" + id
                            + (params[i].isEmpty() ? "" : "&" + params[i]));
                    records.addAll(parseRecords(id, answer));
                }
                return records;
            }
            catch (Exception e) {
                // A failure of any one request discards the rows already gathered and delivers
                // null, which onDataReceived treats as a failed request.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<?> records) {
            // If the activity is gone by the time the answer arrives, the result is dropped and no
            // dialog is touched.
            if (!isFinishing() && !isDestroyed()) {
                hideLoading();
                onDataReceived(id, records);
            }
        }
    }
}
