/*
 * Exercises the settings screens reached from the dashboard and checks both what they show and
 * what ends up saved in CloudStandIn. The helpers chain: logIn seeds monitors and opens
 * MainActivity, open clicks the settings button and builds SettingsActivity from the started
 * intent, and tap expands a group by its label. Robolectric does not launch started activities or
 * pass results between them, so follow, returnResult and close hand intents and results over
 * explicitly. Saved values are read back through new ClientFactory clients inside waits, because
 * the saves finish after the screens close.
 */
package inprogress.foobot.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import inprogress.foobot.AppTest;
import inprogress.foobot.R;
import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.helpers.I18N;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.helpers.TemperatureUnit;
import inprogress.foobot.main.MainActivity;
import inprogress.foobot.model.ActiveQuarorix;
import inprogress.foobot.setup.SetupActivityOne;
import inprogress.foobot.view.AutoShowEditor;
import standin.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs, from the dashboard's settings button. */
public class SettingsTest extends AppTest {


    /** Stores the login as LoginActivity does, and opens the dashboard once RequestService has authenticated. */
    static MainActivity logIn(String email, String... uuidsAndNames) throws Exception {
        // A month ago in epoch seconds. Monitors whose name starts with New are dated 29 days
        // later, which is one day ago, so they count as warming up.
        long monthAgo = System.currentTimeMillis() / 1000 - 30 * 86400;
        CloudStandIn.createUser(email, "secret1");
        // Arguments come as uuid and name pairs, so an odd count makes uuidsAndNames[i + 1] throw.
        for (int i = 0; i < uuidsAndNames.length; i += 2) {
            CloudStandIn.addDevice(email, uuidsAndNames[i], uuidsAndNames[i + 1], uuidsAndNames[i + 1].startsWith("New") ? monthAgo + 29 * 86400 : monthAgo);
        }
        // The exact logIn(String, String) from AppTest wins overload resolution over this varargs
        // method, so this call does not recurse.
        logIn(email, "secret1");
        return main(null);
    }

    /**
     * Builds MainActivity from intent (null for a plain start) and returns once the pager has an
     * adapter.
     */
    static MainActivity main(Intent intent) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("dashboard", () -> ((ViewPager) main.findViewById(R.id.main_view_pager)).getAdapter() != null);
        return main;
    }

    static ExpandableListView list(Activity settings) {
        return (ExpandableListView) settings.findViewById(R.id.settings_expandable_list_view);
    }

    /**
     * Opens settings as the button does: the intent MainActivity started is taken and
     * SettingsActivity is built from it. The controller is returned so a recreated instance can be
     * fetched later.
     */
    static ActivityController<SettingsActivity> open(MainActivity main) throws Exception {
        main.findViewById(R.id.settings_button).performClick();
        final ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor("settings list", () -> list(c.get()).getExpandableListAdapter() != null);
        return c;
    }

    /**
     * Reads groups from the adapter, so groups that are off screen are reached as well.
     */
    static SettingsGroup group(Activity settings, int i) {
        return (SettingsGroup) list(settings).getExpandableListAdapter().getGroup(i);
    }

    /**
     * Finds the index of the first group with this label. There is no end check, so a missing
     * label runs getGroup past the last group.
     */
    static int position(Activity settings, String label) {
        int i = 0;
        while (!group(settings, i).getLabel().equals(label)) {
            i++;
        }
        return i;
    }

    /** Taps the group with this label and returns what it shows expanded. */
    static View tap(Activity settings, String label) {
        ExpandableListView list = list(settings);
        int i = position(settings, label);
        // A header view is made fresh from the adapter and clicked at position i, which expands
        // the group; the expanded content is then read from the SettingsGroup.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return group(settings, i).getChildView();
    }

    /** Delivers the result of the finished activity to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        // Only a finishing activity has a result to hand back.
        assertTrue(from.isFinishing());
        // The starter's own intent is passed as the request, which Robolectric uses to find the
        // matching request code.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static MainActivity close(SettingsActivity settings, MainActivity main) throws Exception {
        // Closing settings also finishes MainActivity, and the dashboard is rebuilt from the
        // intent it started in response.
        settings.findViewById(R.id.close_button).performClick();
        returnResult(settings, main);
        assertTrue(main.isFinishing());
        return main(shadowOf(main).getNextStartedActivity());
    }

    /**
     * A new logged-in client for reading back what the screens saved.
     */
    static User user(String email) {
        return ClientFactory.buildLoggedUserClient(email, email, "secret1");
    }

    @Test
    public void hubListsGroupsAndTheDashboardReopensOnTheChosenMonitor() throws Exception {
        MainActivity main = logIn("hub@mail.example", "hub-1", "Kitchen", "hub-2", "Bedroom");
        SettingsActivity settings = open(main).get();
        String labels = "";
        // The first two groups are skipped; they are the two monitors, checked below, and the rest
        // must match a fixed list.
        for (int i = 2; i < list(settings).getExpandableListAdapter().getGroupCount(); i++) {
            labels += group(settings, i).getLabel() + "|";
        }
        assertEquals("Add a Quarorix|Language: English|Temperature unit|My account|Help|Legal|", labels);
        // Positions summing to 1 puts the two monitors at 0 and 1 in some order.
        assertEquals(1, position(settings, "Kitchen") + position(settings, "Bedroom"));
        // Switching to Bedroom makes it the active monitor, so the rebuilt dashboard should open
        // on its page.
        tap(settings, "Bedroom").findViewById(R.id.settings_quarorix_switch).performClick();
        ViewPager pager = (ViewPager) close(settings, main).findViewById(R.id.main_view_pager);
        // The pager index must equal the group position, so monitors are in the same order in both
        // lists.
        assertEquals(position(settings, "Bedroom"), pager.getCurrentItem());
        assertEquals("hub-2", ActiveQuarorix.getInstance().getUuid());
    }

    /**
     * Calls the seek bar's listener directly with fromUser true, as a drag would, without moving
     * the bar itself.
     */
    static void seek(Activity a, int id, int progress) {
        SeekBar bar = (SeekBar) a.findViewById(id);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void monitorSettingsAreSavedThroughTheResultMask() throws Exception {
        final SettingsActivity settings = open(logIn("mon@mail.example", "mon-1", "Kitchen")).get();
        View row = tap(settings, "Kitchen");
        row.findViewById(R.id.settings_quarorix_connected_devices).performClick();
        // The connected-devices screen is started only after its data has loaded, so the start is
        // awaited.
        waitFor("loads", () -> shadowOf(settings).peekNextStartedActivity() != null);
        follow(settings, ConnectedDevicesActivity.class);
        row.findViewById(R.id.settings_quarorix_settings).performClick();
        QuarorixSettingsActivity qs = follow(settings, QuarorixSettingsActivity.class);
        ((EditText) qs.findViewById(R.id.quarorix_settings_name_edit_text)).setText("Pantry");
        qs.findViewById(R.id.quarorix_settings_time_zone_item).performClick();
        TimeZoneSettingActivity tz = follow(qs, TimeZoneSettingActivity.class);
        // Time zones are found by their tag, not by their label.
        tz.findViewById(R.id.settings_radio_group).findViewWithTag("Europe/Paris").performClick();
        returnResult(tz, qs);
        qs.findViewById(R.id.quarorix_settings_location_item).performClick();
        LocationSettingActivity location = follow(qs, LocationSettingActivity.class);
        RadioGroup rooms = (RadioGroup) location.findViewById(R.id.settings_radio_group);
        // The last radio is a free-text entry: tapping its passive view shows the editor, and
        // IME_ACTION_DONE commits the typed room.
        AutoShowEditor other = (AutoShowEditor) rooms.getChildAt(rooms.getChildCount() - 1);
        other.getPassiveView().performClick();
        ((EditText) other.getChildAt(1)).setText("Attic");
        ((EditText) other.getChildAt(1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        returnResult(location, qs);
        // Brightness 40 and scheduler brightness 10 appear side by side as 4010 in the saved
        // string checked below.
        seek(qs, R.id.quarorix_settings_brightness_seek_bar, 40);
        seek(qs, R.id.quarorix_settings_scheduler_brightness_seek_bar, 10);
        qs.findViewById(R.id.quarorix_settings_fahrenheit_radio).performClick();
        qs.findViewById(R.id.quarorix_settings_wifi_item).performClick();
        Intent wifi = shadowOf(qs).getNextStartedActivity();
        // The Wi-Fi item starts setup in Wi-Fi mode; the intent is only checked, not followed.
        assertEquals(SetupActivityOne.class.getName() + " SETUP_MODE_WIFI", wifi.getComponent().getClassName() + " " + wifi.getStringExtra("SETUP_MODE"));
        qs.findViewById(R.id.back_button).performClick();
        returnResult(qs, settings);
        final Device d = ClientFactory.buildLoggedDeviceClient("mon-1", "mon@mail.example", "secret1");
        // All six saved values are joined so one wait covers them: Pantry, Europe/Paris, Attic,
        // 40, 10 and FAHRENHEIT.
        waitFor("saved", () -> (d.GetInfo().getName() + d.GetInfo().getTimezone() + d.GetLocation().getLocation() + d.GetBrightness().getBrightness()
                + d.GetBrightnessScheduler().getBrightness() + inprogress.foobot.model.User.getTemperatureUnit(user("mon@mail.example").GetUserAttributes()))
                .equals("PantryEurope/ParisAttic4010FAHRENHEIT"));
    }

    @Test
    public void monitorSettingsThatFailToLoadShowAnError() throws Exception {
        MainActivity main = logIn("down@mail.example", "down-1", "Kitchen");
        // CloudStandIn is stopped after login but before settings open, so loading the monitor
        // settings fails.
        CloudStandIn.stop();
        final SettingsActivity settings = open(main).get();
        waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && settings.getString(R.string.error_generic).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void notificationTogglesAreSavedButNotDuringWarmUp() throws Exception {
        // "New one" is dated one day ago and counts as warming up; Kitchen is a month old.
        final SettingsActivity settings = open(logIn("notif@mail.example", "nt-1", "Kitchen", "nt-2", "New one")).get();
        final View row = tap(settings, "Kitchen");
        // The click is repeated on every check until an activity starts, as the button may not
        // react before the flags have loaded.
        waitFor("flags", () -> {
            row.findViewById(R.id.settings_quarorix_notifications).performClick();
            return shadowOf(settings).peekNextStartedActivity() != null;
        });
        // Extras reach another activity as copies: parcel them as the system does.
        Parcel parcel = Parcel.obtain();
        shadowOf(settings).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NotificationsSettingsActivity n = Robolectric.buildActivity(NotificationsSettingsActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // One toggle turns the VOC flag off, and going back hands the result to settings for
        // saving.
        n.findViewById(R.id.voc_toggle_button).performClick();
        n.findViewById(R.id.back_button).performClick();
        returnResult(n, settings);
        // Read again with a new client on every check until vocflag comes back false.
        waitFor("saved", () -> !user("notif@mail.example").GetNotificationsFlags().get("vocflag"));
        // For the warming-up monitor, the button shows a message instead of starting the
        // notifications screen.
        tap(settings, "New one").findViewById(R.id.settings_quarorix_notifications).performClick();
        assertEquals(settings.getString(R.string.notif_unavailable_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void frenchRecreatesTheScreensAndIsSavedOnClose() throws Exception {
        MainActivity main = logIn("lang@mail.example", "lg-1", "Kitchen");
        final ActivityController<SettingsActivity> c = open(main);
        final SettingsActivity english = c.get();
        // Choosing the fr tag recreates SettingsActivity, so the controller's get() later returns
        // a new instance.
        tap(english, "Language: English").findViewWithTag("fr").performClick();
        waitFor("recreation", () -> c.get() != english && list(c.get()).getExpandableListAdapter() != null);
        assertTrue(visibleTexts(c.get()).contains("Langue : Français"));
        // The rebuilt dashboard must also be in French.
        assertTrue(visibleTexts(close(c.get(), main)).contains("Réglages"));
        waitFor("saved", () -> user("lang@mail.example").Get().getAcceptLanguage().equals("fr"));
        // Switches the language back to English, which the other tests look for in their labels.
        I18N.setLang(main, "en");
    }

    @Test
    public void temperatureGroupTurnsGaugesToFahrenheit() throws Exception {
        MainActivity main = logIn("unit@mail.example", "un-1", "Kitchen");
        SettingsActivity settings = open(main).get();
        // The radios are tagged with TemperatureUnit values, so the enum itself finds the
        // Fahrenheit one.
        tap(settings, "Temperature unit").findViewWithTag(TemperatureUnit.FAHRENHEIT).performClick();
        final MainActivity next = close(settings, main);
        // The unit shows on the rebuilt dashboard before the saved attribute is checked.
        waitFor("°F", () -> visibleTexts(next).contains("°F"));
        waitFor("saved", () -> inprogress.foobot.model.User.getTemperatureUnit(user("unit@mail.example").GetUserAttributes()) == TemperatureUnit.FAHRENHEIT);
    }

    /** Types the account fields, closes Settings and answers the confirmation with this button. */
    static SettingsActivity changeAccount(MainActivity main, String email, String password, int answer) throws Exception {
        // answer is a DialogInterface button constant such as BUTTON_POSITIVE. The confirmation
        // shows before any error, so every case below is confirmed first.
        SettingsActivity settings = open(main).get();
        View account = tap(settings, "My account");
        ((EditText) account.findViewById(R.id.settings_account_email_edit_text)).setText(email);
        ((EditText) account.findViewById(R.id.settings_account_password_edit_text)).setText(password);
        settings.findViewById(R.id.close_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.confirm_credentials), shadowOf(confirm).getMessage());
        confirm.getButton(answer).performClick();
        return settings;
    }

    @Test
    public void accountChecksThenSavesNewCredentialsThatLogIn() throws Exception {
        CloudStandIn.createUser("taken@mail.example", "secret1");
        MainActivity main = logIn("acc@mail.example", "ac-1", "Kitchen");
        // Each case holds an email, a password and the expected error. They cover a blank email, a
        // malformed email, an empty password, 5-character and 21-character passwords, and an email
        // another user already has.
        Object[][] cases = {{" ", "newpass1", R.string.error_email_missing}, {"nope", "newpass1", R.string.error_email_invalid},
                {"acc@mail.example", "", R.string.error_password_missing}, {"acc@mail.example", "12345", R.string.error_password_invalid},
                {"acc@mail.example", "123456789012345678901", R.string.error_password_invalid},
                {"taken@mail.example", "secret1", R.string.error_email_already_exists}};
        for (Object[] c : cases) {
            // Each round opens a new SettingsActivity, and the error is awaited in the latest
            // dialog.
            final String message = changeAccount(main, (String) c[0], (String) c[1], AlertDialog.BUTTON_POSITIVE).getString((Integer) c[2]);
            waitFor(message, () -> message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }
        // Declining the confirmation still closes settings.
        final SettingsActivity declined = changeAccount(main, "acc3@mail.example", "newpass1", AlertDialog.BUTTON_NEGATIVE);
        waitFor("closed", () -> declined.isFinishing());
        final SettingsActivity settings = changeAccount(main, "acc2@mail.example", "newpass1", AlertDialog.BUTTON_POSITIVE);
        waitFor("saved", () -> settings.isFinishing());
        // Accepted changes finish settings with RC_SETTINGS_EDITED and store the new username in
        // preferences; the new password must then log in.
        assertEquals(SettingsActivity.RC_SETTINGS_EDITED, shadowOf(settings).getResultCode());
        assertEquals("acc2@mail.example", Preferences.getPreference(settings, "username"));
        assertTrue(ClientFactory.buildLoggedUserClient("acc2@mail.example", "acc2@mail.example", "newpass1").Login());
    }

    @Test
    public void helpAndLegalOpenMailBrowserPdfsAndVersion() throws Exception {
        SettingsActivity settings = open(logIn("help@mail.example", "help-1", "Kitchen")).get();
        View help = tap(settings, "Help");
        help.findViewById(R.id.settings_help_contact_us).performClick();
        // The contact action starts a chooser, and the mail intent is the one wrapped inside it.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto support@quarorix.example", mail.getScheme() + " " + mail.getData().getSchemeSpecificPart());
        help.findViewById(R.id.settings_help_qa).performClick();
        assertEquals("https://quarorix.example/support", shadowOf(settings).getNextStartedActivity().getDataString());
        View legal = tap(settings, "Legal");
        // Each entry packs a view id and the expected file name into one string split on the
        // slash; each must open a non-empty PDF file.
        for (String pdf : new String[]{R.id.settings_legal_tos + "/Terms of service.pdf", R.id.settings_legal_license + "/User license.pdf"}) {
            legal.findViewById(Integer.parseInt(pdf.split("/")[0])).performClick();
            Intent i = shadowOf(settings).getNextStartedActivity();
            assertTrue(i.getType().equals("application/pdf") && i.getData().getPath().endsWith(pdf.split("/")[1]) && new java.io.File(i.getData().getPath()).length() > 0);
        }
        legal.findViewById(R.id.settings_legal_information).performClick();
        // The information screen opened from Legal must show the version line.
        assertTrue(visibleTexts(follow(settings, AppInformationActivity.class)).contains("Version 1.0.1"));
    }

    @Test
    public void addGroupStartsSetupInAddMode() throws Exception {
        SettingsActivity settings = open(logIn("add@mail.example", "add-1", "Kitchen")).get();
        // Tapping this group starts setup at once instead of expanding it.
        tap(settings, "Add a Quarorix");
        assertEquals("SETUP_MODE_ADD_QUARORIX_CONNECTED", follow(settings, SetupActivityOne.class).getIntent().getStringExtra("SETUP_MODE"));
    }
}
