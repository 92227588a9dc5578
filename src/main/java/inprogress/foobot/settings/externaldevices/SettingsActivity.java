/*
 * Runs a settings screen that links one monitoring device to a vendor's thermostats and edits its
 * per-sensor trigger thresholds, for the vendor named by the ext_device extra ("Nest" or "LP").
 * onCreate builds the static views and binds RequestService, and once the service reports
 * authentication, initData reads the intent extras and initExtData queues the vendor fetches. Each
 * response is posted to the UI thread, stored in a field, and followed by a readiness check, so
 * the triggers view is built only once every list that vendor needs is present, whatever order the
 * answers arrive in. Thermostats with no backend association are registered and the association
 * list is fetched again. Toggles and seek bars edit the in-memory association and threshold
 * objects, and leaving through back sends both to the backend, but only when the data is loaded
 * and any registration round has finished.
 */
package inprogress.foobot.settings.externaldevices;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.settings.luxgeo.AddLuxGEOThermostatRequest;
import inprogress.foobot.connection.requests.settings.luxgeo.GetExtLuxGeoDevicesRequest;
import inprogress.foobot.connection.requests.settings.luxgeo.GetLuxGEODevicesRequest;
import inprogress.foobot.connection.requests.settings.luxgeo.GetLuxGeoNotificationThresholdsRequest;
import inprogress.foobot.connection.requests.settings.luxgeo.LuxGEOLogoutRequest;
import inprogress.foobot.connection.requests.settings.nest.AddNestThermostatRequest;
import inprogress.foobot.connection.requests.settings.nest.GetExtNestDevicesRequest;
import inprogress.foobot.connection.requests.settings.nest.GetNestDevicesRequest;
import inprogress.foobot.connection.requests.settings.nest.GetNestNotificationThresholdsRequest;
import inprogress.foobot.connection.requests.settings.nest.GetNestStructuresRequest;
import inprogress.foobot.connection.requests.settings.nest.NestLogoutRequest;
import inprogress.foobot.connection.requests.settings.nest.UpdateExtDeviceAssociationRequest;
import inprogress.foobot.connection.requests.settings.nest.UpdateExtDevicesAccessTokenRequest;
import inprogress.foobot.connection.requests.settings.nest.UpdateNotificationThresholdsRequest;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.model.Locations;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.settings.externaldevices.model.AccessToken;
import inprogress.foobot.settings.externaldevices.model.Structure;
import inprogress.foobot.settings.externaldevices.model.Thermostat;
import inprogress.foobot.settings.externaldevices.model.ThermostatList;
import inprogress.foobot.settings.externaldevices.model.ThermostatsContainer;
import inprogress.foobot.view.DangerousStyleableHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loaded data lives in nullable fields, and null means that fetch has not answered yet; the
 * isAllSet and hasSomethingToSave checks depend on that, so a field should not be given an empty
 * default in its place.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Keys for the intent extras read by initData. The caller must supply the device info,
     * location, access token and vendor string, because initData and the methods after it use them
     * without null checks.
     */
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_LOCATION_DATA = "LOCATION_DATA";
    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String EXT_DEVICE = "EXT_DEVICE";
    private static final String TAG = SettingsActivity.class.getSimpleName();

    private Tracker appTracker;
    /**
     * Null until onServiceConnected runs and again after a disconnect. Every fetch and update goes
     * through its queue, so no request can be sent before the binding completes.
     */
    private RequestService requestService;
    /**
     * Read from the "IS_DANGEROUS" extra with a default of false, and passed to the styling helper
     * both after authentication and after the triggers view is built.
     */
    private boolean isDangerous;
    private UserAuthentication userAuth;
    private DeviceInfoData deviceInfoData;
    private LocationData locationData;
    private AccessToken accessToken;
    /**
     * Vendor key that picks every branch below. A value other than "Nest" or "LP" makes most
     * branches do nothing and keeps isAllSetToInitTriggersView false, so the triggers view never
     * appears.
     */
    private String ext_device;
    /**
     * Structure map used only for "Nest", looked up by each thermostat's structure id to fill the
     * second line of its row.
     */
    private Map<String, Structure> structures;
    /**
     * Thermostats for "Nest", taken from the values of the container's map.
     */
    private Collection<Thermostat> thermostats;
    /**
     * Thermostat entries for "LP". The two vendors keep separate collections because their models
     * differ.
     */
    private Collection<ThermostatList> thermostatsList;

    /**
     * The backend threshold list for this device, which can hold entries for several products.
     * addMissingThresholds appends entries to it, the seek bars edit its high values in place, and
     * save sends the whole list.
     */
    private List<NotificationThreshold> notificationThresholds;
    /**
     * Associations between this device and external devices. The whole list is replaced when it is
     * fetched again after a registration round.
     */
    private List<ExternalDeviceInfo> externalDevices;

    /**
     * Four maps, keyed by the local threshold enum, that hold each sensor's seek bar, value
     * format, label and toggle. initTriggerEditors fills them, and updateTriggerValues needs all
     * four to be filled first.
     */
    private Map<inprogress.foobot.settings.externaldevices.model.NotificationThreshold, SeekBar> triggerSeekBars;
    private Map<inprogress.foobot.settings.externaldevices.model.NotificationThreshold, String> triggerValueFormat;
    private Map<inprogress.foobot.settings.externaldevices.model.NotificationThreshold, TextView> triggerTextViews;
    private Map<inprogress.foobot.settings.externaldevices.model.NotificationThreshold, ToggleButton> triggerToggleButton;

    /**
     * Set while a batch of registration requests is queued, and cleared only by starting a new
     * batch. Together with addingThermostatsDone it decides whether back may save.
     */
    private boolean addingThermostats = false;
    private boolean addingThermostatsDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports a screen view to the analytics tracker, using the class name as the screen name.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(this.getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The layout must be set before any findViewById call in the init methods below.
        setContentView(R.layout.activity_ext_settings);

        // These two only need the layout. Everything that reads extras or service data waits for
        // onAuthenticated.
        initView();
        initLogoutButton();
        // The binding is asynchronous: requestService stays null until onServiceConnected, and
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent(SettingsActivity.this, RequestService.class), requestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reads the intent extras and the service's user data into fields. It needs a connected
     * requestService, which is why it is only called from onAuthenticated.
     */
    private void initData() {
        Bundle extras = getIntent().getExtras();
        Bundle userData = requestService.getUserData();

        isDangerous = extras.getBoolean("IS_DANGEROUS", false);
        // The user credentials come from the service's bundle, not from the intent. logout and
        // updateDeviceAssociations read the user name from them.
        userAuth = (UserAuthentication) userData.getSerializable("USER_AUTH");

        deviceInfoData = (DeviceInfoData) extras.getSerializable(EXTRA_DEVICE_INFO_DATA);
        locationData = (LocationData) extras.getSerializable(EXTRA_LOCATION_DATA);
        accessToken = (AccessToken) extras.getSerializable(EXTRA_ACCESS_TOKEN);
        ext_device = extras.getString(EXT_DEVICE);
        Log.e(TAG,"<<>> : " + ext_device);

        TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        // The explanation text depends on the vendor, and any other value leaves the layout's
        // default text.
        if(ext_device.equals("Nest")){
            textViewDescription.setText(R.string.nest_quarorix_trigger_explanation);
        }else if (ext_device.equals("LP")){
            textViewDescription.setText(R.string.luxgeo_quarorix_trigger_explanation);
        }

    }

    /**
     * Routes the on-screen back button through onBack, the same path as the hardware back key, so
     * both go through the save check.
     */
    private void initView() {
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    /**
     * Fills the header with the device name and its location label, and needs initData to have
     * run.
     */
    private void initQuarorixInformationView() {
        TextView nameTextView = (TextView) findViewById(R.id.quarorix_name_text_view);
        nameTextView.setText(deviceInfoData.getName());

        TextView locationTextView = (TextView) findViewById(R.id.quarorix_location_text_view);
        // Locations is initialised with this context before its display lookup is used.
        Locations.init(this);
        String location = locationData.getLocation();
        // A null location shows the "not set" string instead of a looked-up label.
        locationTextView.setText(location != null ? Locations.getLocationDisplay(location) : getString(R.string.quarorix_settings_not_set));
    }

    /**
     * This path logs out of the vendor and finishes directly. It skips onBack, so unsaved edits
     * are dropped.
     */
    private void initLogoutButton() {
        Button logoutButton = (Button) findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                finish();
            }
        });
    }

    /**
     * For each sensor in the local threshold enum, finds its views through TriggerEditorModel,
     * sets the seek bar range and the listeners, and records everything in the four maps that
     * updateTriggerValues reads.
     */
    private void initTriggerEditors() {
        // The maps are created fresh on each call, so a second initTriggersView replaces the old
        // entries instead of adding to them.
        triggerSeekBars = new HashMap<>();
        triggerValueFormat = new HashMap<>();
        triggerTextViews = new HashMap<>();
        triggerToggleButton = new HashMap<>();

        for (final inprogress.foobot.settings.externaldevices.model.NotificationThreshold notificationThreshold : inprogress.foobot.settings.externaldevices.model.NotificationThreshold.values()) {
            TriggerEditorModel editorModel = TriggerEditorModel.getForNotificationThreshold(notificationThreshold);
            SeekBar seekBar = (SeekBar) findViewById(editorModel.seekBarId);
            TextView textView = (TextView) findViewById(editorModel.textViewId);
            ToggleButton toggleButton = (ToggleButton) findViewById(editorModel.toggleButtonId);
            String valueFormat = getString(editorModel.valueFormat);


            // The bar runs from 0 to getLength(), and progress is an offset from minimum. For
            // example, with a minimum of 10 and a length of 40, progress 0 to 40 stands for values
            // 10 to 50.
            seekBar.setMax(notificationThreshold.getLength());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change is written back into the matching threshold.
                    // setThresholdValue refreshes with fromUser true, which skips setProgress, so
                    // the setProgress in updateTriggerValues(false) fires this listener once and
                    // does not loop.
                    setThresholdValue(notificationThreshold, notificationThreshold.minimum + progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // setChecked in updateTriggerValues also fires this listener. Add and remove only act
            // when the key is absent or present, so re-applying the state already shown leaves the
            // trigger string unchanged.
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSensorTriggerActiveChange(notificationThreshold, isChecked);
                }
            });

            triggerSeekBars.put(notificationThreshold, seekBar);
            triggerValueFormat.put(notificationThreshold, valueFormat);
            triggerTextViews.put(notificationThreshold, textView);
            triggerToggleButton.put(notificationThreshold, toggleButton);
        }
    }

    /**
     * Applies the change to every association of this Quarorix for the current vendor. Each call
     * rewrites the shared trigger string.
     */
    private void onSensorTriggerActiveChange(inprogress.foobot.settings.externaldevices.model.NotificationThreshold notificationThreshold, boolean active) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            // Only associations of this device for the current vendor are changed. With no such
            // association the toggle changes nothing in memory.
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) && externalDeviceInfo.extDev.vendor.equals(ext_device)){
                if (active) {
                    addExternalDeviceTrigger(externalDeviceInfo, notificationThreshold);
                }
                else {
                    removeExternalDeviceTrigger(externalDeviceInfo, notificationThreshold);
                }
            }
        }
    }

    /**
     * Parses the current string and appends the key only when it is missing, so turning the same
     * sensor on twice writes nothing the second time.
     */
    private void addExternalDeviceTrigger(ExternalDeviceInfo externalDeviceInfo, inprogress.foobot.settings.externaldevices.model.NotificationThreshold sensorTrigger) {
        Log.i(TAG, "Add trigger " + sensorTrigger.key );
        List<String> triggers = extractExternalDeviceTriggers(externalDeviceInfo);
        if (!triggers.contains(sensorTrigger.key)) {
            triggers.add(sensorTrigger.key);
            setExternalDeviceTrigger(externalDeviceInfo, triggers);
        }
    }

    /**
     * Removes the key only when the parsed list holds it, and the string is rewritten without it.
     */
    private void removeExternalDeviceTrigger(ExternalDeviceInfo externalDeviceInfo, inprogress.foobot.settings.externaldevices.model.NotificationThreshold sensorTrigger) {
        Log.i(TAG, "Remove trigger " + sensorTrigger.key );
        List<String> triggers = extractExternalDeviceTriggers(externalDeviceInfo);
        if (triggers.contains(sensorTrigger.key)) {
            triggers.remove(sensorTrigger.key);
            setExternalDeviceTrigger(externalDeviceInfo, triggers);
        }
    }

    /**
     * Joins the keys with ", " and leaves a trailing separator. For example, [temp, hum] becomes
     * "temp, hum, " and an empty list becomes "". extractExternalDeviceTriggers drops that
     * trailing part when it reads the string back.
     */
    private void setExternalDeviceTrigger(ExternalDeviceInfo externalDeviceInfo, List<String> triggers) {
        StringBuilder triggersString = new StringBuilder();
        for (String trigger : triggers) {
            triggersString.append(trigger).append(", ");
        }

        // The joined string is copied to every association whose vendor matches ext_device,
        // whatever its internal uuid. The externalDeviceInfo argument only appears in the log
        // line.
        for(int i=0; i<externalDevices.size(); i++){
            if (externalDevices.get(i).extDev.vendor.equals(ext_device)) {
                externalDevices.get(i).sensorsTrigger = triggersString.toString();
            }
        }
        Log.d(TAG, "Set triggers \"" + triggersString.toString() + "\" to extDevice " + externalDeviceInfo.internalUuid);
    }

    /**
     * Parses the comma-separated trigger string, trimming entries and dropping empty ones. For
     * example, "temp, hum, " gives [temp, hum], so a trailing separator does no harm. A null
     * string, as a fresh association has, gives an empty list.
     */
    private List<String> extractExternalDeviceTriggers(ExternalDeviceInfo externalDeviceInfo) {
        List<String> triggers = new ArrayList<>();
        // Splits on commas alone; the trim below removes the spaces that setExternalDeviceTrigger
        // adds.
        String[] triggersSplit = externalDeviceInfo.sensorsTrigger != null ? externalDeviceInfo.sensorsTrigger.split(",") : new String[0];
        for (int i = 0; i < triggersSplit.length; i++){
            if (!triggersSplit[i].trim().isEmpty()) {
                triggers.add(triggersSplit[i].trim());
            }
        }
        return triggers;
    }

    /**
     * Returns the trigger state of the first association of this device and vendor, or false when
     * there is none, so all sensor toggles show off until an association exists.
     */
    private boolean isNotificationThresholdActive(inprogress.foobot.settings.externaldevices.model.NotificationThreshold sensor) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) && externalDeviceInfo.extDev.vendor.equals(ext_device)){
                return externalDeviceHasTrigger(externalDeviceInfo, sensor);
            }
        }
        return false;
    }

    private boolean externalDeviceHasTrigger(ExternalDeviceInfo externalDeviceInfo, inprogress.foobot.settings.externaldevices.model.NotificationThreshold sensor) {
        // Tests the raw trigger string with contains instead of the parsed list, and a null string
        // counts as no trigger.
        return externalDeviceInfo.sensorsTrigger != null && externalDeviceInfo.sensorsTrigger.contains(sensor.key);
    }

    /**
     * Sets the high value of the first threshold whose sensor matches and whose product matches
     * the vendor ("nest_thermostat" for "Nest", "luxgeo" for "LP"), then refreshes the labels. It
     * does nothing when the list is null or no entry matches, and the low value is never changed.
     */
    private void setThresholdValue(inprogress.foobot.settings.externaldevices.model.NotificationThreshold sensor, int value) {
        if (notificationThresholds != null) {

            for (NotificationThreshold notificationThreshold : notificationThresholds) {
                if(ext_device.equals("Nest")) {
                    if (notificationThreshold.getSensor().equals(sensor.key) && notificationThreshold.getProduct().equals("nest_thermostat")) {
                        notificationThreshold.high = (float) value;
                        // Passing true keeps the seek bar where the user put it and only updates
                        // the label and toggle.
                        updateTriggerValues(true);
                        return;
                    }
                }else if(ext_device.equals("LP")){
                    if (notificationThreshold.getSensor().equals(sensor.key) && notificationThreshold.getProduct().equals("luxgeo")) {
                        notificationThreshold.high = (float) value;
                        updateTriggerValues(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds the triggers view once every list is present. It can run more than once, for example
     * after the association list is fetched again, and the list rebuild and the fresh maps stop
     * that from adding duplicates.
     */
    private void initTriggersView() {
        findViewById(R.id.ext_settings_loader).setVisibility(View.GONE);
        initThermostatsList();
        // The editors must exist before updateTriggerValues, which reads the four maps they fill.
        initTriggerEditors();
        updateTriggerValues(false);
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
        View triggersView = findViewById(R.id.triggers_view);
        triggersView.setVisibility(View.VISIBLE);
    }

    private void initThermostatsList() {
        final LinearLayout thermostatsLayout = (LinearLayout) findViewById(R.id.thermostats_list);
        // Clears any rows from an earlier build, so each row appears once and the empty
        // placeholder is added again only when still needed.
        thermostatsLayout.removeAllViews();
        LayoutInflater layoutInflater = getLayoutInflater();
        if(ext_device.equals("Nest")){
            for (final Thermostat thermostat : thermostats) {
                // Only thermostats that report a fan get a row; the rest are left out of the list.
                if(thermostat.hasFan()){
                    View thermostatItem = layoutInflater.inflate(R.layout.view_thermostat_item, null);

                    TextView nameTextView = (TextView) thermostatItem.findViewById(R.id.thermostat_name_text_view);
                    nameTextView.setText(thermostat.getName());

                    TextView structureTextView = (TextView) thermostatItem.findViewById(R.id.thermostat_structure_text_view);
                    structureTextView.setText(getStructureNameForThermostat(thermostat));

                    ToggleButton toggleButton = (ToggleButton) thermostatItem.findViewById(R.id.thermostat_trigger_toggle_button);
                    // The row's thermostat is kept as the toggle's tag for code that looks it up
                    // from the view.
                    toggleButton.setTag(thermostat);
                    // The checked state is set before the listener is attached, so filling in the
                    // current value does not call setThermostatLinkActive.
                    toggleButton.setChecked(isThermostatLinkActive(thermostat));
                    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setThermostatLinkActive(thermostat, isChecked);
                        }
                    });

                    thermostatsLayout.addView(thermostatItem);
                }
            }
        }else if(ext_device.equals("LP")){
            for (final ThermostatList thermostat : this.thermostatsList) {
                // "LP" entries get a row only when they have a non-empty location id.
                if (!thermostat.locationId().isEmpty()) {
                    View thermostatItem = layoutInflater.inflate(R.layout.view_thermostat_item, null);
                    TextView nameTextView = (TextView) thermostatItem.findViewById(R.id.thermostat_name_text_view);
                    nameTextView.setText(thermostat.getName());

                    TextView locationTextView = (TextView) thermostatItem.findViewById(R.id.thermostat_structure_text_view);
                    locationTextView.setText(thermostat.getLocationName());

                    ToggleButton toggleButton = (ToggleButton) thermostatItem.findViewById(R.id.thermostat_trigger_toggle_button);
                    toggleButton.setTag(thermostat);
                    toggleButton.setChecked(isThermostatLinkActive(thermostat));
                    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setThermostatLinkActive(thermostat, isChecked);
                        }
                    });

                    thermostatsLayout.addView(thermostatItem);
                }
            }
        }

        // When no row was added, a vendor-specific placeholder says that no suitable thermostat
        // exists.
        if (thermostatsLayout.getChildCount() == 0) {
            if(ext_device.equals("Nest")){
                thermostatsLayout.addView(layoutInflater.inflate(R.layout.view_no_nest_equipped_thermostats, null));
            }
            if(ext_device.equals("LP")){
                thermostatsLayout.addView(layoutInflater.inflate(R.layout.view_no_luxgeo_equipped_thermostats, null));
            }
        }
    }

    /**
     * Sets the link flag in memory on each association that matches this device, this thermostat's
     * device id and the vendor. It reaches the backend only when save runs.
     */
    private void setThermostatLinkActive(Thermostat thermostat, boolean active) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) && externalDeviceInfo.extDev.getUuid().equals(thermostat.getDeviceId()) && externalDeviceInfo.extDev.vendor.equals(ext_device)) {
                externalDeviceInfo.activeLink = active;
            }
        }
    }

    /**
     * The same as the Thermostat overload, but for "LP" entries, matched by their uuid.
     */
    private void setThermostatLinkActive(ThermostatList thermostat, boolean active) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) && externalDeviceInfo.extDev.getUuid().equals(thermostat.getUuid()) && externalDeviceInfo.extDev.vendor.equals(ext_device)) {
                externalDeviceInfo.activeLink = active;
            }
        }
    }

    /**
     * Refreshes every sensor's toggle and label, and its seek bar too when fromUser is false. A
     * sensor with no matching threshold shows its enum default.
     */
    private void updateTriggerValues(boolean fromUser) {
        for (inprogress.foobot.settings.externaldevices.model.NotificationThreshold sensor : inprogress.foobot.settings.externaldevices.model.NotificationThreshold.values()) {

            // Starts from the enum default. Each matching threshold overwrites it without breaking
            // out of the loop, so the last match in the list wins.
            int threshold = sensor.defaultValue;

            for (NotificationThreshold notificationThreshold : notificationThresholds) {
                if(ext_device.equals("Nest")) {

                    if (notificationThreshold.getProduct().equals("nest_thermostat")&& notificationThreshold.sensor.equals(sensor.key)) {
                        // intValue truncates the stored float, so a high value of 23.7 is shown
                        // and placed as 23.
                        threshold = notificationThreshold.getHigh().intValue();
                    }
                }else if(ext_device.equals("LP")){
                    if (notificationThreshold.getProduct().equals("luxgeo")&&notificationThreshold.sensor.equals(sensor.key)) {
                        threshold = notificationThreshold.getHigh().intValue();
                    }
                }else if (notificationThreshold.sensor.equals(sensor.key)) {
                    threshold = notificationThreshold.getHigh().intValue();
                }
            }

            triggerToggleButton.get(sensor).setChecked(isNotificationThresholdActive(sensor));
            // The per-sensor format string from the resources is applied to the int value, for
            // example turning 30 into that sensor's labelled text.
            triggerTextViews.get(sensor).setText(String.format(triggerValueFormat.get(sensor), threshold));

            if (!fromUser) {
                // Progress is the offset from minimum: a threshold of 30 with a minimum of 10 puts
                // the bar at 20.
                triggerSeekBars.get(sensor).setProgress(threshold - sensor.minimum);
            }

        }
    }

    /**
     * Returns the stored link flag of the first matching association. When none exists it returns
     * true, so a thermostat that is not yet registered is shown as linked.
     */
    private boolean isThermostatLinkActive(Thermostat thermostat) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) && externalDeviceInfo.extDev.getUuid().equals(thermostat.getDeviceId()) && externalDeviceInfo.extDev.vendor.equals(ext_device)) {
                return externalDeviceInfo.activeLink;
            }
        }

        return true;
    }

    /**
     * The same lookup for "LP" entries by uuid, which also defaults to linked.
     */
    private boolean isThermostatLinkActive(ThermostatList thermostat) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) && externalDeviceInfo.extDev.getUuid().equals(thermostat.getUuid()) && externalDeviceInfo.extDev.vendor.equals(ext_device)) {
                return externalDeviceInfo.activeLink;
            }
        }

        return true;
    }

    /**
     * Returns the name of the thermostat's structure, or an empty string when the map has no entry
     * for its id.
     */
    private String getStructureNameForThermostat(Thermostat thermostat) {
        String structureName = "";

        Structure structure = structures.get(thermostat.getStructureId());
        if (structure != null) {
            structureName = structure.getName();
        }

        return structureName;
    }

    /**
     * Queues the fetches for the current vendor. They finish in any order, and each handler checks
     * whether all data is in. The access-token update is only logged, whatever its result.
     */
    private void initExtData() {
        if(ext_device.equals("Nest")) {
            retrieveExtStructures();
        }
        retrieveExtDevices();
        retrieveExternalDevices();
        retrieveNotificationThresholds();
        updateExternalDevicesAccessToken();
    }

    /**
     * The structure fetch is queued only for "Nest". On failure it logs out, which clears the
     * stored token, and then shows a dialog that closes the screen.
     */
    private void retrieveExtStructures() {
        if(ext_device.equals("Nest")) {
            requestService.addRequestToQueue(new GetNestStructuresRequest(accessToken, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    // The map is keyed by structure id, matching the key used in
                    // getStructureNameForThermostat.
                    final Map<String, Structure> structures = (Map<String, Structure>) response[0];

                    Log.i(TAG, "Thermostats retrieved from Nest : " + structures);
                    // The handlers change fields and views, so they are posted to the UI thread
                    // instead of running in the request callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onStructuresRetrieved(structures);
                        }
                    });
                }

                @Override
                public void onFailure(Object... errors) {
                    Log.e(TAG, "Error retrieving structures from Nest");

                    logout();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_nest_structure_error);
                        }
                    });
                }
            }));
        }
    }
    /**
     * Fetches the vendor's own thermostats. For "LP", an authorization header is built from the
     * stored token preference.
     */
    private void retrieveExtDevices() {
        if(ext_device.equals("Nest")) {
            requestService.addRequestToQueue(new GetNestDevicesRequest(accessToken, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    final ThermostatsContainer thermostatContainer = (ThermostatsContainer) response[0];

                    Log.i(TAG, "Thermostats retrieved from Nest: " + thermostatContainer);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onThermostatsRetrieved(thermostatContainer);
                        }
                    });
                }

                @Override
                public void onFailure(Object... errors) {
                    Log.e(TAG, "Error retrieving devices from Nest.");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_nest_devices_error);
                        }
                    });
                }
            }));
        }else if(ext_device.equals("LP")){
            final Map<String, String> map = new HashMap<>();
            // The header value is "Bearer " followed by the saved token.
            String auth = "Bearer "+Preferences.getPreference(SettingsActivity.this, "LUXGEO_ACCESS_TOKEN");
            map.put("auth",auth);
            requestService.addRequestToQueue(new GetLuxGEODevicesRequest(accessToken, map, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    final List<ThermostatList> thermostats = (List<ThermostatList>) response[0];
                    Log.i(TAG, "Thermostats retrieved from LuxGEO: " + thermostats);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onThermostatsRetrieved(thermostats);
                        }
                    });
                }

                @Override
                public void onFailure(final Object... errors) {
                    Exception error = (Exception) errors[0];
                    Log.e(TAG, "Ext devices retrieval failed: " + error.toString());

                    // Choice by error text: one containing "error 401:" shows the timeout dialog,
                    // which logs out on OK; one containing "length=0" shows no dialog; any other
                    // error shows a dialog that closes the screen.
                    if (error.toString().contains("error 401:")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTimeOutError(R.string.luxgeo_timeout_error);
                            }
                        });
                    }else if(!error.toString().contains("length=0")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorAndExit(R.string.luxgeo_retrieve_luxgeo_devices_error);
                            }
                        });
                    }
                }
            }));
        }

    }
    /**
     * Fetches this device's associations from the backend. It is called again by
     * onMissingThermostatsAdded so the list includes the newly registered thermostats.
     */
    private void retrieveExternalDevices() {
        if(ext_device.equals("Nest")) {
            requestService.addRequestToQueue(new GetExtNestDevicesRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    final List<ExternalDeviceInfo> externalDevicesInfo = (List<ExternalDeviceInfo>) response[0];

                    Log.i(TAG, "External devices retrieved from backend: " + externalDevicesInfo);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onExternalDevicesRetrieved(externalDevicesInfo);
                        }
                    });
                }

                @Override
                public void onFailure(Object... errors) {
                    Exception error = (Exception) errors[0];
                    Log.e(TAG, "External devices retrieval failed: " + error);
                    error.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_external_devices_error);
                        }
                    });
                }
            }));
        }else if(ext_device.equals("LP")){
            requestService.addRequestToQueue(new GetExtLuxGeoDevicesRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    final List<ExternalDeviceInfo> externalDevicesInfo = (List<ExternalDeviceInfo>) response[0];

                    Log.i(TAG, "External devices retrieved from backend: " + externalDevicesInfo);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onExternalDevicesRetrieved(externalDevicesInfo);
                        }
                    });
                }

                @Override
                public void onFailure(Object... errors) {
                    Exception error = (Exception) errors[0];
                    Log.e(TAG, "External devices retrieval failed: " + error);
                    error.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_external_devices_error);
                        }
                    });
                }
            }));
        }
    }
    /**
     * Fetches this device's thresholds. onNotificationThresholdsRetrieved then adds default
     * entries for any sensor that lacks one for this vendor.
     */
    private void retrieveNotificationThresholds() {
        if(ext_device.equals("Nest")) {
            requestService.addRequestToQueue(new GetNestNotificationThresholdsRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    final List<NotificationThreshold> notificationThresholdList = (List<NotificationThreshold>) response[0];

                    Log.i(TAG, "Notification thresholds retrieved from backend: " + notificationThresholdList);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNotificationThresholdsRetrieved(notificationThresholdList);
                        }
                    });
                }

                @Override
                public void onFailure(Object... errors) {
                    Exception error = (Exception) errors[0];
                    Log.e(TAG, "Notification thresholds retrieval failed: " + error);
                    error.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_notification_thresholds_error);
                        }
                    });
                }
            }));
        }else if(ext_device.equals("LP")){
            requestService.addRequestToQueue(new GetLuxGeoNotificationThresholdsRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    final List<NotificationThreshold> notificationThresholdList = (List<NotificationThreshold>) response[0];

                    Log.i(TAG, "Notification thresholds retrieved from backend: " + notificationThresholdList);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNotificationThresholdsRetrieved(notificationThresholdList);
                        }
                    });
                }

                @Override
                public void onFailure(Object... errors) {
                    Exception error = (Exception) errors[0];
                    Log.e(TAG, "Notification thresholds retrieval failed: " + error);
                    error.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_notification_thresholds_error);
                        }
                    });
                }
            }));
        }
    }

    /**
     * Sends the current access token for this device and vendor. The result is only logged and
     * blocks nothing.
     */
    private void updateExternalDevicesAccessToken() {
        requestService.addRequestToQueue(new UpdateExtDevicesAccessTokenRequest(deviceInfoData.getUuid(), accessToken,  ext_device, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... response) {
                Log.i(TAG, "Access token updated on backend.");
            }

            @Override
            public void onFailure(Object... errors) {
                Log.e(TAG, "Access token update failed");
            }
        }));
    }

    /**
     * Stores the structures and builds the view if they were the last piece missing.
     */
    private void onStructuresRetrieved(Map<String, Structure> structures) {
        this.structures = structures;

        if (isAllSetToInitTriggersView()) {
            initTriggersView();
        }
    }

    /**
     * A container with a null map is ignored, which leaves thermostats null, so the triggers view
     * is not built.
     */
    private void onThermostatsRetrieved(ThermostatsContainer thermostatsContainer) {
        HashMap<String, Thermostat> thermostats = thermostatsContainer.getThermostats();

        if (thermostats != null) {
            this.thermostats = thermostats.values();

            // Starts registration here when the associations arrived first. When they arrive
            // later, onExternalDevicesRetrieved starts it instead.
            if (isAllSetToAddMissingThermostats()) {
                addMissingThermostats();
            }

            if (isAllSetToInitTriggersView()) {
                initTriggersView();
            }
        }
    }
    private void onThermostatsRetrieved(List<ThermostatList> thermostats) {
        if (thermostats != null) {
            thermostatsList = thermostats;

            if (isAllSetToAddMissingThermostats()) {
                addMissingThermostats();
            }

            if (isAllSetToInitTriggersView()) {
                initTriggersView();
            }
        }
    }

    /**
     * Replaces the association list. After a registration round, addingThermostatsDone is true, so
     * the fetched-again list does not start another round and only rebuilds the view.
     */
    private void onExternalDevicesRetrieved(List<ExternalDeviceInfo> externalDevices) {
        this.externalDevices = externalDevices;

        if (isAllSetToAddMissingThermostats() && !addingThermostatsDone) {
            addMissingThermostats();
        }

        if (isAllSetToInitTriggersView()) {
            initTriggersView();
        }
    }

    /**
     * Missing sensor entries are added before the readiness check, so the editors find a threshold
     * for each sensor of this vendor. The list received is changed in place by that step.
     */
    private void onNotificationThresholdsRetrieved(List<NotificationThreshold> notificationThresholds) {
        this.notificationThresholds = notificationThresholds;

        addMissingThresholds();

        if (isAllSetToInitTriggersView()) {
            initTriggersView();
        }
    }

    /**
     * For each sensor without a threshold for this vendor's product, appends one with a low of 0
     * and a high of the enum default. For example, a sensor with default 50 and no "luxgeo" entry
     * gets ("luxgeo", key, 0, 50) when the vendor is "LP".
     */
    private void addMissingThresholds() {
        for (inprogress.foobot.settings.externaldevices.model.NotificationThreshold notificationThreshold : inprogress.foobot.settings.externaldevices.model.NotificationThreshold.values()) {
            boolean found = false;
            for (NotificationThreshold existingThreshold : notificationThresholds) {
                if (ext_device.equals("Nest") && existingThreshold.getProduct().equals("nest_thermostat") && existingThreshold.sensor.equals(notificationThreshold.key)) {
                    found = true;
                    break;
                }else if(ext_device.equals("LP") && existingThreshold.getProduct().equals("luxgeo") && existingThreshold.sensor.equals(notificationThreshold.key)){
                    found = true;
                    break;
                }
            }

            if (!found) {
                if(ext_device.equals("Nest")) {
                    this.notificationThresholds.add(new NotificationThreshold("nest_thermostat", notificationThreshold.key, 0f, (float) notificationThreshold.defaultValue));
                }else if(ext_device.equals("LP")){
                    this.notificationThresholds.add(new NotificationThreshold("luxgeo", notificationThreshold.key, 0f, (float) notificationThreshold.defaultValue));
                }
            }
        }
    }

    /**
     * Either thermostat collection will do, because addMissingThermostats branches on the vendor
     * itself.
     */
    private boolean isAllSetToAddMissingThermostats() {
        return externalDevices != null && (thermostats != null || thermostatsList != null);
    }

    /**
     * Lists the data each vendor's view needs: "Nest" also needs the structures, "LP" needs none.
     * Any other vendor is never ready.
     */
    private boolean isAllSetToInitTriggersView() {
        boolean isAllSet = true;
        if(ext_device.equals("Nest")) {
            if (thermostats == null || structures == null || externalDevices == null || notificationThresholds == null) {
                isAllSet = false;
            }
        }else if(ext_device.equals("LP")){
            if (thermostatsList == null || externalDevices == null || notificationThresholds == null) {
                isAllSet = false;
            }
        }else{
            isAllSet = false;
        }

        return isAllSet;
    }

    /**
     * Registers, for this Quarorix, each vendor thermostat that has no matching external device
     * entry yet. A match needs the same internal uuid, the same external uuid and the same vendor.
     * Leaving the request lists empty keeps addingThermostats false, so saving is never held back.
     */
    private void addMissingThermostats() {
        // The lists are final because each request's listener reads them in isAllDone. The
        // requests are built first and queued afterwards, so every list is complete before any
        // callback can check it.
        final List<AddNestThermostatRequest> addThermostatRequests = new ArrayList<>();
        final  List<AddLuxGEOThermostatRequest> addLuxGEOThermostatRequests = new ArrayList<>();
        if(ext_device.equals("Nest")) {
            for (final Thermostat thermostat : thermostats) {
                boolean externalDeviceFound = false;
                for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
                    if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) && thermostat.getDeviceId().equals(externalDeviceInfo.extDev.getUuid()) && externalDeviceInfo.extDev.vendor.equals(ext_device)) {
                        externalDeviceFound = true;
                        break;
                    }
                }

                if (!externalDeviceFound) {
                    AddNestThermostatRequest addThermostatRequest = new AddNestThermostatRequest(deviceInfoData.getUuid(), thermostat, accessToken, new Request.RequestListener() {
                        @Override
                        public void onSuccess(Object... response) {
                            Log.i(TAG, "Thermostat \"" + thermostat.getDeviceId() + "\" has been successfully added to backend.");

                            if (isAllDone()) {
                                onMissingThermostatsAdded();
                            }
                        }

                        @Override
                        public void onFailure(Object... errors) {
                            Exception error = (Exception) errors[0];
                            Log.e(TAG, "Adding thermostat \"" + thermostat.getDeviceId() + "\" to backend failed: " + error);
                            error.printStackTrace();

                            if (isAllDone()) {
                                onMissingThermostatsAdded();
                            }
                        }

                        // Counts the batch as finished when each request in the list reports
                        // isDone. Whichever callback sees that first, on success or failure, calls
                        // onMissingThermostatsAdded.
                        private boolean isAllDone() {
                            boolean allDone = true;
                            for (AddNestThermostatRequest request : addThermostatRequests) {
                                if (!request.isDone()) {
                                    allDone = false;
                                    break;
                                }
                            }

                            return allDone;
                        }
                    });


                    addThermostatRequests.add(addThermostatRequest);
                }
            }

            // Set before queueing, so a back press from now on cannot save until the round ends.
            // An empty batch leaves it false, and no refetch follows.
            addingThermostats = !addThermostatRequests.isEmpty();
            for (AddNestThermostatRequest addThermostatRequest : addThermostatRequests) {
                requestService.addRequestToQueue(addThermostatRequest);
            }
        }else if(ext_device.equals("LP")){
            for (final ThermostatList thermostat : thermostatsList) {
                boolean externalDeviceFound = false;
                for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
                    if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) && thermostat.getUuid().equals(externalDeviceInfo.extDev.getUuid()) && externalDeviceInfo.extDev.vendor.equals(ext_device)) {
                        externalDeviceFound = true;
                        break;
                    }
                }
                if (!externalDeviceFound) {
                    AddLuxGEOThermostatRequest addLuxGEOThermostatRequest = new AddLuxGEOThermostatRequest(deviceInfoData.getUuid(), thermostat, accessToken, new Request.RequestListener() {
                        @Override
                        public void onSuccess(Object... response) {
                            Log.i(TAG, "Thermostat \"" + thermostat.getUuid() + "\" has been successfully added to backend.");

                            if (isAllDone()) {
                                onMissingThermostatsAdded();
                            }
                        }

                        @Override
                        public void onFailure(Object... errors) {
                            Exception error = (Exception) errors[0];
                            Log.e(TAG, "Adding thermostat \"" + thermostat.getUuid() + "\" to backend failed: " + error);
                            error.printStackTrace();

                            if (isAllDone()) {
                                onMissingThermostatsAdded();
                            }
                        }

                        private boolean isAllDone() {
                            boolean allDone = true;
                            for (AddLuxGEOThermostatRequest request : addLuxGEOThermostatRequests) {
                                if (!request.isDone()) {
                                    allDone = false;
                                    break;
                                }
                            }

                            return allDone;
                        }
                    });
                    addLuxGEOThermostatRequests.add(addLuxGEOThermostatRequest);
                }
            }
            addingThermostats = !addLuxGEOThermostatRequests.isEmpty();
            for (AddLuxGEOThermostatRequest addLuxGEOThermostatRequest : addLuxGEOThermostatRequests) {
                requestService.addRequestToQueue(addLuxGEOThermostatRequest);
            }
        }

    }

    /**
     * The cloud now holds the added thermostats: the list is fetched again, so the screen shows and
     * saves what the cloud holds.
     */
    private void onMissingThermostatsAdded() {
        // Set before the refetch, so onExternalDevicesRetrieved does not start another round and
        // isAllSetToSave lets back save again.
        addingThermostatsDone = true;
        retrieveExternalDevices();
    }

    /**
     * Shows a dialog the user cannot cancel, whose OK button closes the screen. It is used when
     * data the screen depends on could not be loaded.
     */
    private void showErrorAndExit(@StringRes int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        try {
            builder.show();
        }
        catch (Exception e) {
            // Failure to show the dialog is ignored
        }
    }

    /**
     * Like showErrorAndExit, but OK also logs out of the vendor, which clears its stored token.
     */
    private void showTimeOutError(@StringRes int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                logout();
            }
        });

        try {
            builder.show();
        }
        catch (Exception e) {
            // Failure to show the dialog is ignored
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * With no loaded data it just closes. With data loaded it saves and closes, unless a
     * registration round is still running, in which case the press does nothing and back must be
     * pressed again once the round ends.
     */
    private void onBack() {
        if (hasSomethingToSave()) {
            if (isAllSetToSave()) {
                save();
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Saving needs the same lists that the triggers view needs for the current vendor. Without
     * them there are no edits to send, and save would iterate over null lists. Before initData has
     * run, ext_device is still null and there is nothing to save either.
     */
    private boolean hasSomethingToSave() {
        boolean hasSomething = true;
        if("Nest".equals(ext_device)) {
            if (externalDevices == null || notificationThresholds == null || structures == null || thermostats == null) {
                hasSomething = false;
            }
        }else if("LP".equals(ext_device)){
            if (externalDevices == null || notificationThresholds == null || thermostatsList == null) {
                hasSomething = false;
            }
        }else{
            hasSomething = false;
        }

        return hasSomething;
    }

    private boolean isAllSetToSave() {
        // True when no registration round was started or the last one has finished.
        return !addingThermostats || addingThermostatsDone;
    }

    private void save() {
        // Both updates are queued before the caller finishes the activity, and their results are
        // only logged.
        updateDeviceAssociations();
        updateNotificationThresholds();
    }

    /**
     * Clears the stored vendor token first, keyed with the user name for "Nest" and with a single
     * key for "LP", and then queues the vendor logout request. It reads userAuth and ext_device,
     * so it relies on initData having run.
     */
    private void logout(){
        if(ext_device.equals("Nest")) {
            Preferences.setPreference(SettingsActivity.this, "NEST_ACCESS_TOKEN" + userAuth.getUserName(), null);

            requestService.addRequestToQueue(new NestLogoutRequest(accessToken, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    Log.i(TAG, "Logout successfully.");
                }

                @Override
                public void onFailure(Object... errors) {
                    Log.e(TAG, "Logout failed.");
                }
            }));
        }else if(ext_device.equals("LP")){
            Preferences.setPreference(SettingsActivity.this, "LUXGEO_ACCESS_TOKEN", null);

            requestService.addRequestToQueue(new LuxGEOLogoutRequest(accessToken, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    Log.i(TAG, "Logout successfully.");
                }

                @Override
                public void onFailure(Object... errors) {
                    Log.e(TAG, "Logout failed.");
                }
            }));
        }
    }

    /**
     * Only this Quarorix's associations for the current vendor are sent. The trigger string and link
     * flag are sent just as they were edited in memory.
     */
    private void updateDeviceAssociations() {
        for (final ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) && externalDeviceInfo.extDev.vendor.equals(ext_device)) {
                ExternalDeviceAssociation externalDeviceAssociation = new ExternalDeviceAssociation();
                externalDeviceAssociation.internalUuid = deviceInfoData.getUuid();
                externalDeviceAssociation.externalUuid = externalDeviceInfo.extDev.getUuid();
                externalDeviceAssociation.vendor = externalDeviceInfo.extDev.getVendor();
                // The user name comes from the credentials that initData read from the service.
                externalDeviceAssociation.username = userAuth.getUserName();
                externalDeviceAssociation.sensorsTrigger = externalDeviceInfo.sensorsTrigger;
                externalDeviceAssociation.activeLink = externalDeviceInfo.activeLink;
                requestService.addRequestToQueue(new UpdateExtDeviceAssociationRequest(externalDeviceAssociation, new Request.RequestListener() {
                    @Override
                    public void onSuccess(Object... response) {
                        Log.i(TAG, "Device association updated successfully (" + externalDeviceInfo.extDev.getUuid() + ")");
                    }

                    @Override
                    public void onFailure(Object... errors) {
                        Log.e(TAG, "Device association update failed (" + externalDeviceInfo.extDev.getUuid() + ")");
                    }
                }));
            }
        }
    }

    /**
     * Sends the whole threshold list, including entries for other products and the defaults that
     * addMissingThresholds appended.
     */
    private void updateNotificationThresholds() {
        requestService.addRequestToQueue(new UpdateNotificationThresholdsRequest(deviceInfoData.getUuid(), notificationThresholds, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... response) {
                Log.i(TAG, "Notification thresholds updated successfully");
            }

            @Override
            public void onFailure(Object... errors) {
                Log.e(TAG, "Notification thresholds update failed");
            }
        }));
    }

    /**
     * Once connected, the activity registers its listener, and the authentication callback to that
     * listener starts all loading.
     */
    private ServiceConnection requestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();
            requestService.startListening(requestServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onDestroy checks for null before it stops listening.
            requestService = null;
        }
    };

    /**
     * Only onAuthenticated does work; the network and authorization callbacks only log.
     */
    private RequestServiceListener requestServiceListener = new RequestServiceListener() {

        @Override
        public void onNetworkConnectionBack() {
            Log.i(TAG, "Network connection back");
        }

        @Override
        public void onNetworkConnectionLost() {
            Log.w(TAG, "Network connection lost");
        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG, "Unauthorized !");
        }

        @Override
        public void onAuthenticated() {
            // The loading steps touch views, so they run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // initData must run before initExtData and initQuarorixInformationView, since
                    // both read deviceInfoData, locationData, accessToken and ext_device that it
                    // fills in.
                    initData();
                    initExtData();
                    initQuarorixInformationView();
                    // Styling is applied here for the header, and again in initTriggersView once
                    // the triggers view exists.
                    DangerousStyleableHelper.updateActivityDangerousStyle(SettingsActivity.this, isDangerous);
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        if (requestService != null) {
            requestService.stopListening(requestServiceListener);
        }

        unbindService(requestServiceConnection);

        super.onDestroy();
    }

}
