/*
 * Sends one semicolon-separated configuration command to the module over TCP and reports the mac
 * and uuid it sends back. connect starts ConnectTask on a new thread to open the socket and set
 * the shared fields socket, in, out and connected. onPostExecute then, if connected, starts a
 * second background task. That task sends the message, waits, reads the reply until the stream
 * ends, splits it and calls the listener. If the socket cannot be opened, the listener is never
 * called.
 */
package inprogress.foobot.setup;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

public class TCPClient {

    private static final String TAG = "INPROGRESSDEBUG";
    private Context context;
    InputStream in;
    /**
     * Built once by a constructor and sent once by getMessageFromServer.
     */
    String message = "";
    boolean isIpConfig = false;

    private Socket socket = null;
    private PrintWriter out = null;
    private boolean connected = false;
    private MessageReceiver listener;


    /**
     * For example ssid "S", password "P" and addresses a, b, c, d give the message
     * "w;S;P;a;b;c;d".
     */
    public TCPClient(String ssid, String password, String ipQuarorix, String netmask, String gateway, String dnsServer) {
        isIpConfig = true;
        this.message = "w;"+ssid+";"+password+";"+ipQuarorix+";"+netmask+";"+gateway+";"+dnsServer;
    }



    /**
     * Two-field form without static network settings, for example "w;S;P".
     */
    public TCPClient(String ssid, String password) {
        message = "w;" +  ssid + ";" + password;
    }

    /**
     * Context and listener are stored before the task starts. The custom executor gives each task
     * its own new thread instead of AsyncTask's shared executor.
     */
    public void connect(Context context,MessageReceiver listener) {
        this.context=context;
        this.listener = listener;
        new ConnectTask(context, listener).executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                new Thread(command).start();
            }
        });
    }
    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context
                .WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Does nothing unless a connection was opened. Close errors are ignored, and then connected
     * stays true.
     */
    public void disconnect(Context context) {
        if (connected) {
            try {
                out.close();
                socket.close();
                connected = false;
            } catch (IOException e) {/* eat it */}
        }
    }

    public void send(String command){
        // The command carries the Wi-Fi password, so its content is not logged
        Log.i(TAG,"send command");
        // The command is dropped without notice when no socket is open.
        if(this.connected)
            out.println(command);
    }

    /**
     * Sends the stored message, waits five seconds and reads every byte until the module closes
     * the stream. It returns "No Data" on an I/O error or an interruption.
     */
    public String getMessageFromServer() {

        byte[] buffer = new byte[1024];
        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream(buffer.length);

        int bytesRead;
        try {
            send(message);
            Thread.sleep(5 * 1000);
            // The module ends its reply by closing the connection, so it is read until then.
            while ((bytesRead = in.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            return byteArrayOutputStream.toString("UTF-8");
        } catch (IOException e) {

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return "No Data";
    }


    private class ConnectTask extends AsyncTask<String,Void,Void> {
        private MessageReceiver listener;
        private Context context;

        public ConnectTask(Context context,MessageReceiver listener) {
            this.context = context;
            this.listener = listener;
        }

        private String host;
        private int port;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so the blocking read is moved to another
            // background task.
            if(connected) {
                new AsyncTask<Void,Void,Void>(){

                    @Override
                    protected Void doInBackground(Void... params) {
                        String messageFromServer = getMessageFromServer();
                        Log.i(TAG,"got message from server "+messageFromServer);
                        String uuid = "";
                        String mac = "";
                        try{
                            // A hypothetical reply "m;uRebooting" splits into "m" and
                            // "uRebooting". Splitting the second part on "Rebooting" leaves mac
                            // "m" and uuid "u". The "WiFi" branch works the same way.
                            if(messageFromServer.contains("Rebooting")){
                                String[] fields = messageFromServer.split(";");
                                String[] uuidParts = fields[1].split("Rebooting");
                                mac = fields[0];
                                uuid = uuidParts[0];
                            }else if(messageFromServer.contains("WiFi")){
                                String[] fields = messageFromServer.split(";");
                                String[] uuidParts = fields[1].split("WiFi");
                                mac = fields[0];
                                uuid = uuidParts[0];
                            }else {
                                // A plain "m;u" gives mac "m" and uuid "u"; any fields after the
                                // second are ignored.
                                String[] fields = messageFromServer.split(";");
                                mac = fields[0];
                                uuid = fields[1];
                            }
                        }catch (Exception e){
                            mac = "";
                        }
                        // Called on this background thread, not the main thread.
                        listener.onMessageFromServerReceived(mac,uuid);
                        return null;
                    }
                }.executeOnExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        new Thread(command).start();
                    }
                });
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Host and port can be overridden with the ModuleHost and ModulePort system
                // properties; otherwise the built-in defaults apply.
                this.host=System.getProperty("ModuleHost", "10.10.100.254");
                this.port=Integer.getInteger("ModulePort", 1337);
                socket = new Socket(host, port);

                in = socket.getInputStream();
                out = new PrintWriter(socket.getOutputStream(), true);
                // Set only after both streams exist. Any exception leaves it false, so no read
                // task starts and the listener is never called.
                connected=true;

            } catch (UnknownHostException e) {

            } catch (IOException e) {

            }
            return null;
        }
    }
    /**
     * Implemented by the caller to receive the parsed mac and uuid, which may be empty strings.
     */
    public interface MessageReceiver{
        public void onMessageFromServerReceived(String mac,String uuid);
    }
}
