/*
 * The start command's host part, not a test: Robolectric stands in for the Android device. It
 * starts the stand-ins on loopback, points the app at them through the proxy settings, launches
 * the launcher activity (the login screen) and prints what the screen holds. With
 * -Dstart.user=... -Dstart.password=... it also logs in and prints the screen the login opens.
 * Run it as the README says: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.valletro.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valletro.enterprise.EnterpriseLoginActivity;
import com.valletro.taishing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StandIn standIn = new StandIn().useAsProxy()) {
            Activity login = Robolectric.buildActivity(EnterpriseLoginActivity.class).setup().get();
            // the login screen's version check (serial with the login's own task) before the login
            if (!runUntil(() -> standIn.seen.contains("GET mobile.broker.example/AyersWebServer/mobileVersion.htm"))) {
                System.out.println("timed out");
                return;
            }
            show(login);
            String user = System.getProperty("start.user");
            if (user == null) {
                System.out.println("Log in with -Dstart.user=C1001 -Dstart.password=pass1234 (accounts: stubs/standin-data.json)");
                return;
            }
            ((EditText) login.findViewById(R.id.edit_text_user_id)).setText(user);
            ((EditText) login.findViewById(R.id.edit_text_password)).setText(System.getProperty("start.password", ""));
            login.findViewById(R.id.button_login).performClick();
            if (!runUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog))) {
                System.out.println("timed out");
                return;
            }
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next == null) {
                System.out.println("The login answered: " + ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                        .findViewById(android.R.id.message)).getText());
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            show(Robolectric.buildActivity(type, next).setup().get());
        }
    }

    /** Runs the main looper until the condition holds or 20 s pass; returns whether it holds. */
    private static boolean runUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); ) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Prints the screen's title and each visible text, hint and button. */
    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
