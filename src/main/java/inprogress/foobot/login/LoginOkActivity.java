/*
 * Shows either the post-login screen or a splash screen, identifies the user to Intercom by email,
 * then binds to RequestService and waits for device data before sending the user on. Once the
 * service connects, the activity registers its listener. The first onQuarorixInfo callback packs
 * the device info, thresholds and last datapoint strip into a data bundle, starts TutorialActivity
 * for a fresh login or MainActivity otherwise, and then finishes. An onQuarorixError callback
 * opens MainActivity with empty domain objects instead. The newLogin flag read in onCreate drives
 * both the layout choice and the destination, and onDestroy undoes the listener registration and
 * the binding.
 */
package inprogress.foobot.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.FoobotApplication;
import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.main.MainActivity;
import inprogress.foobot.model.User;
import inprogress.foobot.tutorial.TutorialActivity;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public class LoginOkActivity extends Activity
{
    private static final String TAG = LoginOkActivity.class.getSimpleName();

    protected Tracker appTracker;

    private RequestService requestService;
    /**
     * Set once in onCreate from the launching intent's extra and read again in onQuarorixInfo, so
     * the layout shown and the next screen always agree; it defaults to false, meaning a returning
     * session.
     */
    private boolean newLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState);

        // Get tracker.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

        // Set screen name.
        // Where path is a String representing the screen name.
        appTracker.setScreenName(getClass().getName());

        // Send a screen view.
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        newLogin = getIntent().getBooleanExtra(LoginActivity.EXTRA_NEW_LOGIN, false);
        if(newLogin)
        {   Log.i(TAG, "setContentView(activity_login_ok)");
            setContentView(R.layout.activity_login_ok);
        }
        else
        {   Log.i(TAG, "setContentView(activity_splash_screen)");
            setContentView(R.layout.activity_splash_screen);
        }

        // The user is registered with Intercom using the stored email before any device data is
        // requested.
        Intercom.client().registerIdentifiedUser(new Registration().withUserId(User.getEmail()));

        Intent intent = new Intent(LoginOkActivity.this, RequestService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. No request is made here; the
        // flow continues in onServiceConnected once the binder arrives, and onDestroy must unbind
        // this same connection object.
        bindService(intent, mRequestServiceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * On Activity Stopped
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }



    private ServiceConnection mRequestServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast holds only because RequestService hands back its LocalBinder, meaning it
            // runs in this process; the listener is registered only after the service reference is
            // held.
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();
            requestService.startListening(mRequestServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Cleared so that onDestroy skips stopListening once the service is gone; the binding
            // itself is still released there.
            requestService = null;
        }
    };

    private RequestServiceListener mRequestServiceListener = new RequestServiceListener()
    {
        @Override
        public void onAuthenticated()
        {   Log.e(TAG, Thread.currentThread().getId() + " > onAuthenticated");
        }

        @Override
        public void onUnauthorized()
        {   Log.e(TAG, Thread.currentThread().getId() + " > onUnauthorized");
        }

        // Reached after the service has loaded the device; newLogin picks the tutorial for a first
        // login and the main screen otherwise.
        @Override
        public void onQuarorixInfo(RequestService.DeviceContainer device)
        {   Log.i(TAG, Thread.currentThread().getId() + " > compositeLoadData::onSuccess()");

            Intent intent;

            if(newLogin)
            {   intent = new Intent(LoginOkActivity.this, TutorialActivity.class);
            }
            else
            {   intent = new Intent(LoginOkActivity.this, MainActivity.class);
            }

            // The application's data bundle is filled under three fixed keys and attached as
            // DATA_BUNDLE for the next activity to read; finish removes this activity so that back
            // from the next screen does not return here.
            Bundle bundle = FoobotApplication.getDataBundle(LoginOkActivity.this);
            bundle.putSerializable("DEVICE_INFO_DATA", device.deviceInfoData);
            bundle.putSerializable("THRESHOLDS", device.thresholdsMap);
            bundle.putSerializable("LAST_DATA_POINT_STRIP", device.lastDatapointStrip);
            intent.putExtra("DATA_BUNDLE", bundle);

            startActivity(intent);
            finish();
        }

        @Override
        public void onNetworkConnectionLost()
        {   Log.e(TAG, Thread.currentThread().getId() + " > onNetworkConnectionLost");
            // Both connection-change callbacks make the same Utils.checkConnection call with
            // false; routing only continues through the Quarorix callbacks.
            Utils.checkConnection(LoginOkActivity.this, false);
        }

        @Override
        public void onNetworkConnectionBack()
        {   Log.e(TAG, Thread.currentThread().getId() + " > onNetworkConnectionBack");
            Utils.checkConnection(LoginOkActivity.this, false);
        }

        @Override
        public void onQuarorixError(String errMessage) {
            // start main even if echec
            Intent intent = new Intent(LoginOkActivity.this, MainActivity.class);
            // Freshly constructed empty objects go under the same three keys as on success, so
            // MainActivity always receives the same bundle layout.
            Bundle bundle = FoobotApplication.getDataBundle(LoginOkActivity.this);
            bundle.putSerializable("DEVICE_INFO_DATA", new DeviceInfoData());
            bundle.putSerializable("THRESHOLDS", new MapThresholds());
            bundle.putSerializable("LAST_DATA_POINT_STRIP", new DatapointStrip());
            intent.putExtra("DATA_BUNDLE", bundle);

            startActivity(intent);
            finish();
        }
    };

    /**
     * The body is empty and super is not called, so the default back action of finishing never
     * runs while routing is pending.
     */
    @Override
    public void onBackPressed() {
        // forbid user to go back
    }

    @Override
    protected void onDestroy()
    {
        // The binding made in onCreate is released even if the service never connected or has
        // disconnected; only a held service has a listener to stop.
        if (requestService != null)
        {  requestService.stopListening(mRequestServiceListener);
        }
        unbindService(mRequestServiceConnection);
        super.onDestroy();
    }
}
