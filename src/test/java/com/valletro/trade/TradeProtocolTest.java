/*
 * Tests TradingClient directly against StandIn, which is reached through the JVM's proxy settings.
 * Requests go two ways: send is asynchronous and its answer or error arrives in the queue filled
 * by listenerInto, while execute blocks and returns the response. Answers and errors share one
 * queue, so an unexpected error shows up as a ClassCastException where a test casts the result.
 * Each test logs in again, and tearDown disconnects the client before closing StandIn.
 */
package com.valletro.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valletro.android.ResponseListener;
import com.valletro.broker.OrderStatusResponse;
import com.valletro.stub.Gateway;
import com.valletro.stub.StandIn;
import com.valletro.trade.request.TradeRequests;
import com.valletro.trading.client.TradingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The trade protocol against the gateway stand-in, reached through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class TradeProtocolTest {

    private StandIn standIn;
    private TradingClient client;
    /**
     * Bounded at 10; add throws IllegalStateException when it is full, and the tests take each
     * answer before sending the next request.
     */
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(10);
    /**
     * Built by the static helper so that the cancellation test can make a second listener with its
     * own queue in the same way.
     */
    private final ResponseListener listener = listenerInto(answers);

    /** A listener that puts each answer, or error, into the queue. */
    private static ResponseListener listenerInto(BlockingQueue<Object> queue) {
        return new ResponseListener() {
            @Override
            public void onResponse(Request request, Object response) {
                queue.add(response);
            }

            @Override
            public void onError(Request request, Exception error) {
                // Errors go into the same queue as answers, so send returns the exception object
                // instead of throwing it.
                queue.add(error);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn().useAsProxy();
        client = new TradingClient();
    }

    @After
    public void tearDown() throws Exception {
        client.disconnect();
        standIn.close();
    }

    private Object send(short code, Request request) throws InterruptedException {
        client.send(code, request);
        // poll returns null after 30 seconds, which the next line turns into a failure naming the
        // request code.
        Object answer = answers.poll(30, TimeUnit.SECONDS);
        assertNotNull("no answer to " + code, answer);
        return answer;
    }

    private AccountInfo login(String password) throws Exception {
        Request request = client.createRequest(listener);
        request.setParameter(0, "C1001");
        request.setParameter(1, password);
        request.setParameter(2, "EN");
        return (AccountInfo) send((short) 500, request);
    }

    @Test
    public void loginThenOrderIsPlacedListedAndFound() throws Exception {
        // A wrong password gives an answer that has an error, not an exception, and the same
        // client can then log in.
        assertTrue(login("wrong").hasError());
        AccountInfo account = login("pass1234");
        assertFalse(account.hasError());
        assertEquals("C1001", account.getAccountId());
        assertEquals("QC1001", account.getMdpUserId());
        // The session id from login is passed as parameter 54 on the later requests.
        String session = account.getSessionId();

        Request order = client.createRequest(listener);
        order.setParameter(0, "C1001");
        order.setParameter(151, "00005");
        order.setParameter(150, "B");
        order.setParameter(101, "60.00");
        order.setParameter(102, "800");
        order.setParameter(54, session);
        String orderNo = ((PlaceOrder) send((short) 501, order)).getOrderNo();

        Request list = client.createRequest(listener);
        list.setParameter(0, "C1001");
        list.setParameter(54, session);
        OrderStatusResponse orders = (OrderStatusResponse) send((short) 504, list);
        assertEquals(1, orders.rowCount());
        orders.selectRow(0);
        assertEquals(orderNo, orders.getOrderNo());
        assertEquals("Q", orders.getStatus());
        assertEquals('B', orders.getSide());
        assertEquals(800, orders.getQuantity());
        assertEquals("HARBOUR BANK HOLDINGS", orders.getName());
        assertNotNull(orders.getOrderTime());
    }

    @Test
    public void filledOrderCarriesItsTradesAsNestedTable() throws Exception {
        String session = login("pass1234").getSessionId();
        Request order = client.createRequest(listener);
        order.setParameter(0, "C1001");
        order.setParameter(151, "00700");
        order.setParameter(150, "S");
        order.setParameter(101, "330");
        order.setParameter(102, "100");
        order.setParameter(54, session);
        String orderNo = ((PlaceOrder) send((short) 501, order)).getOrderNo();

        Request single = client.createRequest(listener);
        single.setParameter(0, "C1001");
        single.setParameter(100, orderNo);
        // Uses blocking execute, although the request also carries the listener, so the answer is
        // returned directly.
        Order details = (Order) client.execute((short) 505, single);
        assertEquals("FEX", details.getStatus());
        assertEquals('S', details.getBuySellIndicator());
        assertEquals(100, details.getExecutedQty());
        // A filled order has an empty reject reason rather than null.
        assertEquals("", details.getRejectReason());
        TradeExecutions trades = details.getTrades();
        assertEquals(1, trades.rowCount());
        trades.selectRow(0);
        // The trade price, 338.2, is taken from the trades table and not from the order's own
        // price.
        assertEquals(338.2f, trades.getPrice(), 0.001f);
        assertEquals(100, trades.getQuantity());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        details.print(new PrintStream(out, true));
        // The PrintStream flushes automatically, so the buffer already holds the printed fields.
        assertTrue(out.toString().contains("OrderID      : " + orderNo));
    }

    @Test
    public void rejectedOrderGivesItsReason() throws Exception {
        String session = login("pass1234").getSessionId();
        Request order = client.createRequest(listener);
        order.setParameter(0, "C1001");
        order.setParameter(151, "00005");
        order.setParameter(150, "B");
        order.setParameter(101, "60");
        order.setParameter(102, "150");
        order.setParameter(54, session);
        // Placing a quantity of 150 still returns an order number; the refusal only shows in the
        // details status.
        String orderNo = ((PlaceOrder) client.execute((short) 501, order)).getOrderNo();
        Request single = client.createRequest(listener);
        single.setParameter(0, "C1001");
        single.setParameter(100, orderNo);
        Order details = (Order) client.execute((short) 505, single);
        assertEquals("REJ", details.getStatus());
        assertEquals("The quantity is not a multiple of the lot size.", details.getRejectReason());
    }

    @Test
    public void encodedParametersAreWhatTheGatewayDecodes() throws Exception {
        // encode must hide the plain text, Gateway.decode must recover it, and an empty value must
        // survive the same round trip.
        String encoded = new TradeRequests().getDefinition((short) 500).encode("pass1234");
        assertFalse(encoded.contains("pass1234"));
        assertEquals("pass1234", Gateway.decode(encoded));
        assertEquals("", Gateway.decode(new TradeRequests().getDefinition((short) 500).encode("")));
    }

    @Test
    public void errorAnswersCarryCodeMessageAndSessionState() throws Exception {
        login("pass1234");
        Request stale = client.createRequest(listener);
        stale.setParameter(0, "C1001");
        // Any session id other than the one from login is refused in the same way.
        stale.setParameter(54, "NOT-THE-SESSION");
        Response cash = client.execute((short) 507, stale);
        assertTrue(cash.hasError());
        assertEquals("SESSION", cash.getErrorCode());
        assertTrue(cash.isSessionExpired());

        Request withdraw = client.createRequest(listener);
        withdraw.setParameter(0, "C1001");
        withdraw.setParameter(601, "USD");
        withdraw.setParameter(602, "25000");
        withdraw.setParameter(604, "004");
        withdraw.setParameter(605, "123-456");
        // The same request is reused: after changing only parameter 602 from 25000 to 2500 the
        // second try succeeds, and the refusal is not counted as session expiry.
        StatusCheck refused = (StatusCheck) client.execute((short) 601, withdraw);
        assertTrue(refused.hasError());
        assertFalse(refused.isSuccess());
        assertFalse(refused.isSessionExpired());
        withdraw.setParameter(602, "2500");
        assertTrue(((StatusCheck) client.execute((short) 601, withdraw)).isSuccess());
    }

    @Test
    public void unknownCodeIsRefusedBeforeSending() throws Exception {
        try {
            client.execute((short) 999, client.createRequest(listener));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Nothing reached StandIn, so the unknown code was refused before sending; ResponseFactory
        // also has no response type for 999.
        assertTrue(standIn.seen.isEmpty());
        assertNull(com.valletro.trade.response.ResponseFactory.getInstance().createResponse((short) 999));
    }

    @Test
    public void cancelledListenerGetsNoAnswer() throws Exception {
        BlockingQueue<Object> cancelledAnswers = new ArrayBlockingQueue<Object>(10);
        ResponseListener cancelled = listenerInto(cancelledAnswers);
        Request request = client.createRequest(cancelled);
        request.setParameter(0, "C1001");
        request.setParameter(1, "pass1234");
        // Cancelled before send, so the answer to this first request must not reach its queue.
        cancelled.cancel();
        client.send((short) 500, request);
        Request after = client.createRequest(listener);
        after.setParameter(0, "C1001");
        after.setParameter(1, "pass1234");
        assertFalse(((AccountInfo) send((short) 500, after)).hasError());
        // The later request is answered through the main listener, the cancelled queue stays empty
        // for 2 more seconds, and no second answer reaches the main queue.
        assertNull(cancelledAnswers.poll(2, TimeUnit.SECONDS));
        assertNull(answers.poll());
    }
}
