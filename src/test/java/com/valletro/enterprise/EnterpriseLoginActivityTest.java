/*
 * Drives the enterprise login screen in Robolectric through a user's flows: plain login, a
 * rejected password, a remembered user id, email and SMS one-time passwords, second-password
 * positions, forced and voluntary password changes, and registration reminders. Each test builds
 * the activity after routing requests through a StandIn proxy. It fills the form with login, then
 * polls with await until a dialog or the next activity appears, since the outcome is not ready
 * when the click returns. Assertions read the request strings recorded in standIn.seen, the
 * application's session state and the Intent or service the activity started.
 */
package com.valletro.enterprise;

import static com.valletro.enterprise.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valletro.android.LoginPrefs;
import com.valletro.dzh.MWinner;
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

/** The login screen, as a user runs it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseLoginActivityTest {

    /**
     * Records each request it handles as a "METHOD host/path" string in seen, which the tests
     * match exactly; a fresh one per test, closed in tearDown.
     */
    private StandIn standIn;
    private ActivityController<EnterpriseLoginActivity> controller;
    private EnterpriseLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set up before the activity is built, so the requests the screen makes while starting
        // already pass through it.
        standIn = new StandIn().useAsProxy();
        // setup() runs create, start and resume, so the form is live and its start-up request has
        // been sent.
        controller = Robolectric.buildActivity(EnterpriseLoginActivity.class).setup();
        activity = controller.get();
        // Every test starts only after the screen's start-up version request has been seen.
        await(() -> standIn.seen.contains("GET mobile.broker.example/AyersWebServer/mobileVersion.htm"));
    }

    @After
    public void tearDown() throws Exception {
        // The activity is taken down to destroyed before the proxy is closed.
        controller.pause().stop().destroy();
        standIn.close();
    }

    /**
     * Fills both fields and clicks login without waiting; callers await the outcome themselves.
     */
    private void login(String user, String password) {
        ((EditText) activity.findViewById(R.id.edit_text_user_id)).setText(user);
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    private Intent startedActivity() {
        // Peeking leaves the Intent queued, so repeated calls inside await and the assertions
        // after it all see the same Intent.
        return shadowOf(activity).peekNextStartedActivity();
    }

    /** The dialog shown last, other than the progress dialog. */
    private static Dialog shown() {
        // Only the latest dialog is checked, so a progress dialog shown last makes this return
        // null even if another dialog is still open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    /** True, if a dialog showing the message is open. */
    private static boolean showing(String text) {
        // Unlike shown, this scans every dialog shown so far, so a message opened on top of
        // another dialog still counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && view != null && text.equals(view.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects a dialog with a message view; a dialog without one makes this throw.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void userLogsInAndLandsOnTheTradingMenu() throws Exception {
        // Entered in lower case; the account number check below expects "C1001", so the id is
        // stored upper-cased.
        login("c1001", "pass1234");
        await(() -> startedActivity() != null);
        assertEquals(EnterpriseTradeActivity.class.getName(), startedActivity().getComponent().getClassName());
        MWinner app = (MWinner) RuntimeEnvironment.getApplication();
        assertNotNull(app.getSessionId());
        assertEquals(3, app.getSessionState().getUserType());
        assertTrue(app.isRealTime());
        assertEquals("C1001", app.getLoginSettings().getAccountNo());
        // A successful login also starts TradingService, besides opening the trading menu.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(TradingService.class.getName(), service.getComponent().getClassName());
        assertTrue(standIn.seen.contains("GET logon.quotes.example/product/QWMobile/login/config.ashx"));
    }

    @Test
    public void wrongPasswordShowsTheGatewaysError() throws Exception {
        // The gateway's own message is shown as it came, and no session id is kept and no screen
        // is opened.
        login("C1001", "wrong");
        await(() -> shown() != null);
        assertEquals("Invalid user ID or password.", message(shown()));
        assertNull(((MWinner) RuntimeEnvironment.getApplication()).getSessionId());
        assertNull(startedActivity());
    }

    @Test
    public void rememberMeKeepsTheUserIdForTheNextStart() throws Exception {
        // The box is ticked before login, so the id is saved at the click.
        activity.findViewById(R.id.check_box_remember).performClick();
        login("c1002", "secret99");
        // Read before awaiting anything, so the id is saved at the click itself, upper-cased.
        assertEquals("C1002", LoginPrefs.load(activity).getUserName());
        await(() -> startedActivity() != null);
        // A second screen built from scratch fills its user id from the saved preferences.
        ActivityController<EnterpriseLoginActivity> next = Robolectric.buildActivity(EnterpriseLoginActivity.class).setup();
        try {
            assertEquals("C1002", ((EditText) next.get().findViewById(R.id.edit_text_user_id)).getText().toString());
        } finally {
            // In finally, so the second activity is destroyed even when the assertion fails.
            next.pause().stop().destroy();
        }
    }

    @Test
    public void emailOneTimePasswordIsSentWith524() throws Exception {
        login("C1003", "mail2468");
        await(() -> shown() != null);
        AlertDialog otp = (AlertDialog) shown();
        ((EditText) otp.findViewById(R.id.edit_text_one_time_password)).setText("246810");
        // In this dialog the negative button submits the code; the dialog closes at once, before
        // the reply.
        otp.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(otp.isShowing());
        await(() -> startedActivity() != null);
        assertTrue(standIn.seen.contains("POST mobile.broker.example/AyersWebServer/secLoginAuthen"));
        assertEquals(EnterpriseTradeActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void secondPasswordAsksTheGivenPositions() throws Exception {
        login("C1004", "pin13579");
        await(() -> shown() != null);
        AlertDialog dialog = (AlertDialog) shown();
        // Only the positions the server asks for are enabled; here 2 and 8 are open and 1 is not.
        EditText second = (EditText) dialog.findViewById(R.id.edit_text_second_pwd_2);
        EditText last = (EditText) dialog.findViewById(R.id.edit_text_second_pwd_8);
        assertTrue(second.isEnabled() && last.isEnabled());
        assertFalse(((EditText) dialog.findViewById(R.id.edit_text_second_pwd_1)).isEnabled());
        second.setText("3");
        last.setText("8");
        // The second-password dialog submits with its positive button, unlike the one-time
        // password dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> startedActivity() != null);
        assertEquals(EnterpriseTradeActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedPasswordChangeIsCheckedThenSentWith513() throws Exception {
        login("C1005", "change01");
        await(() -> shown() != null);
        Dialog change = shown();
        ((EditText) change.findViewById(R.id.edit_text_old_password)).setText("change01");
        ((EditText) change.findViewById(R.id.edit_text_password)).setText("new-pass");
        ((EditText) change.findViewById(R.id.edit_text_confirm_password)).setText("other");
        // A mismatched confirmation is caught on the device: idling the main looper is enough to
        // show the message, with no request.
        change.findViewById(R.id.button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(activity.getString(R.string.enterprise_password_not_match)));

        ((EditText) change.findViewById(R.id.edit_text_old_password)).setText("wrong01");
        ((EditText) change.findViewById(R.id.edit_text_confirm_password)).setText("new-pass");
        // The old password is checked by the server, so the reply has to be awaited.
        change.findViewById(R.id.button_confirm).performClick();
        await(() -> showing(activity.getString(R.string.enterprise_incorrect_old_password)));

        ((EditText) change.findViewById(R.id.edit_text_old_password)).setText("change01");
        // With the right old password and a matching confirmation, the change is sent and
        // confirmed.
        change.findViewById(R.id.button_confirm).performClick();
        await(() -> showing(activity.getString(R.string.enterprise_change_password_success)));
    }

    @Test
    public void smsOneTimePasswordThenPasswordExpiryReminder() throws Exception {
        login("C1007", "sms24680");
        await(() -> shown() != null);
        AlertDialog otp = (AlertDialog) shown();
        ((EditText) otp.findViewById(R.id.edit_text_one_time_password)).setText("135790");
        otp.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the SMS code is accepted, the expiry reminder shows before the trading menu; its
        // positive button goes on.
        await(() -> showing(activity.getString(R.string.ayers_password_will_expire_reminder_message)));
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> startedActivity() != null);
        assertEquals(EnterpriseTradeActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationReminderBeforeExpiryAndRefusalAfterIt() throws Exception {
        login("C1006", "regist01");
        await(() -> shown() != null);
        // The reminder text is filled with the expiry date the server returned for this account.
        assertTrue(showing(activity.getString(R.string.enterprise_software_registration_reminder_content, "2099/12/31")));
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> startedActivity() != null);

        // Consumes the first login's Intent, so startedActivity afterwards reflects only the
        // second login.
        shadowOf(activity).getNextStartedActivity();
        login("C1008", "expire01");
        await(() -> showing(activity.getString(R.string.enterprise_software_registration_error_content)));
        // An expired registration blocks the login: an error dialog shows and no screen is
        // started.
        assertNull(startedActivity());
    }

    @Test
    public void changePasswordDialogChecksTheNewPasswordThenChangesTheNamedUsers() throws Exception {
        activity.findViewById(R.id.button_change).performClick();
        Dialog change = shown();
        EditText password = change.findViewById(R.id.edit_text_password);
        EditText confirm = change.findViewById(R.id.edit_text_confirm_password);
        // Each case holds a new password, its confirmation and the expected message's resource
        // name; a non-ASCII letter fails as invalid input even when both fields match.
        String[][] cases = {{"", "", "enterprise_enter_new_password"}, {"abc123", "", "enterprise_enter_confirm_new_password"},
                {"abc\u00e9123", "abc\u00e9123", "enterprise_invalid_input"}, {"abc123", "abc124", "enterprise_password_not_match"}};
        for (String[] c : cases) {
            password.setText(c[0]);
            confirm.setText(c[1]);
            change.findViewById(R.id.button_confirm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The cases hold resource names, so each id is looked up by name.
            int id = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            // The resource name is the failure message, so a failing case names itself.
            assertTrue(c[2], showing(activity.getString(id)));
        }
        // None of the rejected cases reached the server.
        assertTrue(standIn.seen.stream().noneMatch(s -> s.endsWith("changePassword")));

        // no one logged in: the form's user id names the account
        ((EditText) change.findViewById(R.id.edit_text_user_id)).setText("C1001");
        ((EditText) change.findViewById(R.id.edit_text_old_password)).setText("pass1234");
        password.setText("newpass11");
        confirm.setText("newpass11");
        change.findViewById(R.id.button_confirm).performClick();
        await(() -> showing(activity.getString(R.string.enterprise_change_password_success)));
        // Logging in with the new password shows the change took effect on the gateway.
        login("C1001", "newpass11");
        await(() -> startedActivity() != null);
    }
}
