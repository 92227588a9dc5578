/*
 * Shows manual setup help for joining a fixed configuration SSID, with one button to the system
 * Wi-Fi settings and one to a support screen. On every resume it logs a screen view and closes
 * itself if the phone's current SSID equals that configuration SSID, so coming back from settings
 * after joining it leaves this screen. The support screen is started for a result, and this screen
 * also closes when that result says the user went to support.
 */
package inprogress.foobot.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.helpers.TextUtils;

public class ManualConfigHelpActivity extends Activity {

    /**
     * This name has to match the SSID used by QuarorixConnection.switchToAPMode.
     */
    public static final String QUARORIX_CONFIG_SSID = "quarorix-config";
    /**
     * Fetched in onCreate and used by onResume and both click handlers, so it is set before any of
     * them runs.
     */
    private Tracker appTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

        setContentView(R.layout.manual_config_help);

        // Has to run after setContentView, because it reads the two message views from the
        // inflated layout.
        applyTextStyle();

        // Buttons
        Button goToSettingsButton = (Button) findViewById(R.id.goToSettingsButton);
        goToSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoToSettingsClicked();
            }
        });
        RelativeLayout goToSupportButton = (RelativeLayout) findViewById(R.id.goToSupportButton);
        goToSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoToSupportClicked();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // If connected to the quarorix network while this screen is still on
        // (i.e. manually configuring quarorix then simply just connecting to network from upper bar)
        // then automatically continue with the flow
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The SSID usually comes wrapped in double quotes, so every quote character is removed
        // first: "\"quarorix-config\"" becomes "quarorix-config" and matches. Finishing returns to
        // whichever activity started this one.
        if (wifiInfo.getSSID().replaceAll("\"", "").equals(QUARORIX_CONFIG_SSID)) {
            finish();
        }
    }

    /**
     * Clicked on go to Settings to change WiFi
     */
    private void onGoToSettingsClicked() {
        Log.i("Analytics", "Go to Wifi settings");
        // Send analytics event
        appTracker.send(new HitBuilders.EventBuilder().setCategory("Click")
                .setAction("GoToWifiSettings").setLabel("Got it!").build());
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK opens the settings screen in its own task. The user comes back here through
        // onResume, where the SSID check runs.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Needs help (opens ConfigSupportActivity which shows chat or email
     * depending on connectivity)
     */
    private void onGoToSupportClicked() {
        Log.i("Analytics", "Go to Need Help");
        // Send analytics event
        appTracker.send(new HitBuilders.EventBuilder().setCategory("Click")
                .setAction("GoToNeedHelp").setLabel("Need help").build());

        Intent intent = new Intent(this, ConfigSupportActivity.class);
        // ASK_SUPPORT_REQUEST ties the answer to the check in onActivityResult below.
        startActivityForResult(intent, ConfigSupportActivity.ASK_SUPPORT_REQUEST);
    }

    private void applyTextStyle() {
        final TextView firstMessageView = (TextView) findViewById(R.id.firstMessage);
        final TextView secondMessageView = (TextView) findViewById(R.id.secondMessage);
        String firstMessage = firstMessageView.getText().toString();
        String secondMessage = secondMessageView.getText().toString();

        // applyTagStyle colors the range from startIndex to endIndex black. Which ranges it gets
        // is decided by TextUtils.treatTags.
        TextUtils.StyleTagFilter blackFilter = new TextUtils.StyleTagFilter("black") {
            @Override
            public void applyTagStyle(SpannableString spannable, int startIndex, int endIndex) {
                spannable.setSpan(new ForegroundColorSpan(Color.BLACK), startIndex, endIndex, 0);
            }
        };
        SpannableString spannableFirstMessage = TextUtils.treatTags(firstMessage, blackFilter);
        SpannableString spannableSecondMessage = TextUtils.treatTags(secondMessage, blackFilter);

        // The styling only becomes visible once the spannables replace the plain text. The same
        // filter instance serves both messages.
        firstMessageView.setText(spannableFirstMessage);
        secondMessageView.setText(spannableSecondMessage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only GO_TO_SUPPORT_RESULT closes this screen. SUPPORT_NO_THANKS_RESULT, or backing out
        // of the support screen with RESULT_CANCELED (0), leaves the user here.
        if (requestCode == ConfigSupportActivity.ASK_SUPPORT_REQUEST) {
            // If user went to support from ConfigSupportActivity then we leave this screen too
            if (resultCode == ConfigSupportActivity.GO_TO_SUPPORT_RESULT) {
                finish();
            }
        }
    }
}
