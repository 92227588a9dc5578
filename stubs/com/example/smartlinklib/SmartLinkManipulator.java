// A stand-in for the Wi-Fi module pairing library, for running the app here: it plays a monitor in
// pairing mode that joins the given network and answers its identity, or stays silent until the timeout.
package com.example.smartlinklib;

import android.content.Context;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;

public class SmartLinkManipulator {
    public interface ConnectCallBack {
        void onConnectTimeOut();
        void onConnect(ModuleInfo moduleInfo);
        void onConnectOk();
    }

    /** How long a monitor in pairing mode takes to pick up the network and answer. */
    private static final long FIND_DELAY_MILLIS = 1500;
    private static final long POLL_MILLIS = 100;
    private static volatile boolean monitorInPairingMode = true;
    private static final long timeoutMillis = 60000;
    private static SmartLinkManipulator instance;

    private final SecureRandom random = new SecureRandom();
    private String ssid;
    private String password;
    private Thread worker;

    public static synchronized SmartLinkManipulator getInstence() {
        if (instance == null) {
            instance = new SmartLinkManipulator();
        }
        return instance;
    }

    /** Hook for tests and runs: whether a monitor nearby is in pairing mode (default yes). */
    public static void setMonitorInPairingMode(boolean inPairingMode) {
        monitorInPairingMode = inPairingMode;
    }

    public synchronized void setConnection(String ssid, String password, Context context)
            throws SocketException, UnknownHostException {
        this.ssid = ssid;
        this.password = password;
    }

    /** Sends the network to the monitor; the callback runs on the library's own thread. */
    public synchronized void Startconnection(final ConnectCallBack callback) {
        StopConnection();
        final boolean joinable = ssid != null && !ssid.isEmpty() && password != null;
        final long start = System.nanoTime();
        worker = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(POLL_MILLIS);
                    long elapsed = (System.nanoTime() - start) / 1000000;
                    if (joinable && monitorInPairingMode && elapsed >= FIND_DELAY_MILLIS) {
                        ModuleInfo found = newMonitor();
                        if (finish()) {
                            callback.onConnect(found);
                            callback.onConnectOk();
                        }
                        return;
                    }
                    if (elapsed >= timeoutMillis) {
                        if (finish()) {
                            callback.onConnectTimeOut();
                        }
                        return;
                    }
                }
            } catch (InterruptedException e) {
                // Stopped by StopConnection: no callback.
            }
        }, "smartlink");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void StopConnection() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /** True if the calling worker is still the current attempt, which then ends. */
    private synchronized boolean finish() {
        if (worker != Thread.currentThread()) {
            return false;
        }
        worker = null;
        return true;
    }

    /** A monitor just put into pairing mode: a new MAC and UUID each time, on this machine. */
    private ModuleInfo newMonitor() {
        byte[] mac = new byte[6];
        random.nextBytes(mac);
        mac[0] = (byte) ((mac[0] & 0xfc) | 0x02);
        String macHex = hex(mac);
        byte[] uuid = new byte[8];
        random.nextBytes(uuid);
        String uuidHex = hex(uuid);
        return new ModuleInfo(uuidHex, macHex + ";" + uuidHex, "127.0.0.1");
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
