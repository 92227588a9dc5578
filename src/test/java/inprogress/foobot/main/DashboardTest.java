/*
 * Drives the dashboard end to end under Robolectric. Each test seeds a user and monitors in
 * CloudStandIn, logs in, and goes from WelcomeActivity into MainActivity before using its pages.
 * The helpers chain as openMain, then seed and login, then page. login keeps the RequestService
 * returned by logIn in the static field service, which later steps read for device listeners or
 * the connectivity service. Time moves forward only when the tests idle the main looper, so the
 * app's periodic pollers and timers run without real waiting.
 */
package inprogress.foobot.main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.quarorix.liblabclient.async.StompMessenger;
import com.quarorix.liblabclient.domain.Attribute;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import inprogress.foobot.AppTest;
import inprogress.foobot.R;
import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.main.GetDeviceInfoDataRequest;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.setup.SetupActivityOne;
import inprogress.foobot.startup.WelcomeActivity;
import standin.cloud.CloudStandIn;
import standin.providers.ProvidersStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard jobs, from a stored login (the launcher path) to MainActivity, against the stand-ins. */
public class DashboardTest extends AppTest {


    /**
     * Set only by the outdoor test and left null in every other run, which is why stopProviders
     * checks it before stopping.
     */
    private static ProvidersStandIn providers;
    /**
     * RequestService of the latest login. It is static and shared by the helpers and tests, so
     * each test sets it through login or logIn before reading it.
     */
    private static RequestService service;

    /**
     * Runs once after every test of the class, so a providers server started in one test stays up
     * until the whole class is done.
     */
    @AfterClass
    public static void stopProviders() throws Exception {
        if (providers != null) providers.stop();
    }

    /**
     * Runs seed, then login. daysOld needs at least as many entries as uuids, since seed reads it
     * with the same index.
     */
    static MainActivity openMain(String email, String[] uuids, int... daysOld) throws Exception {
        seed(email, uuids, daysOld);
        return login(email);
    }

    /** A user whose monitors started daysOld[i] days ago. */
    static void seed(String email, String[] uuids, int... daysOld) {
        CloudStandIn.createUser(email, "secret1");
        for (int i = 0; i < uuids.length; i++) {
            // Start time is in epoch seconds: with daysOld 7 it is now minus 604800. The long
            // literal keeps the product from overflowing int. An empty uuids array adds no device,
            // which noMonitorYetOffersToAddOne relies on.
            CloudStandIn.addDevice(email, uuids[i], "Room " + i, System.currentTimeMillis() / 1000 - daysOld[i] * 86400L);
        }
    }

    /** The user is logged in, the launcher path, and reaches the dashboard. */
    static MainActivity login(String email) throws Exception {
        // The login is stored before WelcomeActivity is built, so the activity starts with a
        // logged-in user; follow is then asked for MainActivity specifically.
        service = logIn(email, "secret1");
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // setup() returns before the next screen is known, so the test waits until WelcomeActivity
        // has asked to start another activity.
        waitFor("dashboard", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        return follow(welcome, MainActivity.class);
    }

    /** The monitor's page once its gauges are shown; with show, the pager goes to it. */
    static QuarorixFragment page(MainActivity main, String uuid, boolean show) throws Exception {
        // The adapter is awaited before pages are counted; until it is set, getAdapter() is null
        // and the loop would throw.
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
        waitFor("page of " + uuid, () -> pager.getAdapter() != null);
        // Pages are matched by the uuid in their device info, not by position, so the order in
        // which monitors arrive does not matter.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            QuarorixFragment f = (QuarorixFragment) ((FoobotsPagerAdapter) pager.getAdapter()).getItem(i);
            if (f.getDeviceInfoData().getUuid().equals(uuid)) {
                // ViewPager keeps only neighbouring pages alive by default, so a page further away
                // gets no view unless the pager moves to it first; false disables the scroll
                // animation.
                if (show) pager.setCurrentItem(i, false);
                // The page view and its child gauges view appear at different times, so both are
                // awaited before the fragment is handed back.
                waitFor("gauges of " + uuid, () -> f.getView() != null && f.getGaugesFragment().getView() != null);
                return f;
            }
        }
        // Returned when no page has the uuid; callers that use the result straight away would then
        // throw a NullPointerException.
        return null;
    }

    /**
     * Casts without checking, so an id that is missing or not a TextView throws rather than giving
     * an empty string.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void liveReadingsFillTheGaugesUntilTheMonitorStopsAnswering() throws Exception {
        seed("live@example.com", new String[]{"live-1"}, 7);
        // The temperature attribute is set to Fahrenheit before login, so the small temperature
        // gauge is expected in °F below.
        ClientFactory.buildLoggedUserClient("live@example.com", "live@example.com", "secret1")
                .SetUserAttributes(Collections.singletonList(new Attribute(null, "temperature", "Fahrenheit", "Celsius")));
        MainActivity main = login("live@example.com");
        final GaugesFragment gauges = page(main, "live-1", false).getGaugesFragment();
        final Set<Datapoint> seen = new HashSet<>();
        // the placeholder, the last stored sample, then the monitor's pushes in patate mode
        waitFor("a pushed reading", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the poller asks for patate mode every 10 s
            // add returns false for a datapoint already seen, and && skips the size check then.
            // The wait ends only when the current datapoint is new and at least three different
            // ones have been shown.
            return seen.add(gauges.getCurrentDatapoint()) && seen.size() >= 3;
        });
        Datapoint d = gauges.getCurrentDatapoint();
        View v = gauges.getView();
        // The index is capped at 100 before the label is chosen: up to 25 is Great, up to 50 Good,
        // up to 75 Fair, and above that Poor. A reading of 130 shows 100 Poor.
        int i = Math.min(d.getGlobalIndex().getValue(), 100);
        // Every gauge text is joined with spaces and compared as one line. Temperature arrives in
        // Celsius and is converted, so 21.0 gives 21 * 9 / 5 + 32 = 69.8 °F.
        assertEquals(String.format("%d %s %.1f %s %s %.1f°F %d %%", i, i <= 25 ? "Great" : i <= 50 ? "Good" : i <= 75 ? "Fair" : "Poor",
                d.getParticulateMatter().getValue().floatValue(), d.getVolatileCompound().getValue(), d.getCarbonDioxide().getValue(),
                d.getTemperature().getValue() * 9 / 5 + 32, d.getHumidity().getValue()),
                text(v, R.id.gauge_center_value) + " " + text(v, R.id.gauge_center_label) + " " + text(v, R.id.textViewParticuleMatter) + " "
                + text(v, R.id.textViewVolatileCompounds) + " " + text(v, R.id.textViewCarbonDioxide) + " "
                + text(v.findViewById(R.id.small_gauge_temperature), R.id.smallGaugeText) + " " + text(v.findViewById(R.id.small_gauge_humidity), R.id.smallGaugeText));
        // While readings are arriving, the disconnection panel must stay hidden.
        assertEquals(View.GONE, v.findViewById(R.id.disconnection_error_panel).getVisibility());

        // After CloudStandIn marks the monitor as disconnected, the looper is advanced by 61 s,
        // past a full minute, before the panel is awaited.
        CloudStandIn.setConnected("live-1", false);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitFor("the disconnection panel", () -> gauges.getView().findViewById(R.id.disconnection_error_panel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void liveReadingsResumeWhenTheBrokerConnectionIsMadeAgain() throws Exception {
        MainActivity main = openMain("drop@example.com", new String[]{"drop-1"}, 7);
        final GaugesFragment gauges = page(main, "drop-1", false).getGaugesFragment();
        final Set<Datapoint> seen = new HashSet<>();
        // The same three-reading wait as the live test, so the stream is known to be flowing
        // before the broker link is cut.
        waitFor("a pushed reading", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return seen.add(gauges.getCurrentDatapoint()) && seen.size() >= 3;
        });
        // the connection is lost with its subscriptions; the next poll has to connect again
        Field stomp = RequestService.class.getDeclaredField("stompService"), messenger = StompService.class.getDeclaredField("stompMessenger");
        stomp.setAccessible(true);
        messenger.setAccessible(true);
        ((StompMessenger) messenger.get(stomp.get(service))).disconnect();
        // Pending main-looper work runs first, so the datapoint kept next is the one shown after
        // the drop.
        ShadowLooper.idleMainLooper();
        final Datapoint last = gauges.getCurrentDatapoint();
        waitFor("a reading on the new connection", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Compared by reference, so any new datapoint object ends the wait, even one with the
            // same values.
            return gauges.getCurrentDatapoint() != last;
        });
    }

    @Test
    public void pullToRefreshEndsWithTheMonitorsAnswer() throws Exception {
        MainActivity main = openMain("pull@example.com", new String[]{"pull-1"}, 7);
        QuarorixFragment page = page(main, "pull-1", false);
        // The refresh starts only once RequestService holds a listener for this monitor.
        waitFor("the live stream", () -> service.getDeviceListener("pull-1") != null);
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.update_layout);
        // The spinner is turned on by hand, as a pull gesture would. The test passes only if the
        // page's refresh turns it off again.
        pull.setRefreshing(true);
        page.pullToRefresh();
        waitFor("the refresh end", () -> !pull.isRefreshing());
        // The panel stays hidden, as it should when the monitor answered the refresh.
        assertEquals(View.GONE, page.getGaugesFragment().getView().findViewById(R.id.disconnection_error_panel).getVisibility());
    }

    @Test
    public void closedDashboardNoLongerHearsTheService() throws Exception {
        seed("gone@example.com", new String[]{"gone-1"}, 7);
        service = logIn("gone@example.com", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false); // as the system does
        // MainActivity is built directly and its controller is kept, so the test can take it
        // through pause, stop and destroy.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        page(main.get(), "gone-1", false);
        // The full teardown runs before the test listener is added, so only listeners that outlive
        // the activity remain on the service.
        main.pause().stop().destroy();
        final AtomicInteger infos = new AtomicInteger();
        // Counts only onUserInfo; the other callbacks keep the defaults of RequestServiceListener.
        service.startListening(new RequestServiceListener() {
            public void onUserInfo() {
                infos.incrementAndGet();
            }
        });
        service.authenticateUser(); // the user info goes to every listener, then each home task is queued
        // The wait ends only when this listener has been told exactly twice at the moment it is
        // checked; a count that jumps past 2 never matches.
        waitFor("the user info", () -> infos.get() == 2);
        final AtomicBoolean done = new AtomicBoolean();
        // Queued after the home tasks. Both callbacks set done, so a failing request still ends
        // the wait.
        service.addRequestToQueue(new GetDeviceInfoDataRequest("gone-1", new Request.RequestListener() {
            public void onSuccess(Object... r) {
                done.set(true);
            }

            public void onFailure(Object... e) {
                done.set(true);
            }
        }));
        waitFor("the queued home tasks", done::get);
        ShadowLooper.idleMainLooper();
        // Running the home tasks must not leave a device listener for the destroyed dashboard's
        // monitor.
        assertEquals(null, service.getDeviceListener("gone-1"));
    }

    @Test
    public void swipeGoesToTheNextMonitorAndShowsItsName() throws Exception {
        MainActivity main = openMain("two@example.com", new String[]{"two-1", "two-2"}, 7, 7);
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
        page(main, "two-1", false);
        int w = pager.getWidth(), y = 5; // on the name, above the gauges
        long t = SystemClock.uptimeMillis();
        // The swipe runs right to left along the name strip. It starts at 90% of the width, moves
        // 10% every 10 ms for eight steps down to 10% at t + 80, and lifts at t + 90.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // One second of looper time lets the pager finish settling on the next page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        // The second page must show its monitor's name in an overlay that is visible and fading in
        // or out with an AlphaAnimation.
        QuarorixFragment second = (QuarorixFragment) ((FoobotsPagerAdapter) pager.getAdapter()).getItem(1);
        TextView overlay = (TextView) second.getView().findViewById(R.id.quarorix_name_overlay);
        assertEquals(second.getDeviceInfoData().getName(), overlay.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(overlay.getAnimation() instanceof AlphaAnimation);
    }

    @Test
    public void tapOnTheIndexOpensItsDetailsAndASecondTapOrBackClosesThem() throws Exception {
        // One day old, so the monitor is still warming up and the details are expected to say so.
        MainActivity main = openMain("tap@example.com", new String[]{"tap-1"}, 1);
        final GaugesFragment gauges = page(main, "tap-1", false).getGaugesFragment();
        View v = gauges.getView();
        // Kept by reference to detect when the fragment receives a newer device info object.
        final Object info = gauges.getDeviceInfoData();
        tapCentre(v);
        View panel = v.findViewById(R.id.indoor_details_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewGroup tabs = (ViewGroup) panel.findViewById(R.id.details_tab_bar);
        // The details panel has exactly three tabs, and the third is opened.
        assertEquals(3, tabs.getChildCount());
        tabs.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String shown = visibleTexts(main);
        assertTrue(shown, shown.contains("Sensors warming up: first values soon"));
        assertTrue(shown, shown.contains("Open your windows for 10 minutes every day to renew the air."));
        // The closing tap waits until fresh device info has replaced the first one, so the panel
        // is closed on the refreshed page.
        waitFor("fresh device info", () -> gauges.getDeviceInfoData() != info);
        tapCentre(v);
        assertEquals(View.GONE, panel.getVisibility());
        // A third tap reopens the panel, and back must then close it instead of leaving the screen
        // open.
        tapCentre(v);
        main.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Taps at half the centre view's width on both axes, in the gauge's own coordinates; a 200 px
     * centre is tapped at (100, 100).
     */
    private static void tapCentre(View gaugesView) {
        View gauge = gaugesView.findViewById(R.id.rounded_gauge);
        float c = gauge.findViewById(R.id.gauge_center).getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        gauge.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c, c, 0));
        gauge.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c, c, 0));
        // View posts its click on ACTION_UP, so the looper is idled to run it before callers check
        // the panel.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void outdoorTabShowsTheCityAndIndexOnlyInListedCountries() throws Exception {
        // The providers server is started here and stopped only by stopProviders after the whole
        // class.
        providers = new ProvidersStandIn();
        providers.start();
        // An outdoor place at the same coordinates as out-1, with the value 70.
        providers.breezoMeter.addPlace("Lyon", 45.76, 4.84, 70);
        // Three monitors placed in France, China and Spain. The French and Spanish pages should
        // offer the outdoor tab and the Chinese page should not.
        seed("out@example.com", new String[]{"out-1", "out-2", "out-3"}, 7, 7, 7);
        CloudStandIn.setGeoLocation("out-1", 45.76, 4.84, "Lyon", "FR");
        CloudStandIn.setGeoLocation("out-2", 39.90, 116.40, "Beijing", "CN");
        CloudStandIn.setGeoLocation("out-3", 40.42, -3.70, "Madrid", "ES");
        MainActivity main = login("out@example.com");
        final QuarorixFragment lyon = page(main, "out-1", false);
        waitFor("the outdoor tab", () -> lyon.getView().findViewById(R.id.indoor_outdoor_radio_group).getVisibility() == View.VISIBLE);
        lyon.getView().findViewById(R.id.outdoor_tab).performClick();
        final View out = outdoor(lyon).getView();
        // The outdoor gauge fills in later, so its centre value is awaited.
        waitFor("the outdoor index", () -> text(out, R.id.gauge_center_value).equals("30"));
        assertEquals("Lyon", text(out, R.id.outdoor_city_text_view));
        // The charts button is hidden while the outdoor tab is shown.
        assertEquals(View.GONE, main.findViewById(R.id.charts_button).getVisibility());
        QuarorixFragment beijing = page(main, "out-2", false);
        // The Beijing page keeps the indoor/outdoor switch INVISIBLE rather than GONE, and no
        // OutdoorFragment is ever attached to it.
        assertEquals(View.INVISIBLE, beijing.getView().findViewById(R.id.indoor_outdoor_radio_group).getVisibility());
        assertEquals(null, outdoor(beijing));
        // The Madrid page is the third one and lies beyond the pager's neighbouring pages, so show
        // moves the pager there to give it a view.
        final QuarorixFragment madrid = page(main, "out-3", true);
        waitFor("the outdoor tab in Spain", () -> madrid.getView().findViewById(R.id.indoor_outdoor_radio_group).getVisibility() == View.VISIBLE);
    }

    /**
     * Returns the first OutdoorFragment among the page's child fragments, or null when none is
     * attached.
     */
    static OutdoorFragment outdoor(QuarorixFragment page) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof OutdoorFragment) return (OutdoorFragment) f;
        }
        return null;
    }

    @Test
    public void chatDuringWarmUpOtherwiseContactForm() throws Exception {
        // help-1 is one day old and help-2 seven, so the same chat button leads to two different
        // screens.
        MainActivity main = openMain("help@example.com", new String[]{"help-1", "help-2"}, 1, 7);
        page(main, "help-1", true);
        main.findViewById(R.id.chat_button).performClick();
        follow(main, ZopimChatActivity.class);
        // The chat visitor is filled in with the logged-in user's email.
        assertEquals("help@example.com", ZopimChat.getVisitorInfo().getEmail());
        page(main, "help-2", true);
        main.findViewById(R.id.chat_button).performClick();
        follow(main, ContactZendeskActivity.class);
        assertEquals("help@example.com", ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getEmail());
    }

    @Test
    public void noMonitorYetOffersToAddOne() throws Exception {
        // No uuids and no ages, so the user has no monitor at all.
        final MainActivity main = openMain("none@example.com", new String[0]);
        waitFor("the add view", () -> main.findViewById(R.id.add_quarorix_layout).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.add_quarorix_button).performClick();
        Intent next = shadowOf(main).peekNextStartedActivity();
        // Setup is started in the mode for adding a monitor to a connected account.
        assertEquals("SETUP_MODE_ADD_QUARORIX_CONNECTED", next.getStringExtra("SETUP_MODE"));
        follow(main, SetupActivityOne.class);
    }

    @Test
    public void lostConnectionShowsTheWarning() throws Exception {
        MainActivity main = openMain("lost@example.com", new String[]{"lost-1"}, 7);
        page(main, "lost-1", false);
        // The ConnectivityManager comes from the service's context. Both mobile and Wi-Fi are
        // marked disconnected, so no network type is left up.
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS); // the service tests the network every 15 s
        waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The latest dialog must carry this exact title.
        assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
