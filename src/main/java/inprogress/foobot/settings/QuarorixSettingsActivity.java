/*
 * onCreate reads the device's received values from the intent into one set of fields. It then
 * either copies them into a second, edited set or, after recreation, restores only that edited set
 * from the saved state. The init methods bind each view to the edited copies, and the time zone
 * and location sub-screens replace them through onActivityResult. onBackPressed compares the two
 * sets to build the result. The received set is never written after initData, so it stays the
 * reference for every change check. RequestService is bound only so the Wi-Fi setup screen can be
 * given the stored credentials.
 */
package inprogress.foobot.settings;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.commons.lang.SerializationUtils;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.helpers.TemperatureUnit;
import inprogress.foobot.model.BirghtnessDataHelper;
import inprogress.foobot.model.BirghtnessSchedulerDataHelper;
import inprogress.foobot.model.DeviceInfoDataHelper;
import inprogress.foobot.model.LocationDataHelper;
import inprogress.foobot.model.Locations;
import inprogress.foobot.model.User;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.setup.SetupActivityOne;
import inprogress.foobot.setup.SetupConstants;
import inprogress.foobot.view.DangerousStyleableHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Edits one device: name, time zone, room, LED brightness and its schedule, and the user's
 * temperature unit. Leaving returns a bit mask of what changed (1 = something, 2 unit, 8 info,
 * 0x10 location, 0x20 brightness, 0x40 schedule) with the changed values and DEVICE_UUID; the
 * caller sends them to the server. It also starts the Wi-Fi re-configuration.
 */
public class QuarorixSettingsActivity extends AppCompatActivity {

    /**
     * The bits are OR-ed together in onBackPressed, and RC_SETTINGS_CHANGED is added whenever any
     * other bit is set. For example, a unit change plus a brightness change gives 2 | 0x20 | 1 =
     * 0x23.
     */
    public static final int RC_SETTINGS_CHANGED = 1;
    public static final int RC_UNIT_CHANGED = 2;
    public static final int RC_INFO_CHANGED = 8;
    public static final int RC_LOCATION_CHANGED = 0x10;
    public static final int RC_BRIGHTNESS_CHANGED = 0x20;
    public static final int RC_SCHEDULER_CHANGED = 0x40;

    /**
     * Request codes for the two sub-screens, matched against the result code in onActivityResult.
     */
    private static final int RQ_TIME_ZONE = 1;
    private static final int RQ_LOCATION = 2;

    /**
     * Upper end of both seek bars, so a stored brightness runs from 0 to 100.
     */
    private static final int MAX_BRIGHTNESS = 100;
    /**
     * Used only to place the time picker when the stored time is null or unreadable; they are
     * never written into the schedule unless the user confirms them.
     */
    private static final String DEFAULT_SCHEDULER_START = "22:00";
    private static final String DEFAULT_SCHEDULER_END = "07:00";

    /**
     * Bundle keys for the edited copies only. The received values are read again from the intent
     * on every create.
     */
    private static final String STATE_DEVICE_INFO_DATA = "EDITED_DEVICE_INFO_DATA";
    private static final String STATE_LOCATION_DATA = "EDITED_LOCATION_DATA";
    private static final String STATE_BRIGHTNESS_DATA = "EDITED_BRIGHTNESS_DATA";
    private static final String STATE_BRIGHTNESS_SCHEDULER_DATA = "EDITED_BRIGHTNESS_SCHEDULER_DATA";
    private static final String STATE_TEMPERATURE_UNIT = "EDITED_TEMPERATURE_UNIT";

    protected Tracker appTracker;
    /**
     * This is null until the service connects and again after it disconnects; getUserAuth turns
     * that into null credentials.
     */
    private RequestService requestService;

    /**
     * Passed on to both sub-screens and the style helper so that every screen shares the same
     * look.
     */
    private boolean isDangerous;
    // As received, to find out what changed
    private DeviceInfoData deviceInfoData;
    /**
     * Each of these is null when its intent extra was missing. A null value hides its item, and
     * its change check is skipped in onBackPressed.
     */
    private LocationData locationData;
    private BrightnessData brightnessData;
    private BrightnessSchedulerData brightnessSchedulerData;
    private TemperatureUnit temperatureUnit;
    // Edited copies
    private DeviceInfoData editedDeviceInfoData;
    /**
     * Copies that the listeners and sub-screen results write into, and that are saved across
     * recreation.
     */
    private LocationData editedLocationData;
    private BrightnessData editedBrightnessData;
    private BrightnessSchedulerData editedBrightnessSchedulerData;
    private TemperatureUnit editedTemperatureUnit;

    /**
     * Its text is stored into the edited device info only in onBackPressed.
     */
    private EditText nameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // This runs on both paths, so that after recreation the restored edits are still compared
        // with what was first received.
        initData();
        if (savedInstanceState == null) {
            // Each copy is separate from its received value, so edits never reach the objects
            // onBackPressed compares against.
            editedDeviceInfoData = DeviceInfoDataHelper.clone(deviceInfoData);
            // SerializationUtils.clone makes a deep copy by serializing and deserializing, so
            // nested fields are not shared either.
            editedLocationData = locationData != null ? (LocationData) SerializationUtils.clone(locationData) : null;
            editedBrightnessData = brightnessData != null ? (BrightnessData) SerializationUtils.clone(brightnessData) : null;
            editedBrightnessSchedulerData = brightnessSchedulerData != null
                    ? (BrightnessSchedulerData) SerializationUtils.clone(brightnessSchedulerData) : null;
            editedTemperatureUnit = temperatureUnit;
        } else {
            // Only the edited values come from the bundle; the received ones were already set by
            // initData.
            restoreData(savedInstanceState);
        }

        // The layout must be set before the init calls because each of them looks up its views by
        // id.
        setContentView(R.layout.activity_quarorix_settings);
        initBackButton();
        initNameAndTimeZone();
        initLocation();
        initTemperatureUnit();
        initBrightness();
        initBrightnessScheduler();
        initWifiItem();
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);

        // Only needed for the user credentials handed to the setup screen.
        bindService(new Intent(this, RequestService.class), requestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection requestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a service running in this process that returns its
            // LocalBinder.
            requestService = ((RequestService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            requestService = null;
        }
    };

    private void initData() {
        Intent intent = getIntent();
        isDangerous = intent.getBooleanExtra("IS_DANGEROUS", false);
        deviceInfoData = (DeviceInfoData) intent.getSerializableExtra("DEVICE_INFO_DATA");
        locationData = (LocationData) intent.getSerializableExtra("DEVICE_LOCATION_DATA");
        brightnessData = (BrightnessData) intent.getSerializableExtra("BRIGHTNESS_DATA");
        brightnessSchedulerData = (BrightnessSchedulerData) intent.getSerializableExtra("BRIGHTNESS_SCHEDULER_DATA");
        // The unit is derived from the user's attribute list rather than read as an extra of its
        // own.
        temperatureUnit = User.getTemperatureUnit((ArrayList<Attribute>) intent.getSerializableExtra("USER_ATTRIBUTES"));
    }

    private void restoreData(Bundle savedInstanceState) {
        editedDeviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable(STATE_DEVICE_INFO_DATA);
        editedLocationData = (LocationData) savedInstanceState.getSerializable(STATE_LOCATION_DATA);
        editedBrightnessData = (BrightnessData) savedInstanceState.getSerializable(STATE_BRIGHTNESS_DATA);
        editedBrightnessSchedulerData = (BrightnessSchedulerData) savedInstanceState.getSerializable(STATE_BRIGHTNESS_SCHEDULER_DATA);
        // A null saved unit stays null and shows as Celsius in initTemperatureUnit.
        editedTemperatureUnit = (TemperatureUnit) savedInstanceState.getSerializable(STATE_TEMPERATURE_UNIT);
    }

    private void initBackButton() {
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so that the name check and the result building also
                // run for this button.
                onBackPressed();
            }
        });
    }

    private void initNameAndTimeZone() {
        nameEditText = (EditText) findViewById(R.id.quarorix_settings_name_edit_text);
        // The field starts from the edited copy, which after recreation holds the name saved when
        // the user last left.
        nameEditText.setText(editedDeviceInfoData.getName());
        findViewById(R.id.quarorix_settings_time_zone_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sub-screen works on its own copy, so the edited copy changes only when it
                // returns RC_TIME_ZONE_CHANGED.
                DeviceInfoData data = DeviceInfoDataHelper.clone(editedDeviceInfoData);
                // The time zone list needs a current zone to compare with.
                if (data.getTimezone() == null) {
                    data.setTimezone(TimeZone.getDefault().getID());
                }
                Intent intent = new Intent(QuarorixSettingsActivity.this, TimeZoneSettingActivity.class);
                intent.putExtra(TimeZoneSettingActivity.EXTRA_DEVICE_INFO_DATA, data);
                intent.putExtra("IS_DANGEROUS", isDangerous);
                startActivityForResult(intent, RQ_TIME_ZONE);
            }
        });
        // Shows the current value, or the not-set text when the edited copy has no time zone.
        updateTimeZone();
    }

    private void updateTimeZone() {
        TextView timeZoneTextView = (TextView) findViewById(R.id.quarorix_settings_time_zone_value);
        String timeZone = editedDeviceInfoData.getTimezone();
        timeZoneTextView.setText(timeZone != null ? timeZone : getString(R.string.quarorix_settings_not_set));
    }

    private void initLocation() {
        View locationItem = findViewById(R.id.quarorix_settings_location_item);
        // A device without location data gets no location row, and onBackPressed skips its check.
        if (editedLocationData == null) {
            locationItem.setVisibility(View.GONE);
            return;
        }
        locationItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuarorixSettingsActivity.this, LocationSettingActivity.class);
                // The result from this screen replaces editedLocationData as a whole in
                // onActivityResult.
                intent.putExtra(LocationSettingActivity.EXTRA_LOCATION_DATA, editedLocationData);
                intent.putExtra("IS_DANGEROUS", isDangerous);
                startActivityForResult(intent, RQ_LOCATION);
            }
        });
        updateLocation();
    }

    private void updateLocation() {
        // Locations is initialised before each lookup, so getLocationDisplay can be called here in
        // any order.
        Locations.init(this);
        TextView locationTextView = (TextView) findViewById(R.id.quarorix_settings_location_value);
        String location = editedLocationData.getLocation();
        locationTextView.setText(location != null ? Locations.getLocationDisplay(location) : getString(R.string.quarorix_settings_not_set));
    }

    private void initTemperatureUnit() {
        RadioGroup unitRadioGroup = (RadioGroup) findViewById(R.id.quarorix_settings_unit_radio_group);
        // Any unit other than FAHRENHEIT, including null, checks Celsius. The listener is attached
        // afterwards, so this initial check does not write editedTemperatureUnit.
        unitRadioGroup.check(editedTemperatureUnit == TemperatureUnit.FAHRENHEIT
                ? R.id.quarorix_settings_fahrenheit_radio : R.id.quarorix_settings_celsius_radio);
        unitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, such as -1 when the group is cleared, leaves the edited unit
                // unchanged.
                if (checkedId == R.id.quarorix_settings_fahrenheit_radio) {
                    editedTemperatureUnit = TemperatureUnit.FAHRENHEIT;
                } else if (checkedId == R.id.quarorix_settings_celsius_radio) {
                    editedTemperatureUnit = TemperatureUnit.CELSIUS;
                }
            }
        });
    }

    private void initBrightness() {
        // A device without brightness data gets no brightness row, and its change check is
        // skipped.
        if (editedBrightnessData == null) {
            findViewById(R.id.quarorix_settings_brightness_item).setVisibility(View.GONE);
            return;
        }
        initBrightnessSeekBar(R.id.quarorix_settings_brightness_seek_bar, R.id.quarorix_settings_brightness_value,
                editedBrightnessData.getBrightness(), new OnBrightnessChangeListener() {
                    @Override
                    public void onBrightnessChange(int brightness) {
                        editedBrightnessData.setBrightness(brightness);
                    }
                });
    }

    private void initBrightnessScheduler() {
        if (editedBrightnessSchedulerData == null) {
            findViewById(R.id.quarorix_settings_scheduler_item).setVisibility(View.GONE);
            return;
        }
        CheckBox activeCheckBox = (CheckBox) findViewById(R.id.quarorix_settings_scheduler_active_check_box);
        // A null active flag shows as unchecked. The listener is attached only after this, so
        // showing the value writes nothing back.
        activeCheckBox.setChecked(Boolean.TRUE.equals(editedBrightnessSchedulerData.getActive()));
        activeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editedBrightnessSchedulerData.setActive(isChecked);
            }
        });
        findViewById(R.id.quarorix_settings_scheduler_start_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickSchedulerTime(true);
            }
        });
        findViewById(R.id.quarorix_settings_scheduler_end_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickSchedulerTime(false);
            }
        });
        // Fills both time rows before the user picks anything.
        updateSchedulerTimes();
        initBrightnessSeekBar(R.id.quarorix_settings_scheduler_brightness_seek_bar,
                R.id.quarorix_settings_scheduler_brightness_value, editedBrightnessSchedulerData.getBrightness(),
                new OnBrightnessChangeListener() {
                    @Override
                    public void onBrightnessChange(int brightness) {
                        editedBrightnessSchedulerData.setBrightness(brightness);
                    }
                });
    }

    /**
     * Shared by both brightness rows, with the listener deciding which edited copy gets the value.
     * The progress and label are set before the change listener is attached.
     */
    private void initBrightnessSeekBar(int seekBarId, int valueId, int brightness, final OnBrightnessChangeListener listener) {
        SeekBar seekBar = (SeekBar) findViewById(seekBarId);
        final TextView valueTextView = (TextView) findViewById(valueId);
        seekBar.setMax(MAX_BRIGHTNESS);
        seekBar.setProgress(brightness);
        valueTextView.setText(getString(R.string.quarorix_settings_brightness_value, brightness));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes from code are ignored, so only the user's dragging reaches the edited
                // data and the label.
                if (fromUser) {
                    listener.onBrightnessChange(progress);
                    valueTextView.setText(getString(R.string.quarorix_settings_brightness_value, progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Times are "HH:mm"; an unset or unreadable time starts the picker at the default.
     */
    private void pickSchedulerTime(final boolean start) {
        String time = start ? editedBrightnessSchedulerData.getStart() : editedBrightnessSchedulerData.getEnd();
        // A time that cannot be read falls back to the default for the side being picked.
        int[] hourMinute = parseTime(time);
        if (hourMinute == null) {
            hourMinute = parseTime(start ? DEFAULT_SCHEDULER_START : DEFAULT_SCHEDULER_END);
        }
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Example: 7 h 5 min becomes "07:05". Locale.US keeps the digits ASCII whatever
                // the device language.
                String value = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                if (start) {
                    editedBrightnessSchedulerData.setStart(value);
                } else {
                    editedBrightnessSchedulerData.setEnd(value);
                }
                // The rows are redrawn from the edited copy, so they show the value exactly as it
                // was stored.
                updateSchedulerTimes();
            }
        }, hourMinute[0], hourMinute[1], true).show();
    }

    /**
     * Returns {hour, minute}, or null when the text cannot be used. Examples: "22:30" gives {22,
     * 30}, "9" gives {9, 0}, "12:30:45" gives {12, 30} because extra parts are ignored, "24:00"
     * gives null, and "ab" gives null through NumberFormatException.
     */
    private static int[] parseTime(String time) {
        if (time == null) {
            return null;
        }
        String[] parts = time.split(":");
        try {
            int hour = Integer.parseInt(parts[0].trim());
            // A missing minute part counts as 0.
            int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            // Values outside 0 to 23 hours or 0 to 59 minutes are rejected with null rather than
            // clamped.
            return hour >= 0 && hour < 24 && minute >= 0 && minute < 60 ? new int[]{hour, minute} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void updateSchedulerTimes() {
        // These are shown as stored, not reformatted, so a time the picker could not read still
        // shows as-is.
        String start = editedBrightnessSchedulerData.getStart();
        String end = editedBrightnessSchedulerData.getEnd();
        ((TextView) findViewById(R.id.quarorix_settings_scheduler_start_value))
                .setText(start != null ? start : getString(R.string.quarorix_settings_not_set));
        ((TextView) findViewById(R.id.quarorix_settings_scheduler_end_value))
                .setText(end != null ? end : getString(R.string.quarorix_settings_not_set));
    }

    private void initWifiItem() {
        findViewById(R.id.quarorix_settings_wifi_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuarorixSettingsActivity.this, SetupActivityOne.class);
                // The credentials are null if the service has not connected yet.
                intent.putExtra("USER_AUTH", getUserAuth());
                // The received device info is sent, not the edited copy, so unsaved edits on this
                // screen do not reach the setup flow.
                intent.putExtra(SetupConstants.EXTRA_DEVICE_INFO_DATA, DeviceInfoDataHelper.clone(deviceInfoData));
                intent.putExtra(SetupConstants.EXTRA_SETUP_MODE, SetupConstants.SETUP_MODE_WIFI);
                startActivity(intent);
            }
        });
    }

    private UserAuthentication getUserAuth() {
        return requestService != null ? (UserAuthentication) requestService.getUserData().getSerializable("USER_AUTH") : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sub-screen, or any other result code, leaves the edited values unchanged.
        if (requestCode == RQ_TIME_ZONE && resultCode == TimeZoneSettingActivity.RC_TIME_ZONE_CHANGED) {
            DeviceInfoData result = (DeviceInfoData) data.getSerializableExtra(TimeZoneSettingActivity.EXTRA_DEVICE_INFO_DATA_RESULT);
            // Only the time zone is taken from the returned copy; the name and other fields of the
            // edited copy are kept.
            editedDeviceInfoData.setTimezone(result.getTimezone());
            // The schedule hours are local to the device.
            if (editedBrightnessSchedulerData != null) {
                editedBrightnessSchedulerData.setTimezone(result.getTimezone());
            }
            updateTimeZone();
        } else if (requestCode == RQ_LOCATION && resultCode == LocationSettingActivity.RC_LOCATION_CHANGED) {
            // The returned object replaces the edited location whole.
            editedLocationData = (LocationData) data.getSerializableExtra(LocationSettingActivity.EXTRA_LOCATION_DATA_RESULT);
            updateLocation();
        }
    }

    /**
     * Leaving hands back what changed; an empty name keeps the user here.
     */
    @Override
    public void onBackPressed() {
        String name = nameEditText.getText().toString();
        // A name of only spaces counts as empty. A valid name is stored untrimmed below.
        if (name.trim().isEmpty()) {
            Toast.makeText(this, R.string.select_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // This must happen before the comparison below, or a renamed device would not be reported
        // as changed.
        editedDeviceInfoData.setName(name);

        Intent resultIntent = new Intent();
        int resultCode = 0;
        // The units are compared by identity, which is enough for enum constants.
        if (editedTemperatureUnit != temperatureUnit) {
            resultCode |= RC_UNIT_CHANGED;
            resultIntent.putExtra("TEMPERATURE_UNIT", editedTemperatureUnit);
        }
        if (!DeviceInfoDataHelper.equals(deviceInfoData, editedDeviceInfoData)) {
            resultCode |= RC_INFO_CHANGED;
            resultIntent.putExtra("DEVICE_INFO_DATA", editedDeviceInfoData);
        }
        // When nothing was received there is no row to edit, so the check is skipped;
        // editedLocationData is null as well in that case.
        if (locationData != null && !LocationDataHelper.equals(locationData, editedLocationData)) {
            resultCode |= RC_LOCATION_CHANGED;
            resultIntent.putExtra("DEVICE_LOCATION_DATA", editedLocationData);
        }
        if (brightnessData != null && !BirghtnessDataHelper.equals(brightnessData, editedBrightnessData)) {
            resultCode |= RC_BRIGHTNESS_CHANGED;
            resultIntent.putExtra("BRIGHTNESS_DATA", editedBrightnessData);
        }
        if (brightnessSchedulerData != null
                && !BirghtnessSchedulerDataHelper.equals(brightnessSchedulerData, editedBrightnessSchedulerData)) {
            resultCode |= RC_SCHEDULER_CHANGED;
            resultIntent.putExtra("BRIGHTNESS_SCHEDULER_DATA", editedBrightnessSchedulerData);
        }
        // When nothing changed no result is set, and the activity finishes with the platform's
        // default canceled result.
        if (resultCode != 0) {
            // The uuid comes from the received device info, so the caller gets it even when only
            // the unit changed.
            resultIntent.putExtra("DEVICE_UUID", deviceInfoData.getUuid());
            setResult(resultCode | RC_SETTINGS_CHANGED, resultIntent);
        }
        // Finishes the activity with whatever result was set above.
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The typed name is not saved here; it reaches editedDeviceInfoData only in onBackPressed.
        outState.putSerializable(STATE_DEVICE_INFO_DATA, editedDeviceInfoData);
        outState.putSerializable(STATE_LOCATION_DATA, editedLocationData);
        outState.putSerializable(STATE_BRIGHTNESS_DATA, editedBrightnessData);
        outState.putSerializable(STATE_BRIGHTNESS_SCHEDULER_DATA, editedBrightnessSchedulerData);
        outState.putSerializable(STATE_TEMPERATURE_UNIT, editedTemperatureUnit);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(requestServiceConnection);
        super.onDestroy();
    }

    /**
     * Lets initBrightnessSeekBar write into whichever edited copy owns the seek bar.
     */
    private interface OnBrightnessChangeListener {
        void onBrightnessChange(int brightness);
    }
}
