/*
 * Shows every time zone id known to the Java runtime as an alphabetical radio list, with the
 * device's current zone pre-checked. The device data comes from the intent, or from saved state
 * after recreation. Picking a zone writes it into that data, returns the data to the caller with
 * RC_TIME_ZONE_CHANGED and closes the screen at once. The back button closes the screen without
 * setting a result.
 */
package inprogress.foobot.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.view.DangerousStyleableHelper;

import java.util.Arrays;
import java.util.TimeZone;

public class TimeZoneSettingActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = TimeZoneSettingActivity.class.getSimpleName();
    /**
     * The key for the Intent extra that should contain the DeviceInfoData object
     */
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    /**
     * The key for the Intent result extra that should contain the modified DeviceInfoData object
     */
    public static final String EXTRA_DEVICE_INFO_DATA_RESULT = "DEVICE_INFO_DATA_RESULT";
    /**
     * The result code set when a time zone was selected.
     */
    public static final int RC_TIME_ZONE_CHANGED = 1;
    private static final String STATE_DEVICE_INFO_DATA = EXTRA_DEVICE_INFO_DATA;
    private static final String STATE_IS_DANGEROUS = "IS_DANGEROUS";

    private DeviceInfoData deviceInfoData;
    private boolean isDangerous;
    private Tracker appTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // On recreation, saved state takes precedence over the intent. The dangerous flag uses the
        // IS_DANGEROUS key in both places.
        if (savedInstanceState != null) {
            deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable(STATE_DEVICE_INFO_DATA);
            isDangerous = savedInstanceState.getBoolean(STATE_IS_DANGEROUS);
        } else {
            deviceInfoData = (DeviceInfoData) getIntent().getExtras().getSerializable(EXTRA_DEVICE_INFO_DATA);
            isDangerous = getIntent().getExtras().getBoolean(STATE_IS_DANGEROUS, false);
        }

        setContentView(R.layout.activity_radio_group_setting);

        initBackButton();
        initTimeZoneList();
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
    }

    private void initBackButton() {
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so the caller gets the default canceled
                // result and receives no device data.
                finish();
            }
        });
    }

    private void initTimeZoneList() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.settings_radio_group);

        String[] timeZones = TimeZone.getAvailableIDs();
        // Sorting makes the list alphabetical. Each button's id is then its index in this sorted
        // array, so the first zone gets id 0.
        Arrays.sort(timeZones);

        int i = 0;
        for (String timeZone : timeZones) {
            RadioButton item = (RadioButton) getLayoutInflater().inflate(R.layout.settings_checkable_item, null);
            // Only the zone equal to the device's current zone is pre-checked; if none matches, no
            // button is checked.
            if (deviceInfoData.getTimezone().equals(timeZone)) {
                item.setChecked(true);
            }
            item.setText(timeZone);
            item.setTag(timeZone);
            item.setId(i);
            item.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
            radioGroup.addView(item);
            i += 1;
        }
        // The listener is attached after all the buttons are added. This way, adding the
        // pre-checked zone does not fire onCheckedChanged and close the screen immediately.
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ignores the negative id that RadioGroup reports when its check is cleared.
        if (checkedId >= 0) {
            View checkedTimeZoneButton = group.findViewById(checkedId);
            String timeZone = (String) checkedTimeZoneButton.getTag();
            // The held DeviceInfoData is changed in place, and that same object is sent back under
            // EXTRA_DEVICE_INFO_DATA_RESULT.
            deviceInfoData.setTimezone(timeZone);

            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_DEVICE_INFO_DATA_RESULT, deviceInfoData);
            setResult(RC_TIME_ZONE_CHANGED, resultIntent);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_DEVICE_INFO_DATA, deviceInfoData);
        outState.putBoolean(STATE_IS_DANGEROUS, isDangerous);
    }

}
