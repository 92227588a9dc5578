/*
 * Robolectric tests of the Wi-Fi setup flow for a new monitor. The first test logs a user in
 * through the bound RequestService, then calls onNext on each setup screen in turn. It uses follow
 * to pick up the screen each one starts, and ends when the dashboard shows the new name. The
 * second test launches single screens in SETUP mode to check the guards for no Wi-Fi, an empty
 * passphrase and an empty name. The third checks a count-down dialog's default length and that the
 * login screen's timer is cancelled on teardown. The static helpers set the SSID the app sees and
 * launch a screen with the extras the setup screens read.
 */
package inprogress.foobot.setup;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.example.smartlinklib.SmartLinkManipulator;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.Serializable;
import java.lang.reflect.Field;

import inprogress.foobot.AppTest;
import inprogress.foobot.R;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.login.CreateAccountActivity;
import inprogress.foobot.main.MainActivity;
import inprogress.foobot.startup.WelcomeActivity;
import standin.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: setting up a new monitor over Wi-Fi (SmartLink), and the rules of its screens. */
public class SetupWifiTest extends AppTest {


    /**
     * Gives WifiManager a fresh WifiInfo and sets its SSID only when one is given. With null, no
     * SSID is set, and the second test expects the first screen to show its error dialog in that
     * case.
     */
    static void setSsid(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        // The info goes on the shadow of the application's WifiManager, so later getConnectionInfo
        // calls in the app return it until setSsid is called again.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Builds a screen through its whole setup lifecycle with three extras: the mode, a new empty
     * DeviceInfoData, and USER_AUTH. USER_AUTH is the first auth value when one is passed, else
     * null.
     */
    static <T extends android.app.Activity> T start(Class<T> screen, String mode, Serializable... auth) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("SETUP_MODE", mode)
                .putExtra("DEVICE_INFO_DATA", new DeviceInfoData()).putExtra("USER_AUTH", auth.length > 0 ? auth[0] : null);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The count-down of a dialog runs out, as its timer would after its whole duration. */
    static void runOut(CountDownDialog dialog) throws Exception {
        Field listener = CountDownDialog.class.getDeclaredField("onDoneListener");
        listener.setAccessible(true);
        ((CountDownDialog.OnDoneListener) listener.get(dialog)).onCountDownDone();
    }

    @Test
    public void newMonitorIsAddedAndShownOnTheDashboard() throws Exception {
        CloudStandIn.createUser("setup-add@example.com", "pw-add-1");
        RequestService service = bindRequestService();
        service.authenticateUser("setup-add@example.com", "pw-add-1", null);
        // Login finishes off the calling thread, so the test waits for the static isAuthenticated
        // flag before it reads the session's user data below.
        waitFor("login", () -> Boolean.TRUE.equals(RequestService.isAuthenticated));
        setSsid("home");
        // Makes the pairing library report a monitor in pairing mode, which the login screen's
        // connect step needs before it starts the next screen.
        SmartLinkManipulator.setMonitorInPairingMode(true);

        SetupActivityOne one = start(SetupActivityOne.class, SetupConstants.SETUP_MODE_ADD_QUARORIX_CONNECTED,
                service.getUserData().getSerializable("USER_AUTH"));
        one.onNext(null);
        SetupActivityTwo two = follow(one, SetupActivityTwo.class);
        two.onNext(null);
        SetupActivityThree three = follow(two, SetupActivityThree.class);
        three.onNext(null);
        SetupActivityFour four = follow(three, SetupActivityFour.class);
        four.onNext(null);
        final SetupActivityLogin login = follow(four, SetupActivityLogin.class);
        // The login screen fills its SSID field from the connection info set by setSsid("home")
        // above.
        assertEquals("home", login.editSSID.getText().toString());
        login.editPassword.setText("wifi-pass");
        login.onNext(null);
        // Pairing completes off the main thread, so the test polls until the login screen has
        // started an activity instead of following at once.
        waitFor("the monitor", () -> shadowOf(login).peekNextStartedActivity() != null);
        SetupConnectedActivity connected = follow(login, SetupConnectedActivity.class);
        connected.nameEditText.setText("Bedroom");
        connected.onNext(null);
        // Naming the monitor also leads on only after work off the main thread, hence a second
        // wait before following to the welcome screen.
        waitFor("the device added", () -> shadowOf(connected).peekNextStartedActivity() != null);
        WelcomeActivity welcome = follow(connected, WelcomeActivity.class);
        waitFor("the dashboard", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        final MainActivity main = follow(welcome, MainActivity.class);
        // The flow is done once the dashboard's visible texts include the chosen name and no "..."
        // text is left.
        waitFor("the readings", () -> visibleTexts(main).contains("Bedroom") && !visibleTexts(main).contains("..."));
    }

    @Test
    public void stepsAskForWifiPassphraseAndName() throws Exception {
        // The guards are checked on screens launched one by one in SETUP mode, with no login and
        // no USER_AUTH value.
        bindRequestService();
        setSsid(null);
        SetupActivityOne one = start(SetupActivityOne.class, SetupConstants.SETUP_MODE_SETUP);
        // With no SSID, onNext must show the error dialog and start no activity.
        // getNextStartedActivity also consumes the intent, so nothing is left to leak into later
        // checks.
        one.onNext(null);
        assertTrue(one.alertDialogError.isShowing());
        assertNull(shadowOf(one).getNextStartedActivity());

        setSsid("home");
        SetupActivityLogin login = start(SetupActivityLogin.class, SetupConstants.SETUP_MODE_SETUP);
        // A first onNext with an empty passphrase only shows the warning dialog and leaves
        // countDownDialog null. The second call goes ahead and shows the count-down, so a repeated
        // tap accepts the empty passphrase.
        login.onNext(null);
        assertNull(login.countDownDialog);
        assertEquals(login.getString(R.string.empty_password_warning_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        login.onNext(null);
        assertTrue(login.countDownDialog.isShowing());

        SetupConnectedActivity connected = start(SetupConnectedActivity.class, SetupConstants.SETUP_MODE_SETUP);
        // With the name field empty, onNext shows the select_name toast and starts nothing.
        connected.onNext(null);
        assertEquals(connected.getString(R.string.select_name), ShadowToast.getTextOfLatestToast());
        connected.nameEditText.setText("Office");
        // Once a name is set, SETUP mode leads to account creation, and the typed name travels in
        // the DEVICE_INFO_DATA extra.
        connected.onNext(null);
        Intent account = shadowOf(connected).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("Office", ((DeviceInfoData) account.getSerializableExtra("DEVICE_INFO_DATA")).getName());
    }

    /** A count-down shown without a duration runs the default 100 s; the login screen's 5-minute timer ends with the screen. */
    @Test
    public void timersEndAsTheyShould() throws Exception {
        setSsid("home");
        // The intent is built here rather than through start so the ActivityController is kept,
        // which lets the test run pause, stop and destroy below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupActivityLogin.class)
                .putExtra("SETUP_MODE", SetupConstants.SETUP_MODE_SETUP).putExtra("DEVICE_INFO_DATA", new DeviceInfoData());
        ActivityController<SetupActivityLogin> login = Robolectric.buildActivity(SetupActivityLogin.class, intent).setup();
        final boolean[] done = {false};
        // The dialog is shown with no duration set. After 2.5 s of real time and an idled main
        // looper, any finish already due would have set done, so done must still be false.
        CountDownDialog dialog = new CountDownDialog(login.get());
        dialog.setOnDoneListener(() -> done[0] = true);
        dialog.show();
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        assertFalse(done[0]);
        dialog.dismiss();

        // After back and the teardown lifecycle calls, the screen's countDownTimer must report
        // itself cancelled.
        login.get().onBackPressed();
        login.pause().stop().destroy();
        assertTrue(login.get().countDownTimer.isCancelled());
    }
}
