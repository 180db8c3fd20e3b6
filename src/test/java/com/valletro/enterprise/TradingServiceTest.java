/*
 * Drives TradingService only through broadcast commands and reads its replies from broadcasts,
 * with all network traffic going to StandIn. setUp makes StandIn the proxy and registers one
 * receiver that collects every reply into the shared answers list. send posts a command and runs
 * the main looper at once, so the service has handled it on return; answer waits for a reply and
 * takes it off the list. Most tests follow one order: login stores login settings, startService
 * creates the service, TOPTRADER_GETSESSION starts the session login, and the first heartbeat at
 * StandIn shows that the session is usable.
 */
package com.valletro.enterprise;

import static com.valletro.enterprise.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.valletro.android.SettingsStore;
import com.valletro.android.model.LoginSettings;
import com.valletro.android.model.OrderStatusRecord;
import com.valletro.dzh.MWinner;
import com.valletro.stub.StandIn;
import com.valletro.taishing.R;
import com.valletro.trade.AccountInfo;
import com.valletro.trade.CashInfo;
import com.valletro.trade.Order;
import com.valletro.trade.PositionResponse;
import com.valletro.trade.Request;
import com.valletro.trading.client.TradingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The trading service, driven by the broadcast commands its receiver takes, against the gateway
 * stand-in; its answers are read from the broadcasts as the screens' receivers read them.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingServiceTest {

    /**
     * Prefix shared by every command sent and every reply awaited, so tests name actions by their
     * short suffix only.
     */
    private static final String ACTION = "com.valletro.taishing.action.";
    /**
     * Request line as StandIn records it in seen, used by several tests as the sign that the
     * service reached its heartbeat.
     */
    private static final String HEARTBEAT = "POST mobile.broker.example/AyersWebServer/heartbeat";

    private StandIn standIn;
    private Context context;
    private ServiceController<TradingService> controller;
    private ActivityController<EnterpriseLoginActivity> login;
    /**
     * Copy-on-write because the receiver appends while answer iterates and removes inside await;
     * its iterator works on a snapshot and never throws ConcurrentModificationException.
     */
    private final List<Intent> answers = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        // Done before anything connects, so the login, the service and the screens all talk to
        // StandIn.
        standIn = new StandIn().useAsProxy();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these replies are collected; a reply outside this filter never reaches answers, so
        // waiting for it would run until await gives up.
        for (String action : new String[] {"TOPTRADER_LOGIN_SUCCESS", "TOPTRADER_ERROR", "TOPTRADER_ORDER_RESPONSE",
                "EBROKER_ORDER_STATUS_RESPONSE", "EBROKER_ORDER_DETAILS_RESPONSE", "EBROKER_POSITION_RESPONSE",
                "EBROKER_CASH_RESPONSE", "EBROKER_BCAN_RESPONSE", "EBROKER_CHANGE_PASSWORD_RESPONSE"}) {
            filter.addAction(ACTION + action);
        }
        // The receiver only queues intents; all matching and checking happens in answer.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // controller is null when a test never started the service or has already destroyed it and
        // cleared the field, which avoids a second destroy.
        if (controller != null) {
            controller.destroy();
        }
        if (login != null) {
            // Takes the screen through the same pause, stop, destroy order a real screen goes
            // through.
            login.pause().stop().destroy();
        }
        standIn.close();
    }

    /** Waits for the next broadcast of the action (its name after the prefix) and takes it. */
    private Intent answer(String action) throws Exception {
        // One-element array because the lambda can only capture effectively final locals; the
        // await condition stores its match here.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : answers) {
                if (intent.getAction().equals(ACTION + action)) {
                    // Removing the match means two waits for the same action take two separate
                    // broadcasts in arrival order; without it the second wait would return the
                    // first reply again.
                    answers.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Extras come as name/value pairs, e.g. send("EBROKER_CANCEL_ORDER", "100", no) puts extra
     * "100" = no; an odd count throws ArrayIndexOutOfBoundsException at extras[i + 1].
     */
    private void send(String action, String... extras) {
        Intent intent = new Intent(ACTION + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        context.sendBroadcast(intent);
        // Under Robolectric the broadcast is only queued on the main looper; idling delivers it
        // now, so assertions right after send, such as isConnected after logout, see the service's
        // reaction.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extra as a receiver in another process would get it: serialized and read back. */
    private static Object extra(Intent intent, String name) throws Exception {
        // A round trip through Java serialization: an extra holding anything that is not
        // serializable fails here with NotSerializableException instead of passing unnoticed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject((Serializable) intent.getSerializableExtra(name));
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /** Logs in as the login screen does: 500, then the login settings it keeps. */
    private void login(String user, String password) throws Exception {
        // A separate client with a null listener, used only through execute, which blocks and
        // returns the answer.
        TradingClient client = new TradingClient();
        Request request = client.createRequest(null);
        request.setParameter(0, user);
        request.setParameter(1, password);
        AccountInfo account = (AccountInfo) client.execute((short) 500, request);
        // Uses the gateway's error message as the assertion message, so a refused login shows its
        // reason.
        assertFalse(account.getErrorMessage(), account.hasError());
        LoginSettings settings = new LoginSettings();
        settings.setUserName(user);
        settings.setPassword(password);
        // The account number and trading token come from the 500 answer rather than from the test,
        // and the application must be an MWinner for the cast below.
        settings.setAccountNo(account.getAccountId());
        settings.setTradingToken(account.getSessionId());
        ((MWinner) context).setLoginSettings(settings);
    }

    private TradingService startService() {
        // Assigns the field each time, so tearDown destroys only the latest service; a test that
        // starts a second one destroys the first itself.
        controller = Robolectric.buildService(TradingService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Logs in, starts the service and, as the login screen does when the service says it is
     * connected, asks for its session login, which is done once its first heartbeat reaches the gateway.
     */
    private TradingService startLoggedIn(String user, String password) throws Exception {
        login(user, password);
        TradingService service = startService();
        send("TOPTRADER_GETSESSION");
        // Returns once the heartbeat has been seen; a failed session login makes this wait run
        // until await gives up.
        await(() -> standIn.seen.contains(HEARTBEAT));
        return service;
    }

    private Thread heartbeatThread(TradingService service) throws Exception {
        // Reads the private pollingThread field by reflection; renaming that field makes this
        // throw NoSuchFieldException.
        java.lang.reflect.Field field = TradingService.class.getDeclaredField("pollingThread");
        field.setAccessible(true);
        return (Thread) field.get(service);
    }

    @Test
    public void loginWithATradingTokenStartsTheServiceThatKeepsTheSessionUntilLogout() throws Exception {
        // setup runs the screen through create, start and resume; it is kept in login so tearDown
        // shuts it down.
        login = Robolectric.buildActivity(EnterpriseLoginActivity.class).setup();
        EnterpriseLoginActivity activity = login.get();
        ((EditText) activity.findViewById(R.id.edit_text_user_id)).setText("c1001");
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText("pass1234");
        activity.findViewById(R.id.button_login).performClick();
        // Waited for, because the click leads to the service start only after the login reaches
        // StandIn.
        await(() -> shadowOf(activity).peekNextStartedService() != null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(TradingService.class.getName(), started.getComponent().getClassName());

        // the service says it is connected; the login screen's receiver asks for the session login
        controller = Robolectric.buildService(TradingService.class, started).create().startCommand(0, 1);
        await(() -> standIn.seen.contains(HEARTBEAT));
        List<String> seen = standIn.seen;
        // Ordered with indexOf, where a missing entry gives -1 and fails the chain; loginAuthen
        // uses lastIndexOf because it can be recorded more than once and the last one must come
        // before the heartbeat.
        int check = seen.indexOf("POST mobile.broker.example/AyersWebServer/sessionCheck");
        int challenge = seen.indexOf("POST mobile.broker.example/AyersWebServer/getSessionStatus");
        int sessionLogin = seen.lastIndexOf("POST mobile.broker.example/AyersWebServer/loginAuthen");
        assertTrue(seen.toString(), 0 <= check && check < challenge && challenge < sessionLogin
                && sessionLogin < seen.indexOf(HEARTBEAT));
        TradingService service = controller.get();
        Thread heartbeat = heartbeatThread(service);
        assertTrue(heartbeat.isAlive());

        send("EBROKER_LOGOUT");
        // No wait is needed: send has already run the service's receiver.
        assertFalse(service.connection.isConnected());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroyed here and cleared so tearDown does not destroy it a second time.
        controller.destroy();
        controller = null;
        // Bounded join: the heartbeat thread may still be in its wait when the service is
        // destroyed, and the test fails after 5 seconds instead of hanging.
        heartbeat.join(5000);
        assertFalse(heartbeat.isAlive());
    }

    @Test
    public void failedSessionLoginBroadcastsTheGatewaysErrorAndLogoutWithoutSessionStops() throws Exception {
        login("C1002", "secret99");
        // the password is changed elsewhere meanwhile, so the session login's password is refused
        TradingClient client = new TradingClient();
        // Changes the password at the gateway with code 513 after login stored secret99, so the
        // settings the service reads still hold the old password.
        Request change = client.createRequest(null);
        change.setParameter(0, "C1002");
        change.setParameter(26, "secret99");
        change.setParameter(27, "elsewhere1");
        assertFalse(client.execute((short) 513, change).hasError());
        TradingService service = startService();
        send("TOPTRADER_GETSESSION");
        Intent error = answer("TOPTRADER_ERROR");
        assertEquals("LOGIN_FAILED", error.getStringExtra("error_code"));
        assertEquals("Invalid user ID or password.", error.getStringExtra("error_message"));
        assertFalse(service.connection.isConnected());
        // No heartbeat was ever sent, so polling did not start after the refused session login.
        assertFalse(standIn.seen.contains(HEARTBEAT));

        send("EBROKER_LOGOUT");
        // Logout stops the service even though no session was ever opened.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The orders of today, as the order status screen reads them from the broadcast. */
    private ArrayList<?> orderStatus() throws Exception {
        send("EBROKER_ORDER_STATUS_REQUEST");
        // Read through extra so the list is checked after serialization, as a receiver in another
        // process gets it.
        return (ArrayList<?>) extra(answer("EBROKER_ORDER_STATUS_RESPONSE"), "stock_list");
    }

    @Test
    public void orderIsPlacedListedUpdatedAndCancelledAndTheGatewaysRefusalBroadcast() throws Exception {
        startLoggedIn("C1002", "secret99");
        // Waits for the order reply before listing, so the new order is already at StandIn when
        // the status request arrives.
        send("EBROKER_PLACE_ORDER", "151", "00005", "101", "60.00", "102", "800", "150", "B", "152", "LO");
        answer("TOPTRADER_ORDER_RESPONSE");
        ArrayList<?> list = orderStatus();
        assertEquals(1, list.size());
        OrderStatusRecord order = (OrderStatusRecord) list.get(0);
        assertEquals("00005", order.getSymbol());
        assertEquals("HARBOUR BANK HOLDINGS", order.getName());
        assertTrue(order.isBuy());
        assertEquals("Q", order.getStatus());
        assertEquals(60f, order.getPrice(), 0.001);
        assertEquals(800, order.getQuantity());
        // The order number comes from the gateway and is reused below for update, details and both
        // cancels.
        String no = order.getOrderNo();

        send("EBROKER_UPDATE_ORDER", "100", no, "101", "60.50", "102", "400");
        answer("TOPTRADER_ORDER_RESPONSE");
        send("EBROKER_ORDER_DETAILS_REQUEST", "100", no);
        Order details = (Order) extra(answer("EBROKER_ORDER_DETAILS_RESPONSE"), "order_details");
        assertEquals(no, details.getOrderId());
        assertEquals("00005", details.getProductCode());
        assertEquals(60.5f, details.getPrice(), 0.001);
        assertEquals(400, details.getQuantity());
        assertEquals('B', details.getBuySellIndicator());

        send("EBROKER_CANCEL_ORDER", "100", no);
        answer("TOPTRADER_ORDER_RESPONSE");
        assertEquals("CAN", ((OrderStatusRecord) orderStatus().get(0)).getStatus());
        // Cancelling the same order again, after it reached CAN, must come back as an error
        // broadcast rather than an order reply.
        send("EBROKER_CANCEL_ORDER", "100", no);
        Intent error = answer("TOPTRADER_ERROR");
        assertEquals("ORDER_CLOSED", error.getStringExtra("error_code"));
        assertEquals("The order can no longer be cancelled.", error.getStringExtra("error_message"));
    }

    @Test
    public void positionsAndCashComeBackAsThePortfolioReadsThem() throws Exception {
        startLoggedIn("C1001", "pass1234");
        send("EBROKER_POSITION_REQUEST");
        PositionResponse positions = (PositionResponse) extra(answer("EBROKER_POSITION_RESPONSE"), "position");
        assertEquals(2, positions.rowCount());
        positions.selectRow(0);
        assertEquals("00005", positions.getSymbol());
        assertEquals(4000, positions.getQuantity());
        positions.selectRow(1);
        assertEquals("DRAGON NET TECH", positions.getName());

        send("EBROKER_PLACE_ORDER", "151", "00700", "101", "300.00", "102", "100", "150", "B", "152", "LO");
        answer("TOPTRADER_ORDER_RESPONSE");
        send("EBROKER_CASH_REQUEST");
        CashInfo cash = (CashInfo) extra(answer("EBROKER_CASH_RESPONSE"), "cash_info");
        // Worked numbers: 100 at 300.00 gives 30000 pending, so purchasing power is 500000 - 30000
        // = 470000 while available cash stays 500000.
        assertEquals(500000, cash.getAvailableCash(), 0.001);
        assertEquals(500000 - 30000, cash.getPurchasingPower(), 0.001);
        assertEquals(30000, cash.getPendingValue(), 0.001);
    }

    @Test
    public void bcanComesBackOrTheGatewaysErrorForAnAccountWithoutOne() throws Exception {
        startLoggedIn("C1001", "pass1234");
        send("EBROKER_BCAN_REQUEST");
        assertEquals("VTB123-0000001001", answer("EBROKER_BCAN_RESPONSE").getStringExtra("bcan"));
        // Destroys the first service before startLoggedIn replaces controller, since tearDown only
        // destroys the last one.
        controller.destroy();

        startLoggedIn("C1005", "change01");
        send("EBROKER_BCAN_REQUEST");
        assertEquals("BCAN_NOT_FOUND", answer("TOPTRADER_ERROR").getStringExtra("error_code"));
    }

    @Test
    public void changePasswordIsCheckedAndKeptByTheGateway() throws Exception {
        startLoggedIn("C1002", "secret99");
        send("EBROKER_CHANGE_PASSWORD_REQUEST", "message", "abc");
        // The refused change sends TOPTRADER_ERROR, not the change-password reply, and the
        // password stays secret99.
        assertEquals("INVALID_PASSWORD", answer("TOPTRADER_ERROR").getStringExtra("error_code"));

        send("EBROKER_CHANGE_PASSWORD_REQUEST", "message", "newpass77");
        answer("EBROKER_CHANGE_PASSWORD_RESPONSE");
        // This is the real check: login asserts no error, so it passes only if the gateway kept
        // newpass77.
        login("C1002", "newpass77");
    }

    @Test
    public void secondPasswordLoginFillsTheLoginSettingsAndSaysLoginSuccess() throws Exception {
        startLoggedIn("C1001", "pass1234");
        // Taken before the command; the later assertions on this same object hold only if the
        // service fills in this instance rather than replacing it.
        LoginSettings settings = ((MWinner) context).getLoginSettings();
        send("TOPTRADER_SECOND_PASSWORD");
        answer("TOPTRADER_LOGIN_SUCCESS");
        assertTrue(standIn.seen.contains("POST mobile.broker.example/AyersWebServer/secLoginAuthen"));
        assertEquals("C1001", settings.getUserName());
        assertEquals("55501234", settings.getPhoneNumber());
        assertEquals("C1001", ((MWinner) context).getAccountProfile().getAccountCode());
    }

    @Test
    public void languageChangeGivesTheGatewayFailuresInTheChosenLanguage() throws Exception {
        TradingService service = startService();
        // The language is stored before EBROKER_CHANGE_LANGUAGE, so the service reads the new
        // value when it handles the command.
        SettingsStore.loadAccountInfo(context).setLanguage(2);
        send("EBROKER_CHANGE_LANGUAGE");
        // With StandIn closed, a port is picked by binding port 0 on loopback and releasing it,
        // and the https proxy is pointed there, so the next connection is refused.
        standIn.close();
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", Integer.toString(port));
        try {
            // The failure message is compared with the text expected for the chosen language
            // rather than with a platform default.
            service.connection.execute((short) 506, service.connection.createRequest(null));
            fail("the gateway is gone");
        } catch (ConnectException e) {
            assertEquals("\u4ea4\u6613\u4f3a\u670d\u5668\u62d2\u7d55\u9023\u7dda\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002",
                    e.getMessage());
        }
    }

    @Test
    public void orderStatusScreenShowsTheServicesAnswersWhileShown() throws Exception {
        // Uses LoggedIn.login instead of the local helper, then the same start and session steps
        // as startLoggedIn.
        LoggedIn.login(standIn, "C1002", "secret99");
        startService();
        send("TOPTRADER_GETSESSION");
        await(() -> standIn.seen.contains(HEARTBEAT));
        send("EBROKER_PLACE_ORDER", "151", "00005", "101", "60.00", "102", "800", "150", "B", "152", "LO");
        answer("TOPTRADER_ORDER_RESPONSE");
        ActivityController<EnterpriseOrderStatusActivity> screen =
                Robolectric.buildActivity(EnterpriseOrderStatusActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.list_view_order_status);
        // Waited for, because the screen asks for the order status on its own and its list fills
        // only when that reply arrives.
        await(() -> list.getAdapter().getCount() == 1);

        send("EBROKER_PLACE_ORDER", "151", "00005", "101", "59.00", "102", "400", "150", "B", "152", "LO");
        answer("TOPTRADER_ORDER_RESPONSE");
        // The screen's receiver gets the same reply as the test's receiver during send's idle, so
        // the adapter is updated by the time answer returns.
        send("EBROKER_ORDER_STATUS_REQUEST");
        answer("EBROKER_ORDER_STATUS_RESPONSE");
        assertEquals(2, list.getAdapter().getCount());

        // After pause the screen no longer takes replies: three orders now exist but the list
        // stays at 2.
        screen.pause();
        send("EBROKER_PLACE_ORDER", "151", "00005", "101", "58.00", "102", "400", "150", "B", "152", "LO");
        answer("TOPTRADER_ORDER_RESPONSE");
        send("EBROKER_ORDER_STATUS_REQUEST");
        answer("EBROKER_ORDER_STATUS_RESPONSE");
        assertEquals(2, list.getAdapter().getCount());
        screen.stop().destroy();
    }
}
