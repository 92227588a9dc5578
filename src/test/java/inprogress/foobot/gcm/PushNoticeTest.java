/*
 * Tests push notices end to end under Robolectric. The service started with the app obtains a
 * token, which reaches the account's push tokens after login and leaves them at logout. A
 * delivered push becomes a notification whose tap opens MainActivity. The payload, a JSON object
 * holding username, uuid and optional fields, decides what MainActivity does after the tap. A
 * location field opens the room dialog, a poleventflag field leads through ChartActivity to the
 * tag editor, and with neither the pager moves to the named monitor. Users and monitors come from
 * CloudStandIn, with a separate address for each test.
 */
package inprogress.foobot.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quarorix.liblabclient.domain.LocationData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import inprogress.foobot.AppTest;
import inprogress.foobot.R;
import inprogress.foobot.charts.ChartActivity;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.requests.settings.GetQuarorixLocationRequest;
import inprogress.foobot.charts.tags.EditTagsActivity;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.main.MainActivity;
import inprogress.foobot.settings.LocationDialog;
import inprogress.foobot.settings.SettingsActivity;
import standin.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notices: registering for them, receiving one, and acting on its tap. */
public class PushNoticeTest extends AppTest {


    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in as LoginActivity leaves it (stored credentials), with a user owning these devices. */
    private static RequestService login(String email, String... uuids) throws Exception {
        CloudStandIn.createUser(email, "secret1");
        // Each uuid becomes a monitor named after itself, created one day (86400 seconds) before
        // now.
        for (String uuid : uuids) {
            CloudStandIn.addDevice(email, uuid, uuid, System.currentTimeMillis() / 1000 - 86400);
        }
        return logIn(email, "secret1");
    }

    private static List<Notification> notifications() {
        // All notifications posted through the NotificationManager so far.
        return shadowOf((NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent deliver(String message, String payload) throws Exception {
        Bundle push = new Bundle();
        push.putString("message", message);
        push.putString("payload", payload);
        GoogleCloudMessaging.deliver(app(), push);
        waitFor("broadcast", () -> true);
        List<Notification> all = notifications();
        // Returns the intent held by the last listed notification's PendingIntent, or null when
        // none has been posted. If this push posts nothing, an earlier notification's intent comes
        // back.
        return all.isEmpty() ? null : shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    /** The user taps the notification of the push GCM delivers. */
    private static MainActivity tap(String payload) throws Exception {
        // Opens MainActivity as a tap on the notification would, with the intent the notification
        // holds.
        Intent intent = deliver("Look at your monitor", payload);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String payload(String email, String uuid, String extra) {
        // extra is placed just before the closing brace, so it must begin with a comma. For
        // example, extra ,"location":"" gives {"username":"...","uuid":"...","location":""}.
        return "{\"username\":\"" + email + "\",\"uuid\":\"" + uuid + "\"" + extra + "}";
    }

    @Test
    public void registersAtStartSendsTokenAfterLoginRemovesItAtLogout() throws Exception {
        // The first service the app started must be MessageReceivingService; once it is created,
        // the test expects a non-empty token preference.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MessageReceivingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MessageReceivingService.class, started).create();
        waitFor("token", () -> !Preferences.getPreference(app(), "token").isEmpty());
        String token = Preferences.getPreference(app(), "token");
        shadowOf((TelephonyManager) app().getSystemService(Application.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        String email = "reg@push.test";
        login(email, "push-reg-1");
        // After login, the stored token must appear among the account's push tokens; after logout
        // through the settings screen, the list must be empty.
        waitFor("push device", () -> CloudStandIn.pushTokens(email).contains(token));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = follow(main, SettingsActivity.class);
        waitFor("settings bound", () -> true);
        settings.findViewById(R.id.logout_button).performClick();
        waitFor("push device removed", () -> CloudStandIn.pushTokens(email).isEmpty());
    }

    @Test
    public void pushPostsNotificationOpeningMainUnlessMessageEmpty() throws Exception {
        String toc = payload("rx@push.test", "push-rx-1", "");
        // The tap intent targets MainActivity with CONSUME_NOTIFICATION_ACTION and carries the
        // payload unchanged.
        Intent tap = deliver("Someone knocked", toc);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(MessageReceivingService.CONSUME_NOTIFICATION_ACTION, tap.getAction());
        assertEquals(toc, tap.getStringExtra(MessageReceivingService.TOC_NOTIFICATION_EXTRA));
        // A push with an empty message posts nothing, so the count stays at the one notification
        // from the first push.
        deliver("", toc);
        assertEquals(1, notifications().size());
    }

    @Test
    public void locationNoticeSavesThePickedRoomOfAnUnsetMonitor() throws Exception {
        String email = "loc@push.test";
        RequestService service = login(email, "push-loc-1");
        // An empty location leaves the monitor without a room, so the tap must open
        // LocationDialog.
        tap(payload(email, "push-loc-1", ",\"location\":\"\""));
        waitFor("location dialog", () -> ShadowDialog.getLatestDialog() instanceof LocationDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.settings_radio_dialog) != null);
        LinearLayout list = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.settings_radio_dialog);
        // The third radio button of the first group; its tag holds the room value the save must
        // store.
        RadioButton bedroom = (RadioButton) ((RadioGroup) list.getChildAt(0)).getChildAt(2);
        float text = Color.luminance(bedroom.getCurrentTextColor());
        float background = Color.luminance(((ColorDrawable) ((View) list.getParent()).getBackground()).getColor());
        // Contrast between the text and the dialog background: (lighter + 0.05) / (darker + 0.05)
        // must reach 4.5. Black on white gives 1.05 / 0.05 = 21.
        assertTrue("room names readable", (Math.max(text, background) + 0.05) / (Math.min(text, background) + 0.05) >= 4.5);
        bedroom.performClick();
        AtomicReference<LocationData> saved = new AtomicReference<>();
        // Each check queues a fresh location request and waits 200 ms for its answer, since the
        // save made by the click may not be visible on the first read.
        waitFor("room saved", () -> {
            service.addRequestToQueue(new GetQuarorixLocationRequest("push-loc-1", new Request.RequestListener() {
                public void onSuccess(Object... r) {
                    saved.set((LocationData) r[0]);
                }

                public void onFailure(Object... e) {
                }
            }));
            Thread.sleep(200);
            return saved.get() != null && bedroom.getTag().equals(saved.get().getLocation());
        });
    }

    @Test
    public void pollutionNoticeOpensTheEventsTagEditor() throws Exception {
        String email = "pol@push.test";
        login(email, "push-pol-1");
        long now = System.currentTimeMillis() / 1000;
        // poleventflag holds a JSON object written as a string, hence the escaped quotes. The
        // event starts an hour ago and ends ten minutes ago, in seconds.
        MainActivity main = tap(payload(email, "push-pol-1",
                ",\"poleventflag\":\"{\\\"startTime\\\":" + (now - 3600) + ",\\\"endTime\\\":" + (now - 600) + "}\""));
        waitFor("chart", () -> shadowOf(main).peekNextStartedActivity() != null);
        ChartActivity chart = follow(main, ChartActivity.class);
        // MainActivity first starts ChartActivity, which then starts EditTagsActivity for the
        // event.
        waitFor("tag editor", () -> shadowOf(chart).peekNextStartedActivity() != null);
        Intent edit = shadowOf(chart).getNextStartedActivity();
        assertEquals(EditTagsActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("TAG_FROM_EVENT", false));
        // TAG_START is the event start as a Date, the start in seconds times 1000.
        assertEquals(new Date((now - 3600) * 1000), edit.getSerializableExtra("TAG_START"));
    }

    @Test
    public void tocTocNoticeSwitchesToItsMonitor() throws Exception {
        String email = "toc@push.test";
        // Two monitors; the push names the second, so once its adapter is set, the pager must end
        // on index 1.
        login(email, "push-toc-1", "push-toc-2");
        MainActivity main = tap(payload(email, "push-toc-2", ""));
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
        waitFor("second monitor", () -> pager.getAdapter() != null && pager.getCurrentItem() == 1);
    }
}
