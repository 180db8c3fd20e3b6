/*
 * STAND-IN for the streaming quote feed, not the real one: a plain socket server on loopback that
 * speaks the line protocol written in QuoteFeed's javadoc. It checks the HELLO's session against
 * the sessions the quote-service stand-in handed out, answers subscriptions and snapshots with the
 * state of the instruments of stubs/standin-data.json ("instruments", with the depth, broker
 * queues and auction of its "feed" key), and moves each subscribed instrument every "tick_ms": a
 * trade one or more spread steps away (steps from "path", in turn), new depth and broker queues,
 * all pushed to the subscribers. It also answers the broker-name list of the quote service.
 */
package com.valletro.stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedServer implements StandIn.Service, Closeable {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final int LEVELS = 10;

    /** One instrument's market, moved by the ticks. */
    private static final class Market {
        String name;
        long lot;
        BigDecimal last, prev, open, high, low, turnover = BigDecimal.ZERO;
        long volume;
        long[] askDepth, bidDepth;
        List<String> askQueue, bidQueue;
        /** "CAS", "POS" or blank. */
        String auction;
        int ticks;
    }

    /** One app connected: its writer and its subscriptions ("Q 000005", "D …", "B …"). */
    private static final class Client {
        final Socket socket;
        final Writer out;
        final Set<String> subscriptions = new HashSet<String>();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
    }

    /** Every line received, in order. */
    public final List<String> seen = new CopyOnWriteArrayList<String>();

    private final ServerSocket server;
    private final Map<String, Market> markets = new LinkedHashMap<String, Market>();
    private final Map<String, String> brokers = new LinkedHashMap<String, String>();
    private final List<BigDecimal[]> spreads = new ArrayList<BigDecimal[]>();
    private final int[] path;
    private final long tickMillis;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "feed-ticker");
        t.setDaemon(true);
        return t;
    });
    private Predicate<String> sessions;

    /**
     * Binds a free loopback port; {@link #start} begins serving.
     *
     * @param data the stand-in's data file
     */
    FeedServer(String data) throws Exception {
        JSONObject json = new JSONObject(data);
        JSONObject feed = json.getJSONObject("feed");
        tickMillis = feed.getLong("tick_ms");
        JSONArray steps = feed.getJSONArray("path");
        path = new int[steps.length()];
        for (int i = 0; i < path.length; i++) {
            path[i] = steps.getInt(i);
        }
        JSONObject names = feed.getJSONObject("brokers");
        for (Iterator<String> ids = names.keys(); ids.hasNext(); ) {
            String id = ids.next();
            brokers.put(id, names.getString(id));
        }
        JSONArray rows = json.getJSONArray("spreads");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            spreads.add(new BigDecimal[] {new BigDecimal(row.getString(0)), new BigDecimal(row.getString(1)),
                    new BigDecimal(row.getString(2)).stripTrailingZeros()});
        }
        JSONObject books = feed.getJSONObject("books");
        JSONArray instruments = json.getJSONArray("instruments");
        for (int i = 0; i < instruments.length(); i++) {
            JSONObject instrument = instruments.getJSONObject(i);
            JSONObject book = books.optJSONObject(instrument.getString("symbol"));
            Market m = new Market();
            m.name = instrument.getString("name");
            m.lot = instrument.getLong("lot");
            m.last = price(new BigDecimal(instrument.getString("last")));
            m.prev = book != null ? price(new BigDecimal(book.getString("prev"))) : m.last;
            m.open = m.high = m.low = m.last;
            m.askDepth = volumes(book != null ? book.getJSONArray("ask_depth") : null, m.lot);
            m.bidDepth = volumes(book != null ? book.getJSONArray("bid_depth") : null, m.lot);
            m.askQueue = entries(book != null ? book.getJSONArray("ask_queue") : null);
            m.bidQueue = entries(book != null ? book.getJSONArray("bid_queue") : null);
            m.auction = book != null ? book.optString("auction", "") : "";
            markets.put(six(instrument.getString("symbol")), m);
        }
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    /** "host:port" of the feed, as the server configuration's IP gives it. */
    String address() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    /**
     * Starts accepting apps and moving the markets.
     *
     * @param sessions tells whether a HELLO's session is one the quote service handed out
     */
    void start(Predicate<String> sessions) {
        this.sessions = sessions;
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Client client = new Client(server.accept());
                    Thread reader = new Thread(() -> serve(client), "feed-client");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "feed-accept");
        accept.setDaemon(true);
        accept.start();
        ticker.scheduleAtFixedRate(this::tick, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
    }

    /** The subscriptions of the apps connected now, as "Q 000005", "D 000005", "B 000005". */
    public synchronized Set<String> subscriptions() {
        Set<String> all = new HashSet<String>();
        for (Client client : clients) {
            all.addAll(client.subscriptions);
        }
        return all;
    }

    /** Cuts every connection, as a network failure would. */
    public void dropConnections() throws IOException {
        for (Client client : clients) {
            client.socket.close();
        }
    }

    @Override
    public void close() throws IOException {
        ticker.shutdownNow();
        server.close();
        dropConnections();
    }

    /** The quote service's broker names: rows (0x1D) of broker number and name (0x1F). */
    @Override
    public String answer(StandIn.Call call) {
        if (!call.host.equals("www.quotes.example") || !call.path.endsWith("/GetBrokerList.ashx")) {
            return null;
        }
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, String> broker : brokers.entrySet()) {
            rows.append(broker.getKey()).append(QuoteService.FIELD).append(broker.getValue()).append(QuoteService.ROW);
        }
        return rows.toString();
    }

    /** Reads one app's lines: HELLO first, then SUB, UNSUB and SNAP. */
    private void serve(Client client) {
        try (Socket socket = client.socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String hello = in.readLine();
            seen.add(String.valueOf(hello));
            String[] words = hello != null ? hello.split(" ") : new String[0];
            if (words.length != 3 || !words[0].equals("HELLO") || !sessions.test(words[1])) {
                send(client, "ERR|Session not valid.");
                return;
            }
            clients.add(client);
            send(client, "READY");
            for (String line; (line = in.readLine()) != null; ) {
                seen.add(line);
                command(client, line.split(" "));
            }
        } catch (IOException e) {
            // the app went away or the connection was dropped
        } finally {
            clients.remove(client);
        }
    }

    private synchronized void command(Client client, String[] words) throws IOException {
        String symbol = words[words.length - 1];
        Market m = markets.get(symbol);
        if (words[0].equals("SNAP")) {
            send(client, image(symbol, m));
            if (m != null) {
                send(client, auction(symbol, m));
                if (client.subscriptions.contains("D " + symbol)) {
                    send(client, depth(symbol, m, "A"), depth(symbol, m, "B"));
                }
                if (client.subscriptions.contains("B " + symbol)) {
                    send(client, queue(symbol, m, "A"), queue(symbol, m, "B"));
                }
            }
            return;
        }
        if (words.length != 3) {
            return;
        }
        String key = words[1] + " " + symbol;
        if (words[0].equals("UNSUB")) {
            client.subscriptions.remove(key);
        } else if (words[0].equals("SUB") && client.subscriptions.add(key)) {
            if (words[1].equals("Q")) {
                send(client, image(symbol, m));
                if (m != null) {
                    send(client, auction(symbol, m));
                }
            } else if (m != null && words[1].equals("D")) {
                send(client, depth(symbol, m, "A"), depth(symbol, m, "B"));
            } else if (m != null && words[1].equals("B")) {
                send(client, queue(symbol, m, "A"), queue(symbol, m, "B"));
            }
        }
    }

    /** Moves every subscribed market one trade and pushes the changes to its subscribers. */
    private synchronized void tick() {
        for (Map.Entry<String, Market> entry : markets.entrySet()) {
            String symbol = entry.getKey();
            Market m = entry.getValue();
            if (!subscriptions().stream().anyMatch(s -> s.endsWith(" " + symbol))) {
                continue;
            }
            int steps = path[m.ticks % path.length];
            for (int i = 0; i < Math.abs(steps); i++) {
                m.last = m.last.add(steps > 0 ? step(m.last, true) : step(m.last, false).negate());
            }
            long volume = m.lot * (1 + m.ticks % 3);
            m.volume += volume;
            m.turnover = m.turnover.add(m.last.multiply(BigDecimal.valueOf(volume)));
            m.high = m.high.max(m.last);
            m.low = m.low.min(m.last);
            m.ticks++;
            rotate(steps > 0 ? m.askQueue : m.bidQueue);
            String time = LocalTime.now().format(TIME);
            for (Client client : clients) {
                List<String> lines = new ArrayList<String>();
                if (client.subscriptions.contains("Q " + symbol)) {
                    lines.addAll(List.of("T|" + symbol + "|" + m.last.toPlainString() + "|" + volume + "|" + time,
                            "Q|" + symbol + "|U|" + prices(m) + "|" + casFields(m), auction(symbol, m)));
                }
                if (client.subscriptions.contains("D " + symbol)) {
                    lines.addAll(List.of(depth(symbol, m, "A"), depth(symbol, m, "B")));
                }
                if (client.subscriptions.contains("B " + symbol)) {
                    lines.addAll(List.of(queue(symbol, m, "A"), queue(symbol, m, "B")));
                }
                try {
                    send(client, lines.toArray(new String[0]));
                } catch (IOException e) {
                    // its reader ends the connection
                }
            }
        }
    }

    /** Writes lines at once, so that the app reads them as one batch. */
    private static void send(Client client, String... lines) throws IOException {
        synchronized (client) {
            for (String line : lines) {
                client.out.write(line + "\n");
            }
            client.out.flush();
        }
    }

    /** A full quote image; an unknown symbol's has no fields. */
    private String image(String symbol, Market m) {
        if (m == null) {
            return "Q|" + symbol + "|F";
        }
        return "Q|" + symbol + "|F|name=" + m.name + "|last=" + m.last.toPlainString() + "|prev=" + m.prev.toPlainString()
                + "|open=" + m.open.toPlainString() + "|" + prices(m) + "|vol=" + m.volume
                + "|turnover=" + m.turnover.toPlainString() + "|lot=" + m.lot + "|time=" + LocalTime.now().format(TIME)
                + "|susp=N|ts=O|vcm=N|" + casFields(m);
    }

    private String prices(Market m) {
        return "high=" + m.high.toPlainString() + "|low=" + m.low.toPlainString() + "|bid=" + bid(m).toPlainString()
                + "|ask=" + m.last.toPlainString();
    }

    /** The closing auction's figures while it runs: reference the previous close, limits 5% off it. */
    private String casFields(Market m) {
        if (!m.auction.equals("CAS")) {
            return "cas=N";
        }
        long imbalance = m.bidDepth[m.ticks % LEVELS] - m.askDepth[m.ticks % LEVELS];
        return "cas=Y|cas_on=Y|iep=" + m.last.toPlainString() + "|iev=" + auctionVolume(m)
                + "|cas_ref=" + m.prev.toPlainString()
                + "|cas_low=" + price(m.prev.multiply(new BigDecimal("0.95"))).toPlainString()
                + "|cas_high=" + price(m.prev.multiply(new BigDecimal("1.05"))).toPlainString()
                + "|imb=" + Math.abs(imbalance) + "|imb_side=" + (imbalance > 0 ? "B" : imbalance < 0 ? "S" : "N");
    }

    private static String auction(String symbol, Market m) {
        return m.auction.isEmpty() ? "A|" + symbol + "|price=|vol=|session="
                : "A|" + symbol + "|price=" + m.last.toPlainString() + "|vol=" + auctionVolume(m) + "|session=" + m.auction;
    }

    private static long auctionVolume(Market m) {
        return Math.min(m.askDepth[m.ticks % LEVELS], m.bidDepth[m.ticks % LEVELS]);
    }

    /** One side of the book, best first: asks from the last price up, bids from one step under it down. */
    private String depth(String symbol, Market m, String side) {
        boolean ask = side.equals("A");
        StringBuilder line = new StringBuilder("D|" + symbol + "|" + side);
        BigDecimal price = ask ? m.last : bid(m);
        long[] volumes = ask ? m.askDepth : m.bidDepth;
        for (int level = 0; level < LEVELS; level++) {
            long volume = volumes[(level + m.ticks) % LEVELS];
            line.append('|').append(price.toPlainString()).append(',').append(volume).append(',')
                    .append(Math.max(1, volume / (m.lot * 5)));
            price = ask ? price.add(step(price, true)) : price.subtract(step(price, false));
        }
        return line.toString();
    }

    private static String queue(String symbol, Market m, String side) {
        return "B|" + symbol + "|" + side + "|" + String.join("|", side.equals("A") ? m.askQueue : m.bidQueue);
    }

    private BigDecimal bid(Market m) {
        return m.last.subtract(step(m.last, false));
    }

    /** The spread step above (up) or below a price. */
    private BigDecimal step(BigDecimal price, boolean up) {
        for (BigDecimal[] row : spreads) {
            if (up ? price.compareTo(row[0]) >= 0 && price.compareTo(row[1]) < 0
                    : price.compareTo(row[0]) > 0 && price.compareTo(row[1]) <= 0) {
                return row[2];
            }
        }
        return spreads.get(spreads.size() - 1)[2];
    }

    /** The first broker of the best price moves to the back of that price, as its order is filled and renewed. */
    private static void rotate(List<String> queue) {
        int end = 0;
        while (end < queue.size() && !queue.get(end).startsWith("+")) {
            end++;
        }
        if (end > 1) {
            queue.add(end - 1, queue.remove(0));
        }
    }

    /** A price in cents, or in tenths of a cent under 0.50 (where the steps are that small). */
    private static BigDecimal price(BigDecimal value) {
        return value.setScale(value.compareTo(new BigDecimal("0.5")) < 0 ? 3 : 2, RoundingMode.HALF_UP);
    }

    private static long[] volumes(JSONArray list, long lot) throws Exception {
        long[] volumes = new long[LEVELS];
        for (int i = 0; i < LEVELS; i++) {
            volumes[i] = list != null && list.length() > 0 ? list.getLong(i % list.length()) : lot * (LEVELS - i);
        }
        return volumes;
    }

    private static List<String> entries(JSONArray list) throws Exception {
        List<String> entries = new ArrayList<String>();
        for (int i = 0; list != null && i < list.length(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    /** The feed's six-digit form of a stock code. */
    private static String six(String code) {
        return String.format("%06d", Integer.parseInt(code));
    }
}
