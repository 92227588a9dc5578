/*
 * Shows the fifth setup screen, which carries the user authentication and device data from the
 * launching intent or from saved state and passes them on to the connected screen. Each screen
 * view is reported to the shared analytics tracker, and an animation task runs on its own thread.
 * Back restarts setup from the first screen with fresh device data. A cascade-finish result from
 * the next screen closes this screen and passes the same code upward.
 */
package inprogress.foobot.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.model.UserAuthentication;

import java.util.concurrent.Executor;

public class SetupActivityFive extends Activity {

    DeviceInfoData deviceInfoData;

    UserAuthentication userAuth;

    protected Tracker appTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(this.getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // On first launch the data comes from the intent extras; after recreation it comes from
        // the bundle written by onSaveInstanceState under the same keys.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        setContentView(R.layout.activity_setup_activity_five);

        // The executor starts a new thread for each task instead of using the default serial
        // executor, so this animation does not wait behind other queued AsyncTasks.
        new AnimationTaskFive(this).executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                new Thread(r).start();
            }
        });
    }

    private void initData() {
        userAuth = (UserAuthentication) getIntent().getSerializableExtra("USER_AUTH");
        deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra("DEVICE_INFO_DATA");
    }

    private void restoreData(Bundle savedInstanceState) {
        userAuth = (UserAuthentication) savedInstanceState.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable("DEVICE_INFO_DATA");
    }

    public void onBack(View view) {
        // The result is set before finish so the caller that started this screen for a result sees
        // the cascade code and closes too; setup then starts over on the first screen with an
        // empty DeviceInfoData.
        setResult(SetupConstants.RC_CASCADE_FINISH);
        finish();
        Intent intent = new Intent(this, SetupActivityOne.class);
        intent.putExtra("DEVICE_INFO_DATA", new DeviceInfoData());
        intent.putExtra("SETUP_MODE", "SETUP_MODE_SETUP");
        startActivity(intent);
    }

    public void onNext(View view) {
        Intent intent = new Intent(this,SetupConnectedActivity.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("USER_AUTH", userAuth);
        outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only a cascade code from the screen started here closes this one, and it forwards the
        // same code so the chain unwinds screen by screen.
        if (requestCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
            if (resultCode == SetupConstants.RC_CASCADE_FINISH) {
                setResult(SetupConstants.RC_CASCADE_FINISH);
                finish();
            }
        }
    }
}
