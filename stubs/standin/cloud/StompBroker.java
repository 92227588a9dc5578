// Stand-in for the maker's cloud message broker (STOMP 1.0/1.1 over plain TCP), for running the app here:
// topic-style delivery by exact destination, receipts, and a hook that lets the simulated monitors answer.
package standin.cloud;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * Runs a loopback STOMP broker. One accept thread starts a daemon thread per connection, and each
 * SEND body goes to every subscription with exactly that destination before the onSend hook sees
 * it. Unlike the STOMP 1.1 spec, it never escapes header values, accepts a SUBSCRIBE that has no
 * id, and ignores transactions, so a SEND inside BEGIN is delivered at once.
 */
final class StompBroker {

    private final int port;
    private final BiConsumer<String, String> onSend;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final AtomicLong ids = new AtomicLong();
    private ServerSocket server;

    StompBroker(int port, BiConsumer<String, String> onSend) {
        this.port = port;
        this.onSend = onSend;
    }

    int port() {
        return server.getLocalPort();
    }

    void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Conn c = new Conn(server.accept());
                    conns.add(c);
                    Thread r = new Thread(c, "stomp-conn");
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stomp-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // ignore
        }
        for (Conn c : conns) c.close();
    }

    /** Delivers body to every subscription on destination. */
    void publish(String destination, String body) {
        for (Conn c : conns) c.deliver(destination, body);
    }

    private final class Conn implements Runnable {
        private final Socket socket;
        private final Map<String, String> subs = new ConcurrentHashMap<>();
        private OutputStream out;

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                out = socket.getOutputStream();
                Map<String, String> h = new LinkedHashMap<>();
                String cmd;
                while ((cmd = readFrame(in, h)) != null) {
                    if (!handle(cmd, h)) break;
                    h.clear();
                }
            } catch (IOException e) {
                // connection dropped
            } finally {
                close();
            }
        }

        private boolean handle(String cmd, Map<String, String> h) throws IOException {
            String body = h.remove("\0body");
            String dest = h.get("destination");
            switch (cmd) {
                case "CONNECT":
                case "STOMP":
                    // Only 1.1 is ever chosen. A client that offers only 1.2 gets a 1.0-style
                    // CONNECTED with no version header, where a broker that speaks 1.2 would
                    // answer 1.2.
                    String v = h.getOrDefault("accept-version", "1.0").contains("1.1") ? "1.1" : null;
                    send("CONNECTED", v == null ? new String[]{"session", "s" + ids.incrementAndGet()}
                            : new String[]{"version", v, "session", "s" + ids.incrementAndGet(), "heart-beat", "0,0", "server", "standin-cloud"}, "");
                    return true;
                case "SUBSCRIBE":
                    if (dest == null) return error("SUBSCRIBE without destination");
                    subs.put(h.getOrDefault("id", dest), dest);
                    break;
                case "UNSUBSCRIBE":
                    if (subs.remove(h.getOrDefault("id", dest)) == null) return error("no such subscription");
                    break;
                case "SEND":
                    if (dest == null) return error("SEND without destination");
                    publish(dest, body);
                    onSend.accept(dest, body);
                    break;
                case "DISCONNECT":
                    receipt(h);
                    return false;
                case "ACK": case "NACK": case "BEGIN": case "COMMIT": case "ABORT":
                    break;
                default:
                    return error("unknown command " + cmd);
            }
            receipt(h);
            return true;
        }

        private void receipt(Map<String, String> h) throws IOException {
            if (h.containsKey("receipt")) send("RECEIPT", new String[]{"receipt-id", h.get("receipt")}, "");
        }

        private boolean error(String message) throws IOException {
            send("ERROR", new String[]{"message", message}, message);
            return false;
        }

        void deliver(String destination, String body) {
            for (Map.Entry<String, String> s : subs.entrySet()) {
                if (!s.getValue().equals(destination)) continue;
                try {
                    // MESSAGE frames always say text/plain and carry none of the SEND frame's own
                    // headers, whereas the spec has a broker pass on user headers and the sender's
                    // content-type.
                    send("MESSAGE", new String[]{"destination", destination, "subscription", s.getKey(),
                            "message-id", "m" + ids.incrementAndGet(), "content-type", "text/plain"}, body);
                } catch (IOException e) {
                    close();
                }
            }
        }

        private synchronized void send(String cmd, String[] headers, String body) throws IOException {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder(cmd).append('\n');
            for (int i = 0; i < headers.length; i += 2) sb.append(headers[i]).append(':').append(headers[i + 1]).append('\n');
            sb.append("content-length:").append(b.length).append("\n\n");
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.write(b);
            out.write(0);
            out.flush();
        }

        void close() {
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /** Reads one frame into h (body under "\0body"); returns its command, or null at end of stream. */
    private static String readFrame(InputStream in, Map<String, String> h) throws IOException {
        String cmd;
        do {
            cmd = readLine(in);
            if (cmd == null) return null;
        } while (cmd.isEmpty());
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int i = line.indexOf(':');
            if (i > 0) h.putIfAbsent(line.substring(0, i), line.substring(i + 1));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int len = h.containsKey("content-length") ? Integer.parseInt(h.get("content-length").trim()) : -1;
        for (int c; (c = in.read()) != -1; ) {
            if (len < 0 ? c == 0 : body.size() == len) break;
            body.write(c);
        }
        h.put("\0body", new String(body.toByteArray(), StandardCharsets.UTF_8));
        return cmd;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) return null;
            if (c != '\r') b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
