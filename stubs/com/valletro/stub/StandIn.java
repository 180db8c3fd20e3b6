/*
 * STAND-IN, not the real servers: one loopback program that plays every outside server the app
 * talks to. The app keeps its own addresses (host names under .example); the JVM's proxy settings
 * (http.proxyHost/Port, https.proxyHost/Port) point it here. Plain requests come in absolute form
 * ("POST http://host/path"); https comes as CONNECT, answered with the stand-in's own certificate
 * (made by keytool at build time, trusted through javax.net.ssl.trustStore). Each request is then
 * handed to the service that plays its host.
 */
package com.valletro.stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandIn implements Closeable {

    /** One request as it arrived: host without port, path without query, form and query fields. */
    public static final class Call {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> fields;

        Call(String method, String host, String path, Map<String, String> fields) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.fields = fields;
        }
    }

    /** A service that plays one or more hosts; null means "not mine". */
    public interface Service {
        String answer(Call call) throws Exception;
    }

    /** Every request seen, as "METHOD host/path". */
    public final List<String> seen = new CopyOnWriteArrayList<String>();

    public final Gateway gateway;

    /** The streaming quote feed, at the address the quote service's configuration gives. */
    public final FeedServer feed;

    private final ServerSocket server;
    private final KeyManagerFactory keys;
    private final List<Service> services = new CopyOnWriteArrayList<Service>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts the stand-in on a free loopback port with the data file's accounts and instruments.
     * The key store comes from -Dstandin.keystore (the pom sets it), the data from
     * -Dstandin.data (default stubs/standin-data.json).
     */
    public StandIn() throws Exception {
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            store.load(in, password);
        }
        keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        String data = new String(Files.readAllBytes(Paths.get(
                System.getProperty("standin.data", "stubs/standin-data.json"))), StandardCharsets.UTF_8);
        gateway = new Gateway(data);
        services.add(gateway);
        feed = new FeedServer(data);
        QuoteService quotes = new QuoteService(data, gateway, feed.address());
        services.add(quotes);
        services.add(feed);
        feed.start(quotes::isSession);
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread accept = new Thread(this::acceptLoop, "stand-in-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Points the JVM's http and https proxy settings at this stand-in. */
    public StandIn useAsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", server.getInetAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", Integer.toString(port()));
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        server.close();
        feed.close();
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("stand-in accept: " + e);
                }
            }
        }
    }

    private void serve(Socket raw) {
        try (Socket socket = raw) {
            socket.setSoTimeout(30000);
            String[] head = readHead(socket.getInputStream());
            if (head == null) {
                return;
            }
            if ("CONNECT".equals(head[0])) {
                String authority = head[1];
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // Made per tunnel from the provider in force now (Conscrypt inside Robolectric).
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keys.getKeyManagers(), null, null);
                int colon = authority.lastIndexOf(':');
                try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket,
                        authority.substring(0, colon), Integer.parseInt(authority.substring(colon + 1)), true)) {
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    String[] inner = readHead(ssl.getInputStream());
                    if (inner != null) {
                        answer(ssl, inner, authority.substring(0, colon), inner[1]);
                    }
                }
            } else {
                String rest = head[1].replaceFirst("^[a-zA-Z]+://", "");
                int slash = rest.indexOf('/');
                String authority = slash < 0 ? rest : rest.substring(0, slash);
                answer(socket, head, authority.replaceFirst(":\\d+$", ""), slash < 0 ? "/" : rest.substring(slash));
            }
        } catch (Exception e) {
            if (!server.isClosed()) {
                System.err.println("stand-in: " + e);
            }
        }
    }

    private void answer(Socket socket, String[] head, String host, String target) throws IOException {
        InputStream in = socket.getInputStream();
        int length = Integer.parseInt(head[2].isEmpty() ? "0" : head[2]);
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        Map<String, String> fields = parseFields(query < 0 ? "" : target.substring(query + 1));
        fields.putAll(parseFields(body));
        seen.add(head[0] + " " + host + path);
        int status = 200;
        String text = null;
        try {
            Call call = new Call(head[0], host, path, fields);
            for (Service service : services) {
                if ((text = service.answer(call)) != null) {
                    break;
                }
            }
            if (text == null) {
                status = 404;
                text = "No such page: " + host + path;
            }
        } catch (Exception e) {
            status = 500;
            text = e.toString();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // Unlike an HTTP/1.1 server, which keeps connections open by default and gives each status
        // its own reason phrase, this one serves exactly one request per connection ("Connection:
        // close") and labels every status other than 200 with the phrase "Error".
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error")
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    /** Form or query fields, decoded; the last of a repeated name wins. */
    static Map<String, String> parseFields(String text) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** {method, target, content length}, read byte by byte so nothing past the blank line is taken. */
    private static String[] readHead(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null || first.isEmpty()) {
            return null;
        }
        String length = "";
        for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
            int colon = line.indexOf(':');
            // Only Content-Length sizes the body, so a body sent with chunked Transfer-Encoding,
            // which an HTTP/1.1 server must accept, is read as empty here.
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("content-length")) {
                length = line.substring(colon + 1).trim();
            }
        }
        String[] parts = first.split(" ", 3);
        return new String[] {parts[0], parts.length > 1 ? parts[1] : "/", length};
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                if (line.size() == 0) {
                    return null;
                }
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
