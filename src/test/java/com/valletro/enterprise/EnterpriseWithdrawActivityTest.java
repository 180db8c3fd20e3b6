/*
 * Drives the withdrawal screen as a user would, after a login made through LoggedIn. setUp starts
 * a StandIn as proxy, logs in and builds the activity. Each test fills the form and presses
 * confirm through confirm(), which waits until a new dialog other than a progress dialog replaces
 * the latest one; message() then reads that dialog's text. One test picks a currency and expects
 * the success message and exactly one cashOut request. The other walks the field checks in their
 * order, shows that none of them reached the gateway, and then expects the gateway's refusal with
 * its reason code as the dialog title. tearDown closes the StandIn, so every test starts with its
 * own.
 */
package com.valletro.enterprise;

import static com.valletro.enterprise.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valletro.stub.StandIn;
import com.valletro.taishing.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The fund withdrawal, as a user runs it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseWithdrawActivityTest {

    /**
     * Made fresh for each test in setUp and closed in tearDown; its seen list records the requests
     * the screens sent, as the strings the tests count.
     */
    private StandIn standIn;
    private EnterpriseWithdrawActivity activity;

    @Before
    public void setUp() throws Exception {
        // The StandIn has to be acting before login, since LoggedIn.login waits for the login
        // screen's version request to appear in seen.
        standIn = new StandIn().useAsProxy();
        LoggedIn.login(standIn, "C1001", "pass1234");
        // Built only after the login, so the screen starts with the session the login left.
        activity = Robolectric.buildActivity(EnterpriseWithdrawActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Confirms the form and returns the dialog that answers it (a check's message, or the gateway's answer). */
    private Dialog confirm() throws Exception {
        // Kept so that the wait below can tell a fresh dialog from one an earlier confirm left as
        // the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.button_confirm).performClick();
        // The progress dialog shown while a request runs is not the answer, so the wait goes on
        // until a different dialog that is not a progress dialog is the latest; a failed field
        // check shows its alert at once.
        await(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the view that holds a plain AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withdrawalInTheChosenCurrencyIsSentAndConfirmed() throws Exception {
        activity.findViewById(R.id.relative_layout_withdraw_currency).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the picker is the currency the assertion below expects, USD.
        shadowOf(picker).clickOnItem(2);
        // Runs the picker's dismissal and the label update queued on the main looper before they
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals("USD", ((TextView) activity.findViewById(R.id.text_view_withdraw_currency)).getText().toString());
        type(R.id.edit_text_withdraw_amount, "1500");
        type(R.id.edit_text_withdraw_bank_code, "024");
        type(R.id.edit_text_withdraw_bank_account, "123-456789-001");
        assertEquals(activity.getString(R.string.enterprise_trading_withdraw_success_message), message(confirm()));
        // Counts the matching entries rather than testing for presence, so a second send would
        // also fail the test.
        assertEquals(1, standIn.seen.stream().filter("POST mobile.broker.example/AyersWebServer/cashOut"::equals).count());
    }

    @Test
    public void fieldsAreCheckedInOrderAndTheGatewayRefusesMoreThanTheCashAvailable() throws Exception {
        // With every field empty the amount check answers first; the steps below show the order
        // amount, bank code, bank account.
        assertEquals(activity.getString(R.string.enterprise_trading_input_amount_empty), message(confirm()));
        type(R.id.edit_text_withdraw_bank_account, "123-456789-001");
        // 600000 passes the screen's own checks; it is the amount the gateway refuses at the end
        // of the test.
        type(R.id.edit_text_withdraw_amount, "600000");
        assertEquals(activity.getString(R.string.enterprise_trading_input_bank_code_empty), message(confirm()));
        type(R.id.edit_text_withdraw_bank_account, "");
        type(R.id.edit_text_withdraw_bank_code, "024");
        assertEquals(activity.getString(R.string.enterprise_trading_input_bank_account_empty), message(confirm()));
        // None of the three failed checks sent a cashOut request.
        assertEquals(0, standIn.seen.stream().filter("POST mobile.broker.example/AyersWebServer/cashOut"::equals).count());

        type(R.id.edit_text_withdraw_bank_account, "123-456789-001");
        Dialog refused = confirm();
        assertEquals(activity.getString(R.string.enterprise_trading_fund_common_error_message), message(refused));
        // The refusal shows the gateway's reason code as the dialog title and the screen's common
        // error text as its message.
        assertEquals("INSUFFICIENT_CASH", shadowOf((AlertDialog) refused).getTitle().toString());
    }
}
