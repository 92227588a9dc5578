/*
 * Tests the account screens under Robolectric against users made in CloudStandIn. It covers the
 * splash and welcome path with a stored session or without a network, and the welcome choices. It
 * also covers a touch code that switches the server environment, login, forgotten password,
 * account creation with its field checks, the terms links and logout. Several tests clear static
 * state, such as RequestService.isAuthenticated and User's client, to act out a fresh start of the
 * app. The @After method puts ClientFactory back on PROD.
 */
package inprogress.foobot.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import inprogress.foobot.AppTest;
import inprogress.foobot.R;
import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.evaluation.DidYouKnowActivity;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.main.MainActivity;
import inprogress.foobot.model.User;
import inprogress.foobot.oldstartup.ShowNewVersionActivity;
import inprogress.foobot.settings.SettingsActivity;
import inprogress.foobot.setup.SetupActivityOne;
import inprogress.foobot.startup.IveAQuaroRixActivity;
import inprogress.foobot.startup.SplashScreen;
import inprogress.foobot.startup.WelcomeActivity;
import inprogress.foobot.tutorial.TutorialActivity;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;
import standin.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: start, welcome, log in, forgotten password, create an account, terms, log out. */
public class AccountTest extends AppTest {


    /**
     * The password of every user this class makes; keptPassword searches the preferences for it.
     */
    private static final String PW = "secret12";
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void prod() {
        ClientFactory.setEnvironment(Environment.PROD);
    }

    @Test
    public void storedLoginOpensMainByItselfUntilLogout() throws Exception {
        // Logs in, then clears the static auth state and user client to act out a restart.
        // WelcomeActivity must then reach MainActivity from the stored session alone.
        String email = user("start");
        end(logIn(email, PW));
        assertFalse(keptPassword());
        RequestService.isAuthenticated = null; // the next run of the app: the stored session, no password
        User.setUserClient(null);
        WelcomeActivity welcome = launch();
        started(welcome);
        follow(welcome, MainActivity.class);
        Intercom.client().registerIdentifiedUser(new Registration().withUserId(email)); // as LoginOkActivity does

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.logout_button).performClick();
        assertEquals(WelcomeActivity.ACTION_GO_TO_LOGIN, shadowOf(settings).peekNextStartedActivity().getAction());
        // Logout goes to WelcomeActivity with ACTION_GO_TO_LOGIN, which passes straight on to
        // IveAQuaroRixActivity.
        follow(follow(settings, WelcomeActivity.class), IveAQuaroRixActivity.class);
        assertNull(Intercom.client().getUserId());
        // Both preferences must be empty; the concatenation equals "" only if each part is an
        // empty string.
        assertEquals("", Preferences.getPreference(app, "PASSWORD") + Preferences.getPreference(app, "JSON_SESSION"));

        RequestService.isAuthenticated = null; // the next run of the app
        WelcomeActivity again = launch();
        // After logout, a fresh start stays on the welcome screen: three seconds of main-looper
        // time pass and nothing is started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void offlineStartShowsNoConnection() throws Exception {
        // Turns off the default network before the splash runs, so the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        WelcomeActivity welcome = launch();
        // The field is a Boolean; the wait ends only when it holds Boolean.FALSE, not while it is
        // null.
        waitFor("network down", () -> RequestService.isNetworkAvailable == Boolean.FALSE);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No connection", shadowOf(dialog).getTitle().toString());
        // With no network, the button shows a toast instead of starting the next screen.
        welcome.goToIveAQuarorix(null);
        assertEquals(app.getString(R.string.splash_no_connection_state), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void welcomeLeadsOnAndTouchCodeCyclesEnvironment() throws Exception {
        WelcomeActivity welcome = launch();
        // A stored environment that the touch code must clear once it switches.
        Preferences.setPreference(app, "ENVIRONMENT", "PROD"); // stored by an earlier login
        welcome.goToAirEvaluation(null);
        follow(welcome, DidYouKnowActivity.class);
        welcome.goToIveAQuarorix(null);
        IveAQuaroRixActivity ive = follow(welcome, IveAQuaroRixActivity.class);
        // Each button handler of IveAQuaroRixActivity is called directly and the screen it starts
        // is taken; the setup screen gets SETUP_MODE_SETUP.
        ive.LogIn(null);
        follow(ive, LoginActivity.class);
        ive.SetupQuarorix(null);
        assertEquals("SETUP_MODE_SETUP", follow(ive, SetupActivityOne.class).getIntent().getStringExtra("SETUP_MODE"));
        ive.LogInFacebook(null);
        assertEquals("Not yet implemented", ShadowToast.getTextOfLatestToast());

        View layout = ive.findViewById(R.id.iveQuaroRixActivityLayout);
        // Each full sequence (up, up, down, down, left, right, left, right) moves to the next
        // environment: UAT, then TEST, then PROD. The setup button turns red, cyan and orange in
        // turn, and the stored ENVIRONMENT preference is cleared.
        Environment[] envs = {Environment.UAT, Environment.TEST, Environment.PROD};
        int[] colours = {R.drawable.button_red, R.drawable.button_cyan, R.drawable.button_orange};
        for (int i = 0; i < envs.length; i++) {
            swipes(layout, 2, 2, 3, 3, 0, 1, 0, 1);
            assertEquals(envs[i], ClientFactory.getEnvironment());
            assertEquals(colours[i], shadowOf(ive.findViewById(R.id.buttonSetup).getBackground()).getCreatedFromResId());
            assertEquals("New environment is now : " + envs[i].GetHost(), ShadowToast.getTextOfLatestToast());
            assertEquals("", Preferences.getPreference(app, "ENVIRONMENT"));
        }
        // A wrong sequence, up then left, fails with a toast.
        swipes(layout, 2, 0);
        assertEquals("Konami code failed, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithWrongThenRightPasswordOpensTutorialThenMain() throws Exception {
        // The wrong password comes first: a login_failed toast appears and the screen stays open
        // for another try.
        String email = user("login");
        CloudStandIn.addDevice(email, "login-" + System.nanoTime(), "Office", System.currentTimeMillis() / 1000 - 86400);
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.editTextCreateUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextCreatePassword)).setText("wrong-pw");
        login.findViewById(R.id.loginButton).performClick();
        waitFor("login_failed", () -> app.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.editTextCreatePassword)).setText(PW);
        login.findViewById(R.id.loginButton).performClick();
        // With the right password, LoginActivity, LoginOkActivity, TutorialActivity and
        // MainActivity follow each other, and the dashboard lists the monitor named Office.
        started(login);
        LoginOkActivity ok = follow(login, LoginOkActivity.class);
        // By this point the email is registered as the Intercom user.
        assertEquals(email, Intercom.client().getUserId());
        started(ok);
        TutorialActivity tutorial = follow(ok, TutorialActivity.class);
        tutorial.findViewById(R.id.tutorial_continue_button).performClick();
        MainActivity main = follow(tutorial, MainActivity.class);
        waitFor("the device on the dashboard", () -> visibleTexts(main).contains("Office"));
    }

    @Test
    public void loginTappedAfterTheServiceWentAwayShowsNoDialog() throws Exception {
        // Every bound service connection is told its service went away; a login tap afterwards
        // must open no dialog.
        LoginActivity login = loginScreen();
        for (ServiceConnection connection : shadowOf((Application) app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        login.findViewById(R.id.loginButton).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newVersionStoreButtonWithoutAStoreAppKeepsTheNotice() {
        ShowNewVersionActivity notice = Robolectric.buildActivity(ShowNewVersionActivity.class).setup().get();
        // With activity checks on, no store app resolves the intent, and the notice must stay open
        // rather than finish.
        shadowOf((Application) app).checkActivities(true);
        notice.findViewById(R.id.tutorial_skip_button).performClick();
        assertFalse(notice.isFinishing());
    }

    @Test
    public void forgottenPasswordIsRecordedOrRefused() throws Exception {
        // A known address gets password_forgotten_done. An address made unique by nanoTime, and
        // never created, gets password_forgotten_failed.
        String email = user("forgot");
        LoginActivity login = loginScreen();
        forgotten(login, email);
        waitFor("done toast", () -> app.getString(R.string.password_forgotten_done).equals(ShadowToast.getTextOfLatestToast()));

        forgotten(login, "nobody-" + System.nanoTime() + "@mail.example");
        waitFor("failed toast", () -> app.getString(R.string.password_forgotten_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createAccountChecksFieldsThenCreatesAddsMonitorAndLogsIn() throws Exception {
        RequestService service = bindRequestService();
        String email = "new-" + System.nanoTime() + "@mail.example", uuid = "new-" + System.nanoTime();
        DeviceInfoData device = new DeviceInfoData();
        device.setUuid(uuid);
        device.setName("Kitchen");
        Intent intent = new Intent(app, CreateAccountActivity.class).putExtra("DEVICE_INFO_DATA", device);
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
        TextView error = create.findViewById(R.id.textViewError);
        // Each row holds an email, a password and the expected error: an empty email, a malformed
        // one, a 5-character password and a 21-character one. PW, with 8 characters, passes.
        Object[][] cases = {{"", PW, R.string.username_or_password_empty}, {"not-an-email", PW, R.string.error_email_invalid},
                {email, "12345", R.string.error_password_invalid}, {email, "123456789012345678901", R.string.error_password_invalid}};
        for (Object[] c : cases) {
            fill(create, (String) c[0], (String) c[1]);
            assertEquals(app.getString((Integer) c[2]), error.getText().toString());
        }
        // Valid fields create the account, add the monitor passed in DEVICE_INFO_DATA, log in and
        // open TutorialActivity. No preference may then hold the password.
        fill(create, email, PW);
        started(create);
        follow(create, TutorialActivity.class);
        assertFalse(keptPassword());
        // The account's first monitor must keep the uuid and name of the extra.
        DeviceInfoData added = ((List<DeviceInfoData>) service.getUserData().getSerializable("DEVICE_INFO_DATA_LIST")).get(0);
        assertEquals(uuid + " Kitchen", added.getUuid() + " " + added.getName());

        // A second creation with the same email fails and shows fail_to_create in the error text.
        CreateAccountActivity again = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
        fill(again, email, PW);
        TextView againError = again.findViewById(R.id.textViewError);
        waitFor("fail_to_create", () -> app.getString(R.string.fail_to_create).equals(againError.getText().toString()));
    }

    @Test
    public void termsAndLicenceOpenThePdfs() throws Exception {
        // The terms text carries two links, in order; each must open a PDF view of its asset.
        bindRequestService();
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        TextView terms = create.findViewById(R.id.termsOfUse);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        String[][] expected = {{"Terms of service", "terms_of_service.pdf"}, {"User license", "end_user_license_agreement.pdf"}};
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            links[i].onClick(terms);
            Intent view = shadowOf(create).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
            // The opened file must have as many bytes as the asset stream reports available.
            assertEquals(app.getAssets().open(expected[i][1]).available(), new File(view.getData().getPath()).length());
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app here opens PDFs
        links[0].onClick(terms);
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    /** Whether any stored preference holds the password in plain text. */
    private boolean keptPassword() {
        // True if any stored key or value, in the map's text form, contains PW.
        return Preferences.getInstance(app).getAll().toString().contains(PW);
    }

    private static String user(String name) {
        // nanoTime makes each call give a distinct address, so users from earlier tests and runs
        // do not collide.
        String email = name + "-" + System.nanoTime() + "@mail.example";
        CloudStandIn.createUser(email, PW);
        return email;
    }

    private static WelcomeActivity launch() {
        bindRequestService();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Lets 1600 ms of main-looper time pass before the WelcomeActivity that the splash started
        // is taken.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        return follow(splash, WelcomeActivity.class);
    }

    /** Waits until the screen has started an activity. */
    private static void started(Activity from) throws Exception {
        // peek leaves the intent in place, so a later follow can still take it.
        waitFor("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
    }

    private static LoginActivity loginScreen() {
        bindRequestService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs pending main-thread work before the screen is used.
        ShadowLooper.idleMainLooper();
        return login;
    }

    private static void forgotten(LoginActivity login, String email) {
        // Opens the forgotten-password dialog, types the address and confirms it.
        login.findViewById(R.id.passwordForgottenButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUsernameInput)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void fill(CreateAccountActivity create, String email, String password) {
        ((EditText) create.findViewById(R.id.editTextCreateUsername)).setText(email);
        ((EditText) create.findViewById(R.id.editTextCreatePassword)).setText(password);
        // Calls the Next handler directly with a null view, as no real click reaches it here.
        create.onNext(null);
    }

    /** Swipes of the touch code (0 left, 1 right, 2 up, 3 down) on an empty part of the screen. */
    private static void swipes(View v, int... directions) {
        // Each swipe presses at (160, 5) and lifts 100 px away at event time 50. Left and right
        // change x, up lowers y and down raises it; e.g. direction 3 lifts at (160, 105).
        for (int d : directions) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 5, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 160 + (d == 0 ? -100 : d == 1 ? 100 : 0),
                    5 + (d == 2 ? -100 : d == 3 ? 100 : 0), 0));
        }
    }
}
