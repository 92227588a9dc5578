/*
 * Runs the manual access-point setup and the static-IP setup against WifiModuleStandIn, a local
 * server on the default module port started once for the class, and checks the configuration the
 * module received. Also covers static-IP validation messages, typed fields surviving a recreate,
 * and a module reply that arrives late and in two parts. The module's answering state and the
 * ModulePort system property are shared, so the tests that change them set them back.
 */
package inprogress.foobot.setup;

import android.content.Intent;

import com.quarorix.liblabclient.domain.DeviceInfoData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import inprogress.foobot.AppTest;
import inprogress.foobot.R;
import standin.providers.WifiModuleStandIn;

import static inprogress.foobot.setup.SetupWifiTest.runOut;
import static inprogress.foobot.setup.SetupWifiTest.setSsid;
import static inprogress.foobot.setup.SetupWifiTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: manual (access-point) configuration and the static-IP configuration, against the module stand-in. */
public class SetupManualTest extends AppTest {

    /**
     * Static because it is started and stopped by the class-level hooks.
     */
    static WifiModuleStandIn module = new WifiModuleStandIn();

    @BeforeClass
    public static void startModule() throws Exception {
        module.start(WifiModuleStandIn.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopModule() throws Exception {
        module.stop();
    }

    @Test
    public void timeoutLeadsToManualConfigurationThroughTheModule() throws Exception {
        bindRequestService();
        setSsid("home");
        // With pairing mode off the automatic attempt gets no answer, so the countdown can be run
        // out to a timeout.
        com.example.smartlinklib.SmartLinkManipulator.setMonitorInPairingMode(false);
        final SetupActivityLogin login = start(SetupActivityLogin.class, SetupConstants.SETUP_MODE_SETUP);
        login.editPassword.setText("wifi-pass");
        login.onNext(null);
        // Ending the countdown counts as a timeout and moves the flow on.
        runOut(login.countDownDialog);
        // The SSID is switched to the config network before the help screen is followed, which is
        // why that screen finishes right away.
        setSsid(ManualConfigHelpActivity.QUARORIX_CONFIG_SSID);
        assertTrue(follow(login, ManualConfigHelpActivity.class).isFinishing());

        // A second timeout leads to the support screen instead.
        login.onNext(null);
        runOut(login.countDownDialog);
        follow(login, ConfigSupportActivity.class);

        // A third attempt, now on the config network, sends the settings to the module and ends
        // the screen.
        login.onNext(null);
        waitFor("the module's answer", () -> login.isFinishing());
        // The module must have received the SSID and the Wi-Fi password, in that order.
        assertEquals(Arrays.asList("home", "wifi-pass"), module.getConfig());
        SetupActivityFive five = follow(login, SetupActivityFive.class);
        five.onNext(null);
        follow(five, SetupConnectedActivity.class);
    }

    @Test
    public void staticIpIsCheckedAndSentToTheModule() throws Exception {
        final SetupIpConfigActivity ip = start(SetupIpConfigActivity.class, SetupConstants.SETUP_MODE_SETUP);
        // Three fields are bad: "10.0.0" has three parts, the netmask is empty and "dns" is no
        // address; only the gateway is valid. The toast joins the ip, netmask and dns messages in
        // that order with no separator.
        fill(ip, "10.0.0", "", "192.168.1.1", "dns");
        ip.onNext(null);
        assertEquals(ip.getString(R.string.error_setup_ip_invalid) + ip.getString(R.string.error_setup_netmask_invalid)
                + ip.getString(R.string.error_setup_dns_server_invalid), ShadowToast.getTextOfLatestToast());

        fill(ip, "192.168.1.50", "255.255.255.0", "192.168.1.1", "8.8.8.8");
        ip.onNext(null);
        waitFor("the module's answer", () -> ip.isFinishing());
        assertEquals(SetupConstants.RC_CASCADE_FINISH, shadowOf(ip).getResultCode());
        // The uuid the module reports is passed on to step five.
        assertEquals(module.getUuid(), follow(ip, SetupActivityFive.class).deviceInfoData.getUuid());
        // The module gets SSID, password, then address, netmask, gateway and DNS in form order.
        assertEquals(Arrays.asList("home", "pw", "192.168.1.50", "255.255.255.0", "192.168.1.1", "8.8.8.8"), module.getConfig());
        // Waits and runs pending main-thread work so a late error would show; after a successful
        // send there must be none.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(ip.alertDialogError);

        // A silent module must bring up the error dialog; answering is switched back on for later
        // tests.
        module.setAnswering(false);
        final SetupIpConfigActivity silent = start(SetupIpConfigActivity.class, SetupConstants.SETUP_MODE_SETUP);
        fill(silent, "192.168.1.50", "255.255.255.0", "192.168.1.1", "8.8.8.8");
        silent.onNext(null);
        waitFor("the error dialog", () -> silent.alertDialogError != null && silent.alertDialogError.isShowing());
        module.setAnswering(true);
    }

    @Test
    public void typedSettingsOutliveARotation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupIpConfigActivity.class)
                .putExtra("SETUP_MODE", SetupConstants.SETUP_MODE_SETUP).putExtra("DEVICE_INFO_DATA", new DeviceInfoData());
        // setup() gives recreate() a resumed activity to tear down and rebuild.
        ActivityController<SetupIpConfigActivity> ip = Robolectric.buildActivity(SetupIpConfigActivity.class, intent).setup();
        fill(ip.get(), "192.168.1.50", "255.255.255.0", "192.168.1.1", "8.8.8.8");
        // recreate() rebuilds the activity from saved state; ip.get() then returns the new
        // instance.
        ip.recreate();
        assertEquals("192.168.1.50", ip.get().ipQuarorix.getText().toString());
        assertEquals("pw", ip.get().password.getText().toString());
    }

    /** A module whose answer comes after more than 5 s, in two packets. */
    @Test
    public void slowAnswerOfTheModuleIsRead() throws Exception {
        // Kept so the finally block can put the port back.
        String port = System.getProperty("ModulePort");
        // Port 0 picks a free port, bound to loopback with a backlog of one.
        try (final ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the activity's module connection at this server through the ModulePort
            // property.
            System.setProperty("ModulePort", String.valueOf(slow.getLocalPort()));
            new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    // Reads one request line; its content is not checked.
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    OutputStream out = socket.getOutputStream();
                    // First part, then a 6 s pause, longer than the 5 s the test name gives,
                    // before the second part; the reader must wait for and join both.
                    out.write("02:00:00:00:00:01;".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(6000);
                    out.write("00000000000000AB".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // the test fails on its wait
                }
            }).start();
            final SetupIpConfigActivity ip = start(SetupIpConfigActivity.class, SetupConstants.SETUP_MODE_SETUP);
            fill(ip, "192.168.1.50", "255.255.255.0", "192.168.1.1", "8.8.8.8");
            ip.onNext(null);
            waitFor("the module's answer", () -> ip.isFinishing());
            // The uuid expected is the second part's value, the text after the ";" of the first
            // part.
            assertEquals("00000000000000AB", follow(ip, SetupActivityFive.class).deviceInfoData.getUuid());
        } finally {
            System.setProperty("ModulePort", port);
        }
    }

    /**
     * Besides the four address fields, sets SSID "home" and password "pw", the values the module
     * configuration checks expect.
     */
    static void fill(SetupIpConfigActivity ip, String address, String netmask, String gateway, String dns) {
        ip.ssid.setText("home");
        ip.password.setText("pw");
        ip.ipQuarorix.setText(address);
        ip.netmask.setText(netmask);
        ip.gateway.setText(gateway);
        ip.dnsServer.setText(dns);
    }
}
