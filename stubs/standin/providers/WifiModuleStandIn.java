// A stand-in for the monitor's Wi-Fi module in access-point mode (the TCP service TCPClient reaches at
// 10.10.100.254:1337), for running the app here: it takes "w;ssid;passphrase[;ip;netmask;gateway;dns]",
// keeps that configuration and answers its identity "mac;uuid"; a new identity per instance.
package standin.providers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WifiModuleStandIn {

    public static final int DEFAULT_PORT = 1337;

    private final String mac;
    private final String uuid;
    private volatile boolean answering = true;
    private volatile List<String> config = Collections.emptyList();
    private ServerSocket server;

    public WifiModuleStandIn() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[6];
        random.nextBytes(bytes);
        // Clears the multicast bit and sets the locally administered bit, so the random MAC is a
        // unicast address that claims no vendor. A real module reports its own fixed address.
        bytes[0] = (byte) ((bytes[0] & 0xFC) | 0x02);
        StringBuilder mac = new StringBuilder();
        for (byte b : bytes) {
            mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        this.mac = mac.toString();
        this.uuid = String.format("%016X", random.nextLong());
    }

    /** Listens on localhost and points the app's ModuleHost/ModulePort at it; returns the port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        final ServerSocket listening = server;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try (Socket socket = listening.accept()) {
                        converse(socket);
                    } catch (IOException e) {
                        // closed by stop(), or the app hung up
                    }
                }
            }
        }, "wifi-module-standin");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("ModuleHost", "127.0.0.1");
        System.setProperty("ModulePort", String.valueOf(server.getLocalPort()));
        return server.getLocalPort();
    }

    private void converse(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String line = in.readLine();
        String[] parts = line == null ? new String[0] : line.split(";", -1);
        if (parts.length != 3 && parts.length != 7 || !parts[0].equals("w") || parts[1].isEmpty()) {
            return;
        }
        config = Collections.unmodifiableList(Arrays.asList(parts).subList(1, parts.length));
        if (answering) {
            OutputStream out = socket.getOutputStream();
            out.write((mac + ";" + uuid).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    /** false: the module takes the connection and the command but never answers. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The last configuration taken: ssid, passphrase, then ip, netmask, gateway, dns when given. */
    public List<String> getConfig() {
        return config;
    }

    public String getMac() {
        return mac;
    }

    public String getUuid() {
        return uuid;
    }
}
