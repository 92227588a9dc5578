/*
 * Shows the fourth setup screen, which plays a two-step logo rotation and carries the user
 * authentication and device data from the intent or saved state. When the user goes on, it hands
 * that data to the login screen. The login screen is started for a result, so a cascade-finish
 * code coming back closes this screen too and is passed upward. Back simply finishes without
 * setting a result.
 */
package inprogress.foobot.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.model.UserAuthentication;

public class SetupActivityFour extends Activity {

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

        // Intent extras fill the fields on first launch; after recreation they come back from the
        // bundle saved under the same keys in onSaveInstanceState.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        setContentView(R.layout.activity_setup_activity_four);


        //this loads the animations
        final Animation rotationBack
                = AnimationUtils.loadAnimation(this, R.anim.rotation_back);
        final Animation rotationDirect
                = AnimationUtils.loadAnimation(this, R.anim.rotation_direct);

        final ImageView imgLogo = (ImageView) findViewById(R.id.imageViewQuarorix);

        imgLogo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imgLogo.startAnimation(rotationDirect);
        // Start the second animation after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imgLogo.startAnimation(rotationBack);
            }
        }, 500);
    }

    private void initData() {
        userAuth = (UserAuthentication) getIntent().getSerializableExtra("USER_AUTH");
        deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra("DEVICE_INFO_DATA");
    }

    private void restoreData(Bundle savedInstanceState) {
        userAuth = (UserAuthentication) savedInstanceState.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable("DEVICE_INFO_DATA");
    }

    /**
     * No result is set, so the previous screen does not treat leaving this way as a cascade
     * finish.
     */
    public void onBack(View view) {
        finish();
    }

    public void onNext(View view) {
        Intent intent = new Intent(this,SetupActivityLogin.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        // SETUP_MODE is read from this screen's own intent rather than saved state and is
        // forwarded unchanged along the chain.
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("USER_AUTH", userAuth);
        outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    /**
     * Result code RC_CASCADE_FINISH (1) from the login chain means setup is done; passing it up
     * with setResult closes each screen in turn.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
            if (resultCode == SetupConstants.RC_CASCADE_FINISH) {
                setResult(SetupConstants.RC_CASCADE_FINISH);
                finish();
            }
        }
    }
}
