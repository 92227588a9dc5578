/*
 * Lists the external services that can be linked, each of which opens LoginActivity. initData
 * reads the caller's extras: the dangerous flag, the user authentication, the device info and the
 * location. They are stored in fields and forwarded unchanged to LoginActivity, together with a
 * device tag that picks the service. The extras must be read before the item click handlers can
 * run, so onCreate calls initData first.
 */
package inprogress.foobot.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.settings.externaldevices.LoginActivity;
import inprogress.foobot.view.DangerousStyleableHelper;

public class ConnectedDevicesActivity extends AppCompatActivity {
    /**
     * Extra keys used to read device and location data here; the values equal the literal keys
     * used when forwarding them.
     */
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_LOCATION_DATA = "LOCATION_DATA";
    //Analytics
    protected Tracker appTracker;
    private DeviceInfoData deviceInfoData;
    private LocationData locationData;
    private static final String TAG = ConnectedDevicesActivity.class.getSimpleName();
    private boolean isDangerous;
    private UserAuthentication userAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Analytics
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Reads the extras before the layout and handlers are set up. The launching intent must
        // carry extras, because getExtras is dereferenced directly.
        initData();
        setContentView(R.layout.activity_connected_devices);
        initBackButton();
        initNestItem();
        initLuxGEOItem();
        // The dangerous style is applied last, once every view is inflated and wired.
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        // The IS_DANGEROUS flag defaults to false when the extra is absent. The serializable
        // extras become null if missing and are forwarded as null.
        isDangerous = extras.getBoolean("IS_DANGEROUS", false);
        userAuth = (UserAuthentication) extras.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData) extras.getSerializable(EXTRA_DEVICE_INFO_DATA);
        locationData = (LocationData) extras.getSerializable(EXTRA_LOCATION_DATA);
    }

    private void initBackButton() {
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initNestItem() {
        View nestItem = findViewById(R.id.nest_settings_item);
        nestItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNestSettings();
            }
        });
    }

    private void initLuxGEOItem() {
        View luxGEOItem = findViewById(R.id.luxgeo_settings_item);
        luxGEOItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLuxGEOSettings();
            }
        });
    }

    /**
     * Opens the login screen with the device tag "Nest", forwarding the user, the device, the
     * location and the dangerous flag under the same keys this activity read them from.
     */
    private void goToNestSettings() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("EXT_DEVICE", "Nest");
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("LOCATION_DATA", locationData);
        intent.putExtra("IS_DANGEROUS", isDangerous);
        startActivity(intent);
    }

    /**
     * Same as the Nest path, except the device tag is "LP". LoginActivity gets all other extras
     * unchanged.
     */
    private void goToLuxGEOSettings() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("EXT_DEVICE", "LP");
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("LOCATION_DATA", locationData);
        intent.putExtra("IS_DANGEROUS", isDangerous);
        startActivity(intent);
    }
}
