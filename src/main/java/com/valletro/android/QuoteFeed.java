/*
 * Keeps a live picture of the subscribed symbols from a line-based socket feed and hands it to a
 * listener. connect starts a reader thread that opens the socket, sends HELLO, starts a writer
 * thread, then runs each incoming line through apply into per-symbol objects held in six maps and
 * calls deliverQuotes after each batch. Calls from the UI side (subscribe, unsubscribe,
 * requestSnapshot, close) never write to the socket: they only update the synchronized
 * subscription sets and queue command text, which the writer thread sends in order. The closed
 * flag and the STOP marker shut both threads down, and only the reader touches the symbol maps.
 */
package com.valletro.android;

import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.BrokerInfo;
import com.valletro.android.model.BrokerQueue;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.dzh.MWinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The streaming quote feed of the teletext screen: one socket to the feed's address
 * ({@link MWinner#getFeedAddress()}, "host:port", which the login's server configuration gives as
 * "IP"), over which the app subscribes symbols and the server pushes their updates.
 *
 * <p>The protocol is line based: one message per line, UTF-8, ended by '\n'. Symbols are six
 * digits ("000005").
 *
 * <p>From the app (words separated by one space):
 * <ul>
 * <li>{@code HELLO <session id> <language code>}: the first line; the session is the quote
 * service's ({@link MWinner#getSessionId()}), the language "en", "tc" or "sc" (names come in it).</li>
 * <li>{@code SUB Q <symbol>} / {@code UNSUB Q <symbol>}: quote updates; a subscription is answered
 * by a full quote image, then the updates follow.</li>
 * <li>{@code SUB D <symbol>} / {@code UNSUB D <symbol>}: order book depth (answered by both
 * sides at once).</li>
 * <li>{@code SUB B <symbol>} / {@code UNSUB B <symbol>}: broker queues (answered by both
 * sides at once).</li>
 * <li>{@code SNAP <symbol>}: a full quote image again, followed by the depth and broker queues
 * if those are subscribed.</li>
 * </ul>
 *
 * <p>From the server (fields separated by '|'):
 * <ul>
 * <li>{@code READY}: the HELLO is accepted; the feed is connected.</li>
 * <li>{@code ERR|<message>}: the HELLO is refused; the server closes the connection.</li>
 * <li>{@code Q|<symbol>|F|key=value|...}: a full quote image, which replaces everything known of
 * the symbol; an image without a name means the symbol is unknown. {@code Q|<symbol>|U|key=value|...}:
 * the keys that changed. Keys: name, type, last, prev, open, high, low, bid, ask, vol, turnover,
 * lot, time, susp (Y/N), underlying; for the closing auction (CAS) cas (Y/N: applies), ts (the
 * trading status, "C" closed), cas_on (Y/N: the session runs), iep, iev, cas_ref, cas_low, cas_high,
 * imb, imb_side (N/B/S); for the volatility control (VCM) vcm (Y/N: applies), vcm1 and vcm2, each
 * "ref,low,high,start,end" of a triggered cooling period (times "yyyy-MM-dd HH:mm:ss") or blank.
 * The change, its percentage and sign are computed from last and prev.</li>
 * <li>{@code T|<symbol>|<price>|<volume>|<time>}: a trade; it becomes the last price and adds to
 * the volume and turnover.</li>
 * <li>{@code D|<symbol>|A|<price>,<volume>,<orders>|...}: the whole ask side, best first;
 * {@code D|<symbol>|B|...} the bid side.</li>
 * <li>{@code A|<symbol>|key=value|...}: the auction; keys price, vol, session ("POS", "CAS", or
 * blank when none runs).</li>
 * <li>{@code B|<symbol>|A|<entry>|...}: the whole ask broker queue, in queue order; an entry is a
 * broker number or a spread marker "+n" ({@link BrokerQueue}); {@code B|<symbol>|B|...} the bid
 * queue.</li>
 * <li>{@code I|<broker number>=<name>|...}: broker names.</li>
 * </ul>
 *
 * <p>The listener is called on the feed's thread: {@link QuoteFeedListener#onConnected()} after
 * READY, {@link QuoteFeedListener#onQuoteReceived} once per batch of lines read together, with
 * every symbol the feed holds (the values are the live objects, the same object for a symbol until
 * its next full image), and {@link QuoteFeedListener#onDisconnected()} when the connection fails
 * or ends, but not after {@link #close()}.
 */
public class QuoteFeed {

    /** Told what the feed receives; called on the feed's thread. */
    public interface QuoteFeedListener {

        /**
         * Called on the reader thread when READY arrives, so anything touching views has to be
         * moved to the UI thread.
         */
        void onConnected();

        /**
         * Called at most once, when the connection fails or ends without close() having run first;
         * an ERR from the server also ends up here.
         */
        void onDisconnected();

        /**
         * Gives the feed's state after a batch of updates, each map keyed by six-digit symbol.
         * Every symbol with a quote has an entry in each map.
         *
         * @param quoteRecords the quotes
         * @param asks the ask sides of the order books
         * @param bids the bid sides of the order books
         * @param auctions the auctions
         * @param brokerAsks the ask broker queues
         * @param brokerBids the bid broker queues
         */
        void onQuoteReceived(HashMap<String, QuoteRecord> quoteRecords,
                HashMap<String, QuoteSide> asks, HashMap<String, QuoteSide> bids,
                HashMap<String, AuctionQuote> auctions,
                HashMap<String, BrokerQueue> brokerAsks,
                HashMap<String, BrokerQueue> brokerBids);

        /**
         * Gives broker names that the server sent, keyed by broker number.
         *
         * @param brokerInfoMap the brokers
         */
        void onBrokerInfoReceived(HashMap<String, BrokerInfo> brokerInfoMap);
    }

    /**
     * Milliseconds allowed for the TCP connect only; no read timeout is set, so reads afterwards
     * wait without limit.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /** Queued by close() to stop the writer thread (compared by identity). */
    private static final String STOP = new String("STOP");

    /**
     * Source of the feed address and the session id, both read once on the reader thread when it
     * connects.
     */
    private final MWinner application;
    /**
     * Volatile so that a listener set from the UI thread is seen by the reader; every use copies
     * it into a local first, so a concurrent setListener(null) cannot strike between the null
     * check and the call.
     */
    private volatile QuoteFeedListener listener;
    /**
     * Set by close() or disconnect() and never reset, so a closed feed does not connect again: a
     * later connect finds it true and its reader stops before connecting.
     */
    private volatile boolean closed;
    /**
     * Published by the reader so that close() on another thread can close it, which aborts a
     * pending connect or readLine.
     */
    private volatile Socket socket;
    /**
     * Unbounded, so offer never blocks the UI thread; commands queued before the connection is up
     * are sent after HELLO.
     */
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();

    /**
     * Each subscription set is guarded by its own monitor, since the UI thread changes it while
     * the reader checks it; a symbol counts as subscribed while it is in any of the three.
     */
    private final Set<String> quoteSymbols = new HashSet<String>();
    private final Set<String> depthSymbols = new HashSet<String>();
    private final Set<String> brokerSymbols = new HashSet<String>();

    // The symbols' state: touched by the reader thread only.
    private final HashMap<String, QuoteRecord> quotes = new HashMap<String, QuoteRecord>();
    /**
     * All six maps always share one key set: state() adds a symbol to each and clear() removes it
     * from each, which the listener's promise of an entry in every map relies on.
     */
    private final HashMap<String, QuoteSide> asks = new HashMap<String, QuoteSide>();
    private final HashMap<String, QuoteSide> bids = new HashMap<String, QuoteSide>();
    private final HashMap<String, AuctionQuote> auctions = new HashMap<String, AuctionQuote>();
    private final HashMap<String, BrokerQueue> brokerAsks = new HashMap<String, BrokerQueue>();
    private final HashMap<String, BrokerQueue> brokerBids = new HashMap<String, BrokerQueue>();

    public QuoteFeed(MWinner application) {
        this.application = application;
    }

    /**
     * May be called before or after connect; events that happen while the listener is null are
     * dropped, not replayed later, though the state they change is kept.
     */
    public void setListener(QuoteFeedListener listener) {
        this.listener = listener;
    }

    /**
     * Connects in the background; the listener hears onConnected or onDisconnected.
     *
     * @param language the settings' language index, for the names the feed sends
     */
    public void connect(final int language) {
        // The whole connection, including the blocking connect, runs on this thread, so connect
        // returns at once; as a daemon it does not keep the process alive.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(language);
            }
        }, "quote-feed");
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes the connection; the listener hears nothing more. */
    public void close() {
        // Order matters: closed is set first, so the reader, woken by the socket close below, sees
        // it and disconnect() stays silent; STOP wakes the writer if it waits in take().
        closed = true;
        commands.offer(STOP);
        closeSocket();
    }

    public void subscribeQuote(String symbol) {
        // Example: subscribeQuote("000005") twice queues a single "SUB Q 000005", and
        // unsubscribing a symbol never subscribed queues nothing.
        change(quoteSymbols, symbol, true, "Q");
    }

    public void unsubscribeQuote(String symbol) {
        change(quoteSymbols, symbol, false, "Q");
    }

    public void subscribeDepth(String symbol) {
        change(depthSymbols, symbol, true, "D");
    }

    public void unsubscribeDepth(String symbol) {
        change(depthSymbols, symbol, false, "D");
    }

    public void subscribeBroker(String symbol) {
        change(brokerSymbols, symbol, true, "B");
    }

    public void unsubscribeBroker(String symbol) {
        change(brokerSymbols, symbol, false, "B");
    }

    /**
     * Asks for a full image of a symbol (quote, and depth and broker queues if subscribed).
     *
     * @param symbol the six-digit symbol
     */
    public void requestSnapshot(String symbol) {
        // Not deduplicated, so each call queues another SNAP; its answer is a full image, which
        // replaces the symbol's objects.
        commands.offer("SNAP " + symbol);
    }

    /** Sends SUB or UNSUB of a kind only when the subscription changes. */
    private void change(Set<String> symbols, String symbol, boolean subscribe, String kind) {
        // The set change and the test are one step under the lock, so two threads subscribing the
        // same symbol send only one SUB; the offer itself happens outside the lock.
        synchronized (symbols) {
            if (subscribe ? !symbols.add(symbol) : !symbols.remove(symbol)) {
                return;
            }
        }
        commands.offer((subscribe ? "SUB " : "UNSUB ") + kind + " " + symbol);
    }

    /**
     * True while any of quote, depth or broker is subscribed, so dropping the depth alone keeps
     * the symbol's state and its updates.
     */
    private boolean isSubscribed(String symbol) {
        return contains(quoteSymbols, symbol) || contains(depthSymbols, symbol)
                || contains(brokerSymbols, symbol);
    }

    private static boolean contains(Set<String> symbols, String symbol) {
        synchronized (symbols) {
            return symbols.contains(symbol);
        }
    }

    /** The reader thread: connects, greets, then reads and applies the server's lines. */
    private void read(int language) {
        // Every failure here, whether a missing or malformed address, a bad port number, a refused
        // or timed-out connect, an ERR line or a language index out of range, ends in the catch
        // and then in disconnect().
        try {
            String address = application.getFeedAddress();
            // The last colon splits host from port, so "h:9000" gives host "h" and port 9000; a
            // null address, one without a colon or one starting with a colon yields -1 or 0 and is
            // rejected.
            int colon = address != null ? address.lastIndexOf(':') : -1;
            if (colon <= 0) {
                throw new IOException("no feed address: " + address);
            }
            // The socket is published before the closed check: if close() ran earlier the thread
            // stops here without telling the listener, and if close() runs later it finds this
            // socket and closes it, aborting the connect.
            Socket socket = new Socket();
            this.socket = socket;
            if (closed) {
                return;
            }
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT);
            // HELLO is written directly, before the writer thread exists, which makes it the first
            // line even when commands are already queued.
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write("HELLO " + application.getSessionId() + " "
                    + Constants.LANGUAGE_CODES[language] + "\n");
            out.flush();
            startWriter(out);

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            // changed records whether any line of the current batch altered state, and delivery
            // waits until the reader's buffer is empty (ready() false), so a burst read together
            // gives one callback: three Q updates in one packet give one onQuoteReceived.
            boolean changed = false;
            // readLine returns null when the server ends the stream; closed is tested on every
            // line, so lines read after close() are not applied.
            for (String line; (line = in.readLine()) != null && !closed; ) {
                changed |= apply(line);
                if (changed && !in.ready()) {
                    changed = false;
                    deliverQuotes();
                }
            }
        }
        catch (IOException | RuntimeException e) {
            // the connection failed or broke: told below
        }
        // Reached after a normal end of stream as well as after any caught failure; only the early
        // return above skips it.
        disconnect();
    }

    /** The writer thread: sends the queued commands in order, so that no UI thread writes. */
    private void startWriter(final Writer out) {
        // Ends on taking STOP, on a write failure, or when closed is seen after a take, in which
        // case the command just taken is dropped unsent.
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String command; (command = commands.take()) != STOP && !closed; ) {
                        out.write(command + "\n");
                        out.flush();
                    }
                }
                catch (IOException | InterruptedException e) {
                    // the reader sees the broken connection and tells the listener
                }
            }
        }, "quote-feed-writer");
        writer.setDaemon(true);
        writer.start();
    }

    private void disconnect() {
        // wasOpen is false when close() came first, so a deliberate close never produces
        // onDisconnected; closed is set here too, so the writer stops as well.
        boolean wasOpen = !closed;
        closed = true;
        // A second STOP is harmless: the writer ends on the first one it takes and nothing reads
        // the queue afterwards.
        commands.offer(STOP);
        closeSocket();
        QuoteFeedListener listener = this.listener;
        if (wasOpen && listener != null) {
            listener.onDisconnected();
        }
    }

    private void closeSocket() {
        // Read once into a local, so the null check and the close act on the same socket.
        Socket socket = this.socket;
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                // closed anyway
            }
        }
    }

    /**
     * Applies one line of the server.
     *
     * @return true if a symbol's state changed
     */
    private boolean apply(String line) throws IOException {
        // The -1 limit keeps trailing empty fields, so field positions stay fixed even when the
        // last values are blank.
        String[] fields = line.split("\\|", -1);
        String type = fields[0];
        if (type.equals("READY")) {
            QuoteFeedListener listener = this.listener;
            if (listener != null) {
                listener.onConnected();
            }
            return false;
        }
        if (type.equals("ERR")) {
            // Thrown to the reader's catch, which closes the connection and reports
            // onDisconnected; the message text goes no further.
            throw new IOException(fields.length > 1 ? fields[1] : line);
        }
        if (type.equals("I")) {
            HashMap<String, BrokerInfo> brokers = new HashMap<String, BrokerInfo>();
            for (int i = 1; i < fields.length; i++) {
                int equals = fields[i].indexOf('=');
                if (equals > 0) {
                    String id = fields[i].substring(0, equals);
                    brokers.put(id, new BrokerInfo(id, fields[i].substring(equals + 1)));
                }
            }
            QuoteFeedListener listener = this.listener;
            if (listener != null) {
                listener.onBrokerInfoReceived(brokers);
            }
            return false;
        }
        if (fields.length < 2 || !isSubscribed(fields[1])) {
            // unknown lines, and updates still under way for a symbol just unsubscribed
            return false;
        }
        String symbol = fields[1];
        // Only "Q|symbol|F" is a full image; the symbol's old objects are dropped first, so the
        // listener gets new instances from this point on.
        boolean image = type.equals("Q") && fields.length > 2 && fields[2].equals("F");
        if (image) {
            clear(symbol);
        }
        // A line of another type arriving before any image creates the symbol's objects here,
        // without the full-refresh mark.
        QuoteRecord quote = state(symbol, image);
        if (type.equals("Q")) {
            // Fields from index 3 are key=value pairs for both F and U lines; a Q line without
            // pairs still counts as a change.
            applyQuote(quote, fields, 3);
        } else if (type.equals("T") && fields.length > 4) {
            // A T line with fewer than five fields falls through to the last branch and reports no
            // change.
            applyTrade(quote, fields[2], fields[3], fields[4]);
        } else if (type.equals("D") && fields.length > 2) {
            (fields[2].equals("A") ? asks : bids).get(symbol).setLevels(levels(fields));
        } else if (type.equals("A")) {
            // A field without "=" becomes a key with an empty value, so a bare "session" clears
            // the session; unknown keys are ignored.
            AuctionQuote auction = auctions.get(symbol);
            for (int i = 2; i < fields.length; i++) {
                int equals = fields[i].indexOf('=');
                String key = equals > 0 ? fields[i].substring(0, equals) : fields[i];
                String value = equals > 0 ? fields[i].substring(equals + 1) : "";
                if (key.equals("price")) {
                    auction.setPrice(value);
                } else if (key.equals("vol")) {
                    auction.setVolume(value);
                } else if (key.equals("session")) {
                    auction.setSession(value);
                }
            }
        } else if (type.equals("B") && fields.length > 2) {
            // Empty entries are dropped, so doubled or trailing separators don't become blank
            // queue slots; the side's whole queue is replaced, never merged.
            List<String> entries = new ArrayList<String>();
            for (int i = 3; i < fields.length; i++) {
                if (!fields[i].isEmpty()) {
                    entries.add(fields[i]);
                }
            }
            (fields[2].equals("A") ? brokerAsks : brokerBids).get(symbol)
                    .setEntries(entries.toArray(new String[0]));
        } else {
            // Unknown types, and D or B lines without a side field, change nothing.
            return false;
        }
        return true;
    }

    /** Forgets a symbol's state, so that a full image starts from new objects. */
    private void clear(String symbol) {
        // Removes the symbol from all six maps together, keeping their key sets equal.
        quotes.remove(symbol);
        asks.remove(symbol);
        bids.remove(symbol);
        auctions.remove(symbol);
        brokerAsks.remove(symbol);
        brokerBids.remove(symbol);
    }

    /**
     * Returns the quote of a symbol, creating it (and its book, auction and queues) if new.
     *
     * @param image true for a full image, whose new objects are marked for a full refresh; the
     *            receiver takes a full image without a name for an unknown symbol, so state that
     *            other lines create first is not marked
     */
    private QuoteRecord state(String symbol, boolean image) {
        // Only the quote map decides whether a symbol is new, which holds because the six maps are
        // always filled and emptied together.
        QuoteRecord quote = quotes.get(symbol);
        if (quote == null) {
            quote = new QuoteRecord();
            quote.setSymbol(symbol);
            quote.setName("");
            quote.setFullRefresh(image);
            quote.setBubblePopupUpdated(true);
            quotes.put(symbol, quote);
            QuoteSide ask = new QuoteSide(symbol), bid = new QuoteSide(symbol);
            ask.setFullRefresh(image);
            bid.setFullRefresh(image);
            asks.put(symbol, ask);
            bids.put(symbol, bid);
            auctions.put(symbol, new AuctionQuote(symbol));
            BrokerQueue brokerAsk = new BrokerQueue(symbol), brokerBid = new BrokerQueue(symbol);
            brokerAsk.setFullRefresh(image);
            brokerBid.setFullRefresh(image);
            brokerAsks.put(symbol, brokerAsk);
            brokerBids.put(symbol, brokerBid);
        }
        return quote;
    }

    /** Hands the listener the state of the symbols still subscribed. */
    private void deliverQuotes() {
        // Iterates a copy of the keys because clear() removes from quotes during the loop; here
        // the state of unsubscribed symbols is finally dropped, so they vanish from this delivery
        // on.
        for (String symbol : new ArrayList<String>(quotes.keySet())) {
            if (!isSubscribed(symbol)) {
                clear(symbol);
            }
        }
        QuoteFeedListener listener = this.listener;
        // The new HashMap copies give the listener maps that later puts and removes on the reader
        // thread leave unchanged, while their values remain the live objects that later updates
        // modify.
        if (listener != null && !closed) {
            listener.onQuoteReceived(new HashMap<String, QuoteRecord>(quotes),
                    new HashMap<String, QuoteSide>(asks), new HashMap<String, QuoteSide>(bids),
                    new HashMap<String, AuctionQuote>(auctions),
                    new HashMap<String, BrokerQueue>(brokerAsks),
                    new HashMap<String, BrokerQueue>(brokerBids));
        }
    }

    /**
     * Pairs without "=" or with it first are skipped; unknown keys go to the CAS and VCM handler,
     * and only keys it knows mark the bubble popup as updated. The change is computed once after
     * all pairs and only if last or prev came, so "last=10.5|prev=10" computes with both new
     * values.
     */
    private static void applyQuote(QuoteRecord quote, String[] fields, int first) {
        boolean priceChanged = false;
        for (int i = first; i < fields.length; i++) {
            int equals = fields[i].indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String key = fields[i].substring(0, equals);
            String value = fields[i].substring(equals + 1);
            switch (key) {
                case "name": quote.setName(value); break;
                case "type": quote.setType(value); break;
                case "last": quote.setLastPrice(value); priceChanged = true; break;
                case "prev": quote.setPreviousClose(value); priceChanged = true; break;
                case "open": quote.setOpen(value); break;
                case "high": quote.setHigh(value); break;
                case "low": quote.setLow(value); break;
                case "bid": quote.setBidPrice(value); break;
                case "ask": quote.setAskPrice(value); break;
                case "vol": quote.setVolume(value); break;
                case "turnover": quote.setTurnover(value); break;
                case "lot": quote.setLotSize(value); break;
                case "time": quote.setLastUpdate(value); break;
                // Any value other than "Y", blank included, means not suspended.
                case "susp": quote.setSuspended("Y".equals(value)); break;
                case "underlying": quote.setUnderlying(value); break;
                default:
                    if (applyAuctionField(quote, key, value)) {
                        quote.setBubblePopupUpdated(true);
                    }
                    break;
            }
        }
        if (priceChanged) {
            computeChange(quote);
        }
    }

    /**
     * Applies a CAS or VCM field.
     *
     * @return false if the key is not one
     */
    private static boolean applyAuctionField(QuoteRecord quote, String key, String value) {
        switch (key) {
            case "cas": quote.setCasFlag(value); break;
            case "ts": quote.setTradingStatus(value); break;
            case "cas_on": quote.setCasActive("Y".equals(value)); break;
            case "iep": quote.setIep(value); break;
            case "iev": quote.setIev(value); break;
            case "cas_ref": quote.setCasRefPrice(value); break;
            case "cas_low": quote.setCasLowerLimit(value); break;
            case "cas_high": quote.setCasUpperLimit(value); break;
            case "imb": quote.setCasImbalance(value); break;
            case "imb_side": quote.setCasImbalanceSide(value); break;
            case "vcm": quote.setVcmFlag(value); break;
            case "vcm1": applyVcm(quote, 0, value); break;
            case "vcm2": applyVcm(quote, 1, value); break;
            default: return false;
        }
        return true;
    }

    /** Sets VCM period i from "ref,low,high,start,end", or clears it when blank. */
    private static void applyVcm(QuoteRecord quote, int i, String value) {
        // The -1 limit keeps empty parts, so "1,2,3,," still has five parts and counts as
        // triggered with blank times; a blank value gives one part and clears the period, and
        // parts after the fifth are ignored.
        String[] parts = value.split(",", -1);
        boolean triggered = parts.length >= 5;
        // The arrays are cloned and set back instead of written in place, so an array returned by
        // a getter earlier keeps its old values; in the new arrays only slot i differs.
        boolean[] flags = quote.getVcmTriggered().clone();
        flags[i] = triggered;
        quote.setVcmTriggered(flags);
        String[][] targets = {quote.getVcmRefPrices().clone(), quote.getVcmLowerLimits().clone(),
                quote.getVcmUpperLimits().clone(), quote.getVcmStartTimes().clone(),
                quote.getVcmEndTimes().clone()};
        for (int j = 0; j < targets.length; j++) {
            // j follows the part order: 0 ref, 1 low, 2 high, 3 start, 4 end.
            targets[j][i] = triggered ? parts[j] : "";
        }
        quote.setVcmRefPrices(targets[0]);
        quote.setVcmLowerLimits(targets[1]);
        quote.setVcmUpperLimits(targets[2]);
        quote.setVcmStartTimes(targets[3]);
        quote.setVcmEndTimes(targets[4]);
    }

    private static void applyTrade(QuoteRecord quote, String price, String volume, String time) {
        try {
            // Both numbers are parsed before any setter runs, so a malformed price or volume
            // leaves the quote untouched. Example: volume "1000", turnover "100", a trade of 500
            // at 4.5 gives volume "1500" and turnover "2350.0".
            BigDecimal tradePrice = new BigDecimal(price);
            long tradeVolume = Long.parseLong(volume);
            quote.setLastPrice(price);
            quote.setVolume(String.valueOf(parseLong(quote.getVolume()) + tradeVolume));
            quote.setTurnover(parseDecimal(quote.getTurnover())
                    .add(tradePrice.multiply(BigDecimal.valueOf(tradeVolume))).toPlainString());
            quote.setLastUpdate(time);
            computeChange(quote);
        }
        catch (NumberFormatException e) {
            // a malformed trade is left out
        }
    }

    /** Sets change, change percentage and sign from the last price and the previous close. */
    private static void computeChange(QuoteRecord quote) {
        // Example: last "10.5", prev "10" give change 0.5, sign "+", text "+0.5" and percent 0.5 ×
        // 100 / 10 = "+5.00%". A drop keeps its sign in the texts through abs, while changeValue
        // stays negative; a zero previous close leaves the percent blank instead of dividing by
        // zero.
        try {
            BigDecimal last = new BigDecimal(quote.getLastPrice());
            BigDecimal previous = new BigDecimal(quote.getPreviousClose());
            BigDecimal change = last.subtract(previous);
            String sign = change.signum() > 0 ? "+" : change.signum() < 0 ? "-" : "";
            quote.setSign(sign);
            quote.setChangeValue(change.floatValue());
            quote.setChangeText(sign + change.abs().toPlainString());
            quote.setChangePercentText(previous.signum() == 0 ? ""
                    : sign + change.abs().multiply(BigDecimal.valueOf(100))
                            .divide(previous, 2, RoundingMode.HALF_UP).toPlainString() + "%");
        }
        catch (NumberFormatException | NullPointerException e) {
            // A missing (null) or unparsable price blanks all four change fields instead of
            // leaving older values in place.
            quote.setSign("");
            quote.setChangeValue(0);
            quote.setChangeText("");
            quote.setChangePercentText("");
        }
    }

    /** Parses "price,volume,orders" levels from field 3 on. */
    private static QuoteSide.Level[] levels(String[] fields) {
        // A level needs at least a price and a volume; a missing order count becomes 0, so
        // "4.5,1000" gives (4.5, 1000, 0), and a bad number drops only that level. split(",")
        // drops trailing empty parts, so "4.5,1000," also has two parts.
        List<QuoteSide.Level> levels = new ArrayList<QuoteSide.Level>();
        for (int i = 3; i < fields.length; i++) {
            String[] parts = fields[i].split(",");
            if (parts.length >= 2) {
                try {
                    levels.add(new QuoteSide.Level(parts[0], Long.parseLong(parts[1]),
                            parts.length > 2 ? Integer.parseInt(parts[2]) : 0));
                }
                catch (NumberFormatException e) {
                    // a malformed level is left out
                }
            }
        }
        return levels.toArray(new QuoteSide.Level[0]);
    }

    /**
     * Null, empty or malformed text counts as 0, so the first trade on a quote without a usable
     * volume starts the total at the trade's volume.
     */
    private static long parseLong(String text) {
        try {
            return text != null && !text.isEmpty() ? Long.parseLong(text) : 0;
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same rule for decimals: a turnover without a usable value restarts from zero.
     */
    private static BigDecimal parseDecimal(String text) {
        try {
            return text != null && !text.isEmpty() ? new BigDecimal(text) : BigDecimal.ZERO;
        }
        catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
