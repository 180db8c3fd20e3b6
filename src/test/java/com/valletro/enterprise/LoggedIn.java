/*
 * Helpers shared by the screens' tests: await turns the main looper and sleeps until a condition
 * holds, and login uses await to drive the login screen to a logged-in state. login needs a
 * StandIn already acting as proxy, because it first waits for the login screen's version request
 * to show up in that StandIn's seen list. It returns the intent the login started, and the caller
 * builds that screen itself.
 */
package com.valletro.enterprise;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.valletro.stub.StandIn;
import com.valletro.taishing.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** For the screens' tests: a user logged in through the login screen against the stand-ins. */
public final class LoggedIn {

    private LoggedIn() {
    }

    /**
     * Runs the main looper, its clock 100 ms a turn, until the condition holds (background tasks
     * and the stand-in answer meanwhile), then runs what is due.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // A wall-clock limit of 20 seconds, since background work runs in real time; the assertion
        // fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Moves the looper's clock 100 ms so delayed posts come due; the short real sleep lets
            // background threads and the StandIn answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs what the last turn left due, so callers see the state right after the condition
        // became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs the user in as the login screen does, waits until it opens the home screen and closes
     * the login screen.
     *
     * @return the intent of the screen the login opened
     */
    public static Intent login(StandIn standIn, String user, String password) throws Exception {
        ActivityController<EnterpriseLoginActivity> controller = Robolectric.buildActivity(EnterpriseLoginActivity.class).setup();
        EnterpriseLoginActivity login = controller.get();
        await(() -> standIn.seen.contains("GET mobile.broker.example/AyersWebServer/mobileVersion.htm"));
        // Each getNextStartedActivity call removes one intent, so this drains the earlier ones and
        // the wait below sees only what the login opens.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the screens started before this login (the started screens are kept app-wide)
        }
        ((EditText) login.findViewById(R.id.edit_text_user_id)).setText(user);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(login).getNextStartedActivity()) != null);
        // Takes the login screen through its end as the app would after opening home; the caller
        // gets the opened intent and builds that screen from it.
        controller.pause().stop().destroy();
        return opened[0];
    }
}
