/*
 * Drives the connected-devices screens under Robolectric against local OAuth provider servers and
 * a cloud user made for each test, checking account linking, the thermostat list, saved triggers,
 * logout and refused tokens for both vendors. Before each test a fresh user with one device is
 * created and logged in; the provider servers start on the first test and stay up until the class
 * ends. The helpers chain the screens: open() goes from the connected-devices list to the vendor's
 * LoginActivity, settings() follows on to SettingsActivity when a stored token lets login finish
 * at once, and loaded() waits for the triggers view. Tokens are read and written through
 * Preferences under a key chosen per vendor.
 */
package inprogress.foobot.settings.externaldevices;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import inprogress.foobot.AppTest;
import inprogress.foobot.R;
import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.settings.ConnectedDevicesActivity;
import inprogress.foobot.settings.externaldevices.model.Thermostat;
import standin.cloud.CloudStandIn;
import standin.providers.LuxGeoStandIn;
import standin.providers.NestStandIn;
import standin.providers.OAuthStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of linking a thermostat account (Nest, LuxGEO), picking thermostats and fan triggers, unlinking. */
public class ThermostatsTest extends AppTest {


    /**
     * Static so both provider servers outlive single tests; they are created lazily in logIn and
     * stopped in stopProviders.
     */
    private static NestStandIn nest;
    private static LuxGeoStandIn luxGeo;
    private RequestService service;
    private String user;

    @Before
    public void logIn() throws Exception {
        // nest is null only before the first test of the class, so both servers start once and
        // keep their default ports.
        if (nest == null) {
            nest = new NestStandIn();
            nest.start(NestStandIn.DEFAULT_PORT);
            luxGeo = new LuxGeoStandIn();
            luxGeo.start(LuxGeoStandIn.DEFAULT_PORT);
        }
        // The nanoTime suffix gives each test its own cloud account, and with it its own Nest
        // token key, since key() appends the user.
        user = "thermo" + System.nanoTime() + "@mail.example";
        CloudStandIn.createUser(user, "secret1");
        // This single device is the one open() later takes as entry 0 of the device list.
        CloudStandIn.addDevice(user, "th" + System.nanoTime(), "Office", 1500000000L);
        service = logIn(user, "secret1");
    }

    @AfterClass
    public static void stopProviders() {
        // Skips stopping when no test ever ran logIn.
        if (nest != null) {
            nest.stop();
            luxGeo.stop();
        }
    }

    @Test
    public void linkAccountThroughOAuthListsUsableThermostats() throws Exception {
        // The same flow runs for both vendors; helpers treat any vendor other than "Nest" as the
        // luxGeo side.
        for (String vendor : new String[] {"Nest", "LP"}) {
            LoginActivity login = open(vendor);
            login.findViewById(R.id.link_ext_account_button).performClick();
            // The link button starts OAuthActivity, which loads the provider's sign-in page into
            // its WebView.
            OAuthActivity oauth = follow(login, OAuthActivity.class);
            WebView web = (WebView) oauth.findViewById(R.id.ext_web_view);
            String page = shadowOf(web).getLastLoadedUrl();
            // The shadow WebView only records the URL, so the page is fetched directly to check it
            // is the sign-in form.
            assertTrue(read(((HttpsURLConnection) new URL(page).openConnection()).getInputStream()).contains("Sign in"));
            HttpsURLConnection form = (HttpsURLConnection) new URL(page).openConnection();
            // Redirects are turned off so the 302 and its Location header stay readable and can be
            // handed to the WebView client, as a browser would navigate there.
            form.setInstanceFollowRedirects(false);
            form.setDoOutput(true);
            form.getOutputStream().write(("email=" + user + "&password=pw").getBytes());
            assertEquals(302, form.getResponseCode());
            // Runs posted main-thread work before the redirect is offered to the client.
            ShadowLooper.idleMainLooper();
            // true means the client intercepts the redirect instead of loading it; the activity
            // finishes only after that, hence the wait.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form.getHeaderField("Location")));
            waitFor("token", oauth::isFinishing);
            // Robolectric does not pass results between activities by itself, so OAuthActivity's
            // result code and intent are delivered to LoginActivity by hand.
            shadowOf(login).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
            // The token the login flow saved must be one the provider accepts.
            assertTrue(provider(vendor).isTokenValid(token(vendor)));
            String texts = visibleTexts(loaded(follow(login, SettingsActivity.class)));
            // One thermostat name must be listed and another must not, so the screen shows only
            // part of the provider's thermostats.
            assertTrue(texts, texts.contains(vendor.equals("Nest") ? "Living Room" : "Hallway"));
            assertFalse(texts, texts.contains(vendor.equals("Nest") ? "Bedroom" : "Basement"));
        }
    }

    @Test
    public void triggersAndThresholdsAreSavedOnBack() throws Exception {
        // A valid stored token skips the OAuth flow: login finishes at once and goes straight to
        // settings.
        storeToken("Nest", nest.issueToken(user, "pw"));
        SettingsActivity first = loaded(settings("Nest"));
        // Triggers of newly added thermostats turn on after loading; waiting for both to show
        // checked makes the clicks below turn them off rather than race the load.
        waitFor("the added thermostats' triggers", () -> toggle(first, R.id.thermostat_trigger_toggle_button).isChecked()
                && toggle(first, R.id.voc_trigger_toggle_button).isChecked());
        ((SeekBar) first.findViewById(R.id.co2_trigger_seek_bar)).setProgress(700);
        // Turns both triggers off; the pm trigger is left untouched as a control.
        toggle(first, R.id.thermostat_trigger_toggle_button).performClick();
        toggle(first, R.id.voc_trigger_toggle_button).performClick();
        // Saving happens on back; back() retries until the screen finishes.
        back(first);
        SettingsActivity second = loaded(settings("Nest"));
        // A fresh screen shows the saved state: the two triggers clicked off stay off, the
        // untouched one stays on.
        assertFalse(toggle(second, R.id.thermostat_trigger_toggle_button).isChecked());
        assertFalse(toggle(second, R.id.voc_trigger_toggle_button).isChecked());
        assertTrue(toggle(second, R.id.pm_trigger_toggle_button).isChecked());
        // Progress 700 reads back as "1150 ppm", so the label shows a converted value, not the raw
        // progress.
        assertEquals("1150 ppm", text(second, R.id.co2_trigger_value));
    }

    @Test
    public void triggerSwitchesOnAnAssociationWithoutTriggers() throws Exception {
        storeToken("Nest", nest.issueToken(user, "pw"));
        SettingsActivity first = loaded(settings("Nest"));
        waitFor("the added thermostat", () -> toggle(first, R.id.voc_trigger_toggle_button).isChecked());
        Bundle data = service.getUserData();
        String uuid = ((List<DeviceInfoData>) data.getSerializable("DEVICE_INFO_DATA_LIST")).get(0).getUuid();
        // Overwrites the link straight through the client with an association holding only the
        // ids, vendor and username and no triggers; the thermostat id comes from the Thermostat
        // stored as the toggle's tag.
        ClientFactory.buildLoggedExtDeviceClient((UserAuthentication) data.getSerializable("USER_AUTH"), uuid).manageLink(new ExternalDeviceAssociation()
                .setInternalUuid(uuid).setExternalUuid(((Thermostat) toggle(first, R.id.thermostat_trigger_toggle_button).getTag()).getDeviceId())
                .setVendor("Nest").setUsername(user));
        SettingsActivity second = loaded(settings("Nest"));
        // Switching a trigger on such an association and saving must still let back() close the
        // screen.
        toggle(second, R.id.voc_trigger_toggle_button).performClick();
        back(second);
    }

    @Test
    public void backBeforeTheServiceAnswersCloses() throws Exception {
        storeToken("Nest", nest.issueToken(user, "pw"));
        // Only create() runs and loaded() is not awaited, so back is pressed before the service
        // has answered.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(open("Nest")).getNextStartedActivity()).create().get();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void logoutRevokesTheTokenAndCloses() throws Exception {
        for (String vendor : new String[] {"Nest", "LP"}) {
            // The token is issued by the provider itself so its revocation can be seen there.
            String token = provider(vendor).issueToken(user, "pw");
            storeToken(vendor, token);
            SettingsActivity settings = loaded(settings(vendor));
            settings.findViewById(R.id.logout_button).performClick();
            assertTrue(settings.isFinishing());
            // The stored token is cleared at once, while revocation at the provider is awaited
            // separately.
            assertEquals("", token(vendor));
            waitFor(vendor + " logout", () -> !provider(vendor).isTokenValid(token));
        }
    }

    @Test
    public void refusedTokenShowsTheErrorAndLogsOut() throws Exception {
        for (String vendor : new String[] {"Nest", "LP"}) {
            // A token the provider never issued, so it is refused.
            storeToken(vendor, "expired");
            SettingsActivity settings = settings(vendor);
            waitFor(vendor + " error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only for "LP" is the message text checked: the refusal is shown with the
            // luxgeo_timeout_error string.
            if (vendor.equals("LP")) {
                assertEquals(settings.getString(R.string.luxgeo_timeout_error), shadowOf(dialog).getMessage());
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("closed", settings::isFinishing);
            assertEquals("", token(vendor));
            // ShadowAlertDialog keeps the latest dialog across iterations; resetting keeps the
            // next vendor's wait from seeing this one.
            ShadowAlertDialog.reset();
        }
    }

    /**
     * Opens the connected-devices screen for the user's first device with an empty LocationData
     * and returns the LoginActivity started by the vendor's item.
     */
    private LoginActivity open(String vendor) {
        Bundle data = service.getUserData();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectedDevicesActivity.class)
                .putExtra("USER_AUTH", data.getSerializable("USER_AUTH"))
                .putExtra(ConnectedDevicesActivity.EXTRA_DEVICE_INFO_DATA, ((List<DeviceInfoData>) data.getSerializable("DEVICE_INFO_DATA_LIST")).get(0))
                .putExtra(ConnectedDevicesActivity.EXTRA_LOCATION_DATA, new LocationData());
        // setup() runs the lifecycle through resume so views exist and clicks work.
        ConnectedDevicesActivity devices = Robolectric.buildActivity(ConnectedDevicesActivity.class, intent).setup().get();
        devices.findViewById(vendor.equals("Nest") ? R.id.nest_settings_item : R.id.luxgeo_settings_item).performClick();
        return follow(devices, LoginActivity.class);
    }

    private SettingsActivity settings(String vendor) {
        LoginActivity login = open(vendor);
        // With a stored token login must finish on its own; without one this assertion fails.
        assertTrue(login.isFinishing());
        return follow(login, SettingsActivity.class);
    }

    private static SettingsActivity loaded(SettingsActivity settings) throws Exception {
        // The triggers view becomes visible only once thermostats have loaded.
        waitFor("thermostats", () -> settings.findViewById(R.id.triggers_view).isShown());
        return settings;
    }

    private static void back(SettingsActivity settings) throws Exception {
        // Back is pressed again on each poll until the screen finishes, so a press that does not
        // close it yet is retried.
        waitFor("saved", () -> {
            settings.onBackPressed();
            return settings.isFinishing();
        });
    }

    private static OAuthStandIn provider(String vendor) {
        return vendor.equals("Nest") ? nest : luxGeo;
    }

    private String key(String vendor) {
        // The Nest key is scoped by user; the other vendor uses one key for all users.
        return vendor.equals("Nest") ? Preferences.NEST_ACCESS_TOKEN + user : Preferences.LUXGEO_ACCESS_TOKEN;
    }

    private void storeToken(String vendor, String token) {
        Preferences.setPreference(RuntimeEnvironment.getApplication(), key(vendor), token);
    }

    private String token(String vendor) {
        return Preferences.getPreference(RuntimeEnvironment.getApplication(), key(vendor));
    }

    private static CompoundButton toggle(SettingsActivity settings, int id) {
        return (CompoundButton) settings.findViewById(id);
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static String read(InputStream in) {
        // "\\A" matches only at the start of input, so next() returns the whole stream as one
        // token; an empty stream makes next() throw NoSuchElementException.
        return new Scanner(in).useDelimiter("\\A").next();
    }
}
