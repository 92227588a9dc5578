/*
 * Starts and stops a SmartLinkManipulator session that is given an SSID and password, and reports
 * a discovered module back through a Receiver. initConnection and switchToAPMode each act as a
 * toggle: a call while idle starts a session and sets isConnecting, and a call while connecting
 * stops it. Library callbacks are posted onto handler, so state changes and Receiver calls run on
 * the thread that created this object. getSSID is a separate static helper that reads the phone's
 * current Wi-Fi name.
 */
package inprogress.foobot.setup;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;

import inprogress.foobot.model.ActiveQuarorix;

import java.net.SocketException;
import java.net.UnknownHostException;

public class QuarorixConnection {
    /**
     * Guards the toggle in both start methods. It is cleared by a timeout, by onConnectOk and by a
     * stop call.
     */
    boolean isConnecting = false;
    /**
     * Only switchToAPMode sets it and nothing clears it, so after that call this instance no
     * longer passes timeouts to the receiver.
     */
    boolean isIpconfig = false;
    Context context;
    Receiver receiver;


    public QuarorixConnection(Context context, Receiver receiver) {
        this.context = context;
        this.receiver = receiver;
    }



    SmartLinkManipulator smartLinkManipulator;

    /**
     * A Handler built without arguments binds to the Looper of the thread that constructs it, so
     * this object must be created on a thread that has a Looper, normally the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }

        }

    };

    SmartLinkManipulator.ConnectCallBack callback = new SmartLinkManipulator.ConnectCallBack() {
        @Override
        public void onConnectTimeOut() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isConnecting = false;
                    if(!isIpconfig){
                        receiver.timeout();
                    }
                }
            });
        }

        @Override
        public void onConnect(final ModuleInfo moduleInfo) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("bigint INPROGRESSDEBUG", "Discover device :  " + moduleInfo.getMid() + ", mac : " + moduleInfo.getMac() + ", IP :" + moduleInfo.getModuleIP());

                    // The module's mac field is expected as "mac;uuid": for "AA11;1234", macAddr
                    // is "AA11" and uuid is "1234". Without a ';', reading parts[1] throws
                    // ArrayIndexOutOfBoundsException.
                    String[] parts = moduleInfo.getMac().split(";");
                    String macAddr = parts[0];
                    String uuid = parts[1];

                    // If there is no active Quarorix, only the uuid is kept, in a temporary slot,
                    // and the mac and IP are dropped.
                    if(ActiveQuarorix.getInstance() != null){
                        ActiveQuarorix.getInstance().setMac(macAddr);
                        ActiveQuarorix.getInstance().setIpAddress(moduleInfo.getModuleIP());
                        ActiveQuarorix.getInstance().setUuid(parts[1]);
                    }else{
                        ActiveQuarorix.setTmpUuid(parts[1]);
                    }

                    // The receiver gets the split values in both branches.
                    receiver.onConnectionOK(macAddr, uuid);

                }
            });
        }

        @Override
        public void onConnectOk() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("INPROGRESSDEBUG", "on connection ok");
                    isConnecting = false;
                }
            });
        }
    };


    public void initConnection(String ssid, String password) {
        if (!isConnecting) {
            isConnecting = true;
            Log.d("INPROGRESSDEBUG", "isConnected");
            smartLinkManipulator = SmartLinkManipulator.getInstence();

            // Only the password is trimmed; the SSID is passed on as given.
            String trimmedPassword = password.trim();

            handler.sendEmptyMessage(1);

            try {
                // A SocketException or UnknownHostException here is only printed, and
                // Startconnection still runs afterwards.
                smartLinkManipulator.setConnection(ssid, trimmedPassword, context);
            } catch (SocketException e1) {
                e1.printStackTrace();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            smartLinkManipulator.Startconnection(callback);

            Log.d("INPROGRESSDEBUG", "start");

        } else {
            // Stop branch, reached when a session is already running, so a second call acts as a
            // cancel.
            smartLinkManipulator.StopConnection();
            handler.sendEmptyMessage(2);
            isConnecting = false;
        }
    }

    public void switchToAPMode() {
        if (!isConnecting) {
            isConnecting = true;
            isIpconfig = true;
            smartLinkManipulator = SmartLinkManipulator.getInstence();

            handler.sendEmptyMessage(1);
            try {
                // Uses the shared configuration SSID with an empty password;
                // ManualConfigHelpActivity compares the phone's SSID with the same constant.
                smartLinkManipulator.setConnection(ManualConfigHelpActivity.QUARORIX_CONFIG_SSID, "", context);
            } catch (SocketException e1) {
                e1.printStackTrace();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            smartLinkManipulator.Startconnection(callback);
            try {
                // Blocks the calling thread for one second after the session starts, before
                // returning.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            smartLinkManipulator.StopConnection();
            handler.sendEmptyMessage(2);
            isConnecting = false;
        }
    }

    /**
     * Try to get the current wifi SSID from Android
     *
     * @return an SSID, or null if it couldn't be retrieved.
     */
    public static String getSSID(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            Log.w("bigint", "No WIFI_SERVICE");
            return null;
        }
        WifiInfo info = wm.getConnectionInfo();
        if (info == null) {
            Log.w("bigint", "No ConnectionInfo");
            return null;
        }
        String ssid = info.getSSID();
        Log.i("bigint", "got wifi SSID " + ssid);
        if (ssid == null)
            return null;
        // Android returns this placeholder when it cannot read the SSID, so it is mapped to null
        // like the other failures.
        if (ssid.equals("<unknown ssid>"))
            return null;
        // Strip leading and trailing quotes
        if ((ssid.length() > 2) && (ssid.charAt(0) == '"') && (ssid.charAt(ssid.length() - 1) == '"'))
            ssid = ssid.substring(1, ssid.length() - 1);
        // Quotes are stripped only when both ends have one and the length is over 2: "\"Home\""
        // becomes "Home", while "\"\"" comes back unchanged.
        return ssid;
    }


    /**
     * Implemented by the caller, and both methods run on the handler's thread. onConnectionOK is
     * called for each onConnect callback, and timeout only while isIpconfig is false.
     */
    public interface Receiver {
        public void onConnectionOK(String macAddress, String uuid);
        public void timeout();
    }
}
