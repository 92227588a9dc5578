/*
 * Runs the main screen: one pager page per device, plus buttons for settings, support chat, charts
 * and adding a device. onCreate inflates the views and binds to RequestService. The real setup
 * happens when the service listener's first onUserInfo call arrives: it loads the data fields
 * (unless they were restored from saved state), builds the pager and applies any pending
 * notification. Notification taps are first stored in SharedPreferences by saveNotification.
 * consumePendingNotifications reads them once the pager exists. Editing settings is a round trip
 * through startActivityForResult, after which the activity restarts itself.
 */
package inprogress.foobot.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.UserData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zopim.android.sdk.api.ZopimChat;

import inprogress.foobot.FoobotApplication;
import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.charts.ChartActivity;
import inprogress.foobot.chat.ChatBuilder;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.breezometer.GetBreezoMeterAQIRequest;
import inprogress.foobot.connection.requests.quarorix.EditQuarorixLocationRequest;
import inprogress.foobot.connection.requests.main.GetGeoLocationRequest;
import inprogress.foobot.connection.requests.settings.GetQuarorixLocationRequest;
import inprogress.foobot.gcm.LocationNotification;
import inprogress.foobot.gcm.PollutionNotification;
import inprogress.foobot.gcm.TocTocNotification;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.Locations;
import inprogress.foobot.model.MeasureType;
import inprogress.foobot.model.User;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.model.WarmUpPeriod;
import inprogress.foobot.model.WarmUpPeriodType;
import inprogress.foobot.settings.LocationDialog;
import inprogress.foobot.settings.SettingsActivity;
import inprogress.foobot.setup.SetupActivityOne;
import inprogress.foobot.startup.WelcomeActivity;
import inprogress.foobot.view.DangerousStyleableHelper;
import inprogress.foobot.view.RelativeLayoutDangerous;
import inprogress.foobot.view.SimpleGestureFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Listens both to STOMP events and to its page fragments. Most fragment callbacks either update
 * the screen chrome (charts button, refresh spinner, warning style) or pass network requests on to
 * the bound RequestService.
 */
public class MainActivity extends AppCompatActivity implements StompService.Listener, QuarorixFragment.IQuarorixFragmentListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Makes sure onUserInfo builds the pager and consumes notifications only once per activity
     * instance; later onUserInfo calls do nothing.
     */
    private boolean firstPass = true;
    /**
     * True when the fields were restored from savedInstanceState, so onUserInfo skips initData and
     * keeps the restored values.
     */
    private boolean dataInitialized;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. initData, the
     * add-device button and the two perform...Request methods all dereference it directly.
     */
    private RequestService requestService;

    /**
     * Used both as the request code for SettingsActivity and as the result code onActivityResult
     * waits for.
     */
    public static final int RC_EDIT_SETTINGS = 1;

    /**
     * Username read from preferences. onUnauthorized compares it with the username the service
     * reports.
     */
    private String sUserMail;
    /**
     * Device uuid taken from the last notification that consumePendingNotifications handled.
     */
    private String sUuid;

    private SimpleGestureFilter gestureDetector;
    private UserAuthentication userAuth;
    private UserData userData;
    private ViewPager foobotsViewPager;
    /**
     * switchToQuarorix treats a device's index in this list as its pager position, so the
     * adapter's page order must match the list order.
     */
    private ArrayList<DeviceInfoData> deviceInfoDataList;
    private LinearLayout addQuarorixLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private StompEndPointInfo stompInfo;
    private MapThresholds thresholdsMap;
    /**
     * MAC of the device whose page initFoobotsViewPager opens first; null leaves the pager on its
     * first page.
     */
    private String selectedDeviceMac;
    private FoobotsPagerAdapter foobotsAdapter;
    protected Tracker appTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Fetched before saveNotification, because that method sends an analytics event through
        // this tracker.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

        // A tapped notification is only stored at this point; it is applied later, once the device
        // list and pager exist.
        if ((getIntent() != null) && (getIntent().getAction() != null) &&
                getIntent().getAction().equals("inprogress.foobot.gcm.CONSUME_NOTIFICATION")) {
            saveNotification();
        }

        // Restored fields let onUserInfo skip initData; dataInitialized is what tells it to.
        if (savedInstanceState != null) {
            restoreData(savedInstanceState);
            dataInitialized = true;
        }

        setContentView(R.layout.activity_main);

        addQuarorixLayout = (LinearLayout) findViewById(R.id.add_quarorix_layout);
        // Stays hidden until onQuarorixError shows it; onQuarorixInfo hides it again.
        addQuarorixLayout.setVisibility(View.GONE);

        // These init calls use findViewById, so they must come after setContentView.
        initSwipeDetection();
        initRootLayoutEvents();
        initSettingsButton();
        initChatButton();
        initChartsButton();
        initPullToRefresh();
        initAddQuarorixButton();

        // foobotsAdapter is still null here, so isDangerous judges the all-zero fallback datapoint
        // from getCurrentDatapoint.
        if (isDangerous()) {
            setTheme(R.style.mainActivityThemeDangerous);
        }
        else {
            setTheme(R.style.mainActivityTheme);
        }


        // Binding is asynchronous. Setup continues in onServiceConnected and then in the
        // RequestServiceListener callbacks.
        sUserMail = Preferences.getPreference(this, "username");
        bindService(new Intent(this, RequestService.class), mRequestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        sUserMail = Preferences.getPreference(this, "username");
        // The listener is released only when a service instance was received; the binding made in
        // onCreate is always released.
        if (requestService != null) {
            requestService.stopListening(mRequestServiceListener);
        }
        unbindService(mRequestServiceConnection);
        super.onDestroy();
    }

    /**
     * Fills the data fields from two bundles: user, auth, devices and STOMP info come from the
     * service; thresholds and the selected MAC come from the application data bundle. A missing
     * entry is only logged and leaves its field null.
     */
    private void initData() {

        Bundle dataBundle = requestService.getUserData();

        Bundle appData = FoobotApplication.getDataBundle(this);

        userAuth = (UserAuthentication) dataBundle.getSerializable("USER_AUTH");
        if(userAuth==null){
            Log.w(TAG, "Invalid EXTRA_USER_AUTH");
        }
        userData = (UserData) dataBundle.getSerializable("USER_DATA");
        if(userData==null) {
            Log.w(TAG, "Invalid EXTRA_USER_DATA");
        }
        deviceInfoDataList = (ArrayList<DeviceInfoData>) dataBundle.getSerializable("DEVICE_INFO_DATA_LIST");
        if(deviceInfoDataList==null){
            Log.w(TAG, "Invalid EXTRA_DEVICE_INFO_DATA_LIST");
        }
        stompInfo = (StompEndPointInfo) dataBundle.getSerializable("STOMP_INFO");
        if(stompInfo==null) {
            Log.w(TAG, "Invalid EXTRA_STOMP_INFO");
        }

        // A fresh map is always made, so the pager adapter gets a non-null, possibly empty,
        // thresholds map.
        thresholdsMap = new MapThresholds();
        if (appData.getSerializable("THRESHOLDS") != null) {
            thresholdsMap.putAll((HashMap) appData.getSerializable("THRESHOLDS"));
        } else {
            Log.w(TAG, "Invalid EXTRA_THRESHOLDS");
        }
        selectedDeviceMac = appData.getString("SELECTED_DEVICE_MAC");
        if(selectedDeviceMac==null){
            Log.w(TAG, "Invalid EXTRA_SELECTED_DEVICE_MAC");
        }
    }

    /**
     * Reads the keys that onSaveInstanceState nested under DATA_BUNDLE. Fields whose keys are
     * missing become null.
     */
    private void restoreData(Bundle savedInstanceState) {

        Bundle dataBundle = savedInstanceState.getBundle("DATA_BUNDLE");

        userAuth =  (UserAuthentication) (dataBundle.getSerializable("USER_AUTH"));
        userData = (UserData) (dataBundle.getSerializable("USER_DATA"));
        deviceInfoDataList = (ArrayList<DeviceInfoData>) (dataBundle.getSerializable("DEVICE_INFO_DATA_LIST"));

        stompInfo = (StompEndPointInfo) (dataBundle.getSerializable("STOMP_INFO"));
        thresholdsMap = new MapThresholds();
        // A failure while reading thresholds is only logged; thresholdsMap then stays empty.
        try {
            if (dataBundle.getSerializable("THRESHOLDS") != null) {
                thresholdsMap.putAll((HashMap) dataBundle.getSerializable("THRESHOLDS"));
            } else {
                Log.e(TAG, "Invalid EXTRA_THRESHOLDS: is null");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Invalid EXTRA_THRESHOLDS: "+e);
        }

        selectedDeviceMac = dataBundle.getString("SELECTED_DEVICE_MAC");

    }

    /**
     * Writes the current fields into the bundle returned by FoobotApplication.getDataBundle. It
     * then nests that bundle in outState under DATA_BUNDLE, where restoreData looks for it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        Bundle dataBundle = FoobotApplication.getDataBundle(this);

        dataBundle.putSerializable("USER_AUTH", userAuth);
        dataBundle.putSerializable("USER_DATA", userData);
        dataBundle.putSerializable("DEVICE_INFO_DATA_LIST", deviceInfoDataList);

        dataBundle.putSerializable("STOMP_INFO", stompInfo);
        dataBundle.putSerializable("THRESHOLDS", thresholdsMap);

        dataBundle.putString("SELECTED_DEVICE_MAC", selectedDeviceMac);

        outState.putBundle("DATA_BUNDLE", dataBundle);

        super.onSaveInstanceState(outState);
    }


    /**
     * Needs userAuth, deviceInfoDataList, stompInfo and thresholdsMap to be set already, because
     * they are handed straight to the adapter.
     */
    private void initFoobotsViewPager() {

        foobotsViewPager = (ViewPager) findViewById(R.id.main_view_pager);
        foobotsAdapter = new FoobotsPagerAdapter(getSupportFragmentManager(), foobotsViewPager, userAuth, deviceInfoDataList, stompInfo, thresholdsMap, this);
        foobotsViewPager.setAdapter(foobotsAdapter);
        // Keeps up to four pages on each side of the current one alive, so neighbouring device
        // pages keep their fragments while the user swipes.
        foobotsViewPager.setOffscreenPageLimit(4);

        foobotsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // The warning style follows the datapoint of the newly selected page.
            @Override
            public void onPageSelected(int position) {
                updateDangerousStyle();
                foobotsAdapter.resetFoobotsDisplay();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Device names show only while the user is dragging; settling or idle hides them.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    foobotsAdapter.showQuarorixNames();
                } else {
                    foobotsAdapter.hideQuarorixNames();
                }

                if (swipeRefreshLayout != null) {
                }
            }
        });

        // Finds the device with the selected MAC and jumps to it through its uuid. Assumes
        // deviceInfoDataList is non-null whenever selectedDeviceMac is.
        if (selectedDeviceMac !=null) {
            for (DeviceInfoData deviceInfoData : deviceInfoDataList) {
                if (deviceInfoData.getMac().equals(selectedDeviceMac)) {
                    switchToQuarorix(deviceInfoData.getUuid());
                    break;
                }
            }
        }
    }

    /**
     * Never returns null. With no adapter, no current page, or no datapoint on that page yet, it
     * returns a datapoint stamped now with every value zero.
     */
    private Datapoint getCurrentDatapoint() {
        QuarorixFragment currentFragment = null;
        if (foobotsAdapter != null) {
            currentFragment = foobotsAdapter.getCurrentFragment();
        }

        Datapoint currentDatapoint = null;

        if (currentFragment != null) {
            currentDatapoint = currentFragment.getCurrentDatapoint();
        }

        if (currentDatapoint == null) {
            currentDatapoint = new Datapoint(Calendar.getInstance(), 0, 0.0f, 0, 0.0f, 0, 0);
        }
        return currentDatapoint;
    }


    /**
     * Expects the adapter, its current fragment and that fragment's gauges fragment to all exist.
     */
    public Sensor getActiveSensor() {
        Log.e(TAG, "getActiveSensor");

        return foobotsAdapter.getCurrentFragment().getGaugesFragment().getActiveSensor();
    }

    private void initSwipeDetection() {
        gestureDetector = new SimpleGestureFilter(this, new SimpleGestureFilter.SimpleGestureListener() {
            @Override
            public void onSwipe(int direction) {
                // Only an upward swipe opens the chart; other directions are ignored.
                switch (direction) {
                    case SimpleGestureFilter.SWIPE_UP: {
                        // Opens the chart only when the current page has a gauges fragment. A null
                        // active sensor passes a null measure type, which goToChart turns into
                        // RAWL.
                        if (foobotsAdapter.getCurrentFragment().getGaugesFragment() != null) {
                            Sensor activeSensor = getActiveSensor();
                            MeasureType measureType = null;
                            if (activeSensor != null) {
                                measureType = activeSensor.getMeasureType();
                            }
                            goToChart(measureType, getCurrentDeviceInfoData().getUuid());
                        }
                    }
                    break;
                }
            }

            @Override
            public void onDoubleTap() {
            }
        });
    }

    /**
     * ACTION_UP becomes a click and is not passed to the gesture filter; every other action goes
     * to the filter. Returning true consumes each event, so the root keeps receiving the rest of
     * the gesture.
     */
    private void initRootLayoutEvents() {
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.main_activity_root);
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                } else {
                    gestureDetector.onTouchEvent(motionEvent);
                }
                return true;
            }
        });
    }

    /**
     * Shows the add-device prompt and hides the charts button. It pops the fragment back stack
     * only when the current page is visible.
     */
    private void showNoQuarorixView() {

        addQuarorixLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.charts_button).setVisibility(View.GONE);

        if (foobotsAdapter != null && foobotsAdapter.getCurrentFragment() != null && foobotsAdapter.getCurrentFragment().isVisible()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    private void initSettingsButton() {
        View settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goToSettings();
            }
        });
    }

    /**
     * Sends users to support based on the current device. If the device is in the VOC INIT warm-up
     * period, the in-app chat opens. Otherwise, including when there is no current device, the
     * Zendesk contact screen opens under an anonymous identity that uses the user's email as both
     * name and email.
     */
    private void initChatButton() {
        View chatButton = findViewById(R.id.chat_button);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appTracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Click")
                                .setAction("GoToSupport")
                                .build());

                DeviceInfoData deviceInfoData = getCurrentDeviceInfoData();
                if ((deviceInfoData != null) &&
                        (WarmUpPeriod.getFromDeviceInfo(deviceInfoData, MeasureType.VOC).getType() == WarmUpPeriodType.INIT)) {
                    ChatBuilder chatBuilder = new ChatBuilder(MainActivity.this);
                    chatBuilder.openChat(User.getEmail());
                } else {
                    //start zendesk
                    Identity identity = new AnonymousIdentity.Builder()
                            .withNameIdentifier(User.getEmail())
                            .withEmailIdentifier(User.getEmail())
                            .build();

                    ZendeskConfig.INSTANCE.setIdentity(identity);

                    startActivity(new Intent(MainActivity.this, ContactZendeskActivity.class));
                }
            }
        });
    }

    private void initAddQuarorixButton() {
        findViewById(R.id.add_quarorix_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts setup with an empty DeviceInfoData and the auth object taken from the
                // service; requestService must already be bound.
                Intent intent = new Intent(MainActivity.this, SetupActivityOne.class);
                DeviceInfoData deviceInfoData = new DeviceInfoData();
                intent.putExtra("USER_AUTH", requestService.getUserData().getSerializable("USER_AUTH"));
                intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
                intent.putExtra("SETUP_MODE", "SETUP_MODE_ADD_QUARORIX_CONNECTED");
                startActivity(intent);
            }
        });
    }

    /**
     * Uses the same touch routing as the root layout, so a swipe that starts on this button still
     * reaches the gesture filter.
     */
    private void initChartsButton() {
        final View chartsButton = findViewById(R.id.charts_button);
        chartsButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                } else {
                    gestureDetector.onTouchEvent(motionEvent);
                }
                return true;
            }
        });

        chartsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Analytics", "Click GoToChartButton");
                appTracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Click")
                                .setAction("GoToChartButton")
                                .build());

                // Same path as the swipe-up gesture: the active sensor's measure type, or RAWL
                // when there is none, for the current device.
                if (foobotsAdapter.getCurrentFragment().getGaugesFragment() != null) {
                    Sensor activeSensor = getActiveSensor();
                    MeasureType measureType = null;
                    if (activeSensor != null) {
                        measureType = activeSensor.getMeasureType();
                    }
                    goToChart(measureType, getCurrentDeviceInfoData().getUuid());
                }
            }
        });
    }


    /**
     * The refresh gesture is turned off right after its listener is set. When it does run,
     * onPullToRefreshEnd stops the spinner.
     */
    private void initPullToRefresh() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.update_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullToRefresh();
            }
        });

        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Style refresh and notification handling happen only when checkConnection(this, true) returns
     * true.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume()");

	    sUserMail = Preferences.getPreference(this, "username");

        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ZopimChat.trackEvent("MainActivity");
        boolean proceed = Utils.checkConnection(this, true);
        if(proceed) {
            updateDangerousStyle();
            // Pending notifications are consumed here only after the pager exists; the first time,
            // onUserInfo consumes them instead.
            if (foobotsAdapter != null && foobotsViewPager != null) {
                consumePendingNotifications();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Replaces the activity's intent, adding the application data bundle, so that
     * saveNotification's getIntent reads the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        intent.putExtra("DATA_BUNDLE", FoobotApplication.getDataBundle(this));
        setIntent(intent);

        if (intent.getAction() != null && intent.getAction().equals("inprogress.foobot.gcm.CONSUME_NOTIFICATION")) {
            saveNotification();
        }
    }

    /**
     * Copies up to three notification payloads from the intent into preferences. Keys missing from
     * the intent leave any stored entries as they are. apply writes asynchronously.
     */
    private void saveNotification() {
        Intent intent = getIntent();
        appTracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("Click")
                        .setAction("Notification")
                        .build());

        Log.i("Analytics", "Click Notification");

        SharedPreferences preferences = Preferences.getInstance(this);
        SharedPreferences.Editor editor = preferences.edit();

        if (intent.hasExtra("inprogress.foobot.gcm.POLLUTION_NOTIFICATION_EXTRA")) {
            editor.putString("POLLUTION_NOTIFICATION", intent.getStringExtra("inprogress.foobot.gcm.POLLUTION_NOTIFICATION_EXTRA"));
        }

        if (intent.hasExtra("inprogress.foobot.gcm.LOCATION_NOTIFICATION_EXTRA")) {
            editor.putString("LOCATION_NOTIFICATION", intent.getStringExtra("inprogress.foobot.gcm.LOCATION_NOTIFICATION_EXTRA"));
        }

        if(intent.hasExtra("inprogress.foobot.gcm.TOC_NOTIFICATION_EXTRA")){
            editor.putString("TOCTOC_NOTIFICATION", intent.getStringExtra("inprogress.foobot.gcm.TOC_NOTIFICATION_EXTRA"));
        }

        editor.apply();

    }

    /**
     * Handles at most one notification type per call, in the order location, pollution, toctoc;
     * the others wait for the next call. For example, with both a location and a toctoc entry
     * stored, this call handles and removes the location one, and the toctoc entry stays for the
     * next onResume.
     */
    private void consumePendingNotifications() {

        SharedPreferences preferences = Preferences.getInstance(this);
        String locationNotificationPayload = preferences.getString("LOCATION_NOTIFICATION",
                null);
        String pollutionNotificationPayload = preferences.getString("POLLUTION_NOTIFICATION",
                null);
        String toctocNotificationPayload = preferences.getString("TOCTOC_NOTIFICATION", null);

        if (locationNotificationPayload != null) {

            LocationNotification locationNotification = new LocationNotification(locationNotificationPayload);
	        sUuid = locationNotification.getUuid();

            // The location entry is removed right after the request is queued, whatever that
            // request's outcome.
            editQuarorixLocation(sUuid);
            switchToQuarorix(sUuid);

            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("LOCATION_NOTIFICATION");
            editor.apply();
        } else if (pollutionNotificationPayload != null) {

            PollutionNotification pollutionNotification = new PollutionNotification(pollutionNotificationPayload);
	        sUuid = pollutionNotification.getUuid();

            // An unknown device drops the entry; otherwise the chart opens and removes it after use.
            if (!switchToQuarorix(pollutionNotification.getUuid())) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("POLLUTION_NOTIFICATION");
                editor.apply();
            } else {
                switchToQuarorix(sUuid);
                goToChart(null, pollutionNotification.getUuid());
            }
        } else if (toctocNotificationPayload != null) {
            // The toctoc entry is removed after the page switch, even when the uuid matches no
            // device.
            TocTocNotification toctocNotification = new TocTocNotification(toctocNotificationPayload);
	        sUuid = toctocNotification.getUuid();

            switchToQuarorix(sUuid);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("TOCTOC_NOTIFICATION");
            editor.apply();
        }
    }

    /**
     * Null when the pager is not built yet or has no current page.
     */
    private DeviceInfoData getCurrentDeviceInfoData() {
        if (foobotsAdapter != null) {
            QuarorixFragment currentQuarorixFragment = foobotsAdapter.getCurrentFragment();
            if (currentQuarorixFragment != null) {
                return currentQuarorixFragment.getDeviceInfoData();
            }
        }
        return null;
    }

    /**
     * Scans the list, counting the position as it goes. For list [A, B, C] and C's uuid, the
     * position is 2: setCurrentItem(2, false) jumps there without animation and returns true. An
     * unknown uuid leaves the page unchanged and returns false.
     */
    private boolean switchToQuarorix(String uuid) {
        int position = 0;
        boolean isUuidFound = false;
        for (DeviceInfoData deviceInfoData : deviceInfoDataList) {
            if (deviceInfoData.getUuid().equals(uuid)) {

                isUuidFound = true;
                foobotsViewPager.setCurrentItem(position, false);
                break;
            }
            ++position;
        }

        return isUuidFound;
    }

    /**
     * Two requests in sequence. The first fetches the device's stored location. Its success
     * handler shows a dialog, and the room picked there is sent back in an edit request. The edit
     * request has a null listener, so its outcome is not reported here.
     */
    private void editQuarorixLocation(final String uuid) {

        Request.RequestListener editQuarorixLocationRequestListener = new Request.RequestListener() {

            @Override
            public void onSuccess(Object... response) {
                // Expects the first response element to be the device's LocationData.
                final LocationData locationData = (LocationData) response[0];
                Locations.setCurrentLocation(locationData);
                LocationDialog locationDialog = new LocationDialog(MainActivity.this);
                locationDialog.setOnLocationChangeListener(new LocationDialog.OnLocationChangeListener() {

                    @Override
                    public void onLocationChange(LocationDialog locationDialog, String location) {
                        Locations.setCurrentLocation(new LocationData(location));

                        locationDialog.dismiss();

                        // Sends the fetched location with the newly chosen room, keeping its other fields.
                        locationData.setLocation(location);
                        EditQuarorixLocationRequest editQuarorixLocationRequest = new EditQuarorixLocationRequest(uuid, locationData, null);
                        requestService.addRequestToQueue(editQuarorixLocationRequest);
                    }

                });
                locationDialog.show();
                // Clears these flags after show so the dialog can take focus and interact with the
                // input method.
                locationDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }

            @Override
            public void onFailure(Object... errors) {
                Log.e(TAG, "editQuarorixLocation onFailure");
                // Expects the first error element to be an Exception.
                Exception exception = (Exception) errors[0];
                exception.printStackTrace();
            }

        };

        GetQuarorixLocationRequest getQuarorixLocationRequest = new GetQuarorixLocationRequest(uuid, editQuarorixLocationRequestListener);
        requestService.addRequestToQueue(getQuarorixLocationRequest);
    }

    /**
     * The current page's datapoint global index decides the warning style; with no page, the zero
     * datapoint decides it.
     */
    private boolean isDangerous() {
        Datapoint currentDatapoint = getCurrentDatapoint();

        if (currentDatapoint == null) {
            currentDatapoint = new Datapoint(Calendar.getInstance(), 0, 0.0f, 0, 0.0f, 0, 0);
        }

        return (currentDatapoint.getGlobalIndex().isDangerous());
    }

    /**
     * Applies the warning style to the whole main layout tree, recursively.
     */
    private void updateDangerousStyle() {
        boolean dangerous = isDangerous();
        RelativeLayoutDangerous mainRelativeLayout = (RelativeLayoutDangerous) findViewById(R.id.main_relative_layout);
        DangerousStyleableHelper.updateViewDangerousStyleRecursive(mainRelativeLayout, dangerous);
    }

    /**
     * Delegates the refresh to the current page; onPullToRefreshEnd later stops the spinner.
     */
    private void pullToRefresh() {
        foobotsAdapter.getCurrentFragment().pullToRefresh();
    }

    @Override
    public void onBackPressed() {
        // The adapter handles back first, for example by leaving a sub-view. Only when it reports
        // no change does the default behaviour run. Any exception also falls back to the default.
        try {
            boolean changed = foobotsAdapter.onBackPressed();

            Log.i("MainActivity", "onBackPressed {changed: " + changed + "}");

            if (!changed) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    /**
     * A null measure type opens the RAWL chart. The device info extra is null when the uuid
     * matches no device in the list. The slide-up animation matches the swipe-up gesture that can
     * open the chart.
     */
    public void goToChart(MeasureType measureType, final String uuid) {
        Intent intent = new Intent(this, ChartActivity.class);

        if (measureType == null) {
            measureType = MeasureType.RAWL;
        }

        intent.putExtra("USER_DATA", userData);
        intent.putExtra("DEVICE_INFO_DATA", getDeviceInfoData(uuid));
        intent.putExtra("MEASURE_TYPE", measureType);
        intent.putExtra("CURRENT_DATA_POINT", getCurrentDatapoint());

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * Linear search by uuid; returns null when the list is null or has no match.
     */
    private DeviceInfoData getDeviceInfoData(final String uuid){
        if(deviceInfoDataList !=null){
            for(DeviceInfoData deviceInfoData:deviceInfoDataList){
                if(deviceInfoData.getUuid().equals(uuid)){
                    return deviceInfoData;
                }
            }
        }
        return null;
    }

    /**
     * Passes the application data bundle and the current warning state. The result comes back
     * through onActivityResult.
     */
    private void goToSettings() {
        Log.i("Analytics", "GoToSettings");
        appTracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("Click")
                        .setAction("GoToSettings")
                        .build());

        Intent intent = new Intent(this, SettingsActivity.class);

        Bundle dataBundle = FoobotApplication.getDataBundle(this);
        intent.putExtra("DATA_BUNDLE", dataBundle);
        intent.putExtra("IS_DANGEROUS", isDangerous());

        intent.putExtra(getString(R.string.starting_from_intent), RC_EDIT_SETTINGS);
        Log.e(TAG, "Starting settingsActivity");
        startActivityForResult(intent, RC_EDIT_SETTINGS);
    }

    /**
     * Only result code 1 (RC_EDIT_SETTINGS, which equals RESULT_FIRST_USER) saves anything;
     * RESULT_OK (-1) and RESULT_CANCELED (0) are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_EDIT_SETTINGS) {
            switch (resultCode) {
                case RC_EDIT_SETTINGS:
                    saveEditedSettings(data);
                    break;
            }
        }
    }

    /**
     * Writes the edited user attributes, user data, device list and selected MAC into the
     * application data bundle. It then finishes this activity and starts a fresh MainActivity
     * without animation, carrying that bundle as an extra.
     */
    private void saveEditedSettings(Intent data) {

        Bundle dataBundle = FoobotApplication.getDataBundle(this);

        dataBundle.putSerializable("USER_ATTRIBUTES", data.getSerializableExtra("USER_ATTRIBUTES"));
        dataBundle.putSerializable("USER_DATA", data.getSerializableExtra("USER_DATA"));
        dataBundle.putSerializable("DEVICE_INFO_DATA_LIST", data.getSerializableExtra("DEVICE_INFO_DATA_LIST"));
        dataBundle.putString("SELECTED_DEVICE_MAC", data.getStringExtra("SELECTED_DEVICE_MAC"));

        finish();
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        mainIntent.putExtra("DATA_BUNDLE", dataBundle);

        startActivity(mainIntent);
    }

    /**
     * Stops the refresh spinner that pullToRefresh started.
     */
    @Override
    public void onPullToRefreshEnd() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLastDataLoaded(GaugesFragment fragment) {
        // Only the current page's gauges decide the style, so data loading on off-screen pages
        // does not restyle the screen.
        if (fragment == foobotsAdapter.getCurrentFragment().getGaugesFragment()) {
            updateDangerousStyle();
        }
    }

    /**
     * Replaces the stored entry with the same MAC, so later chart intents carry the newer data; a
     * MAC that matches nothing is ignored.
     */
    @Override
    public void onDeviceInfoDataLoaded(DeviceInfoData deviceInfoData) {
        for (int i=0;i<deviceInfoDataList.size();++i) {
            DeviceInfoData storedDeviceInfoData = deviceInfoDataList.get(i);
            if (storedDeviceInfoData.getMac().equals(deviceInfoData.getMac())) {
                deviceInfoDataList.set(i, deviceInfoData);
                break;
            }
        }
    }

    @Override
    public void onIndoorOutdoorChanged(boolean isIndoor){
        // The charts button is shown only for indoor readings.
        findViewById(R.id.charts_button).setVisibility(isIndoor?View.VISIBLE:View.GONE);
    }

    /**
     * Binding the service registers the listener, and that listener's callbacks drive the rest of
     * initialization.
     */
    private ServiceConnection mRequestServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.e(TAG, "Bound to request service");

            // The local binder gives direct access to the service instance.
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();

            requestService.startListening(mRequestServiceListener);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Unbound to request service");

            // Called when the connection with the service is lost unexpectedly.
            requestService.stopListening(mRequestServiceListener);
            requestService = null;
        }
    };

    /**
     * Every callback runs against requestService, which is set before startListening registers
     * this listener.
     */
    private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {

        @Override
        public void onAuthenticated() {
            // Only logs what the service holds; it starts no setup.
            UserData serviceUserData = (UserData) requestService.getUserData().getSerializable("USER_DATA");
            ArrayList<DeviceInfoData> serviceDeviceInfoDataList = (ArrayList<DeviceInfoData>) requestService.getUserData().getSerializable("DEVICE_INFO_DATA_LIST");
            Log.e(TAG, "onAuthenticated (data initialized? " + (dataInitialized ? "yes" : "no") + ") " + "(" + (serviceUserData == null ? "user: null" : "userId: "+serviceUserData.getId()) + ", " + "devices: " + (serviceDeviceInfoDataList == null ? "null" : serviceDeviceInfoDataList.size()) + ")");
        }

        @Override
        public void onUnauthorized() {
            UserData serviceUserData = (UserData) requestService.getUserData().getSerializable("USER_DATA");
            // Stays on this screen when the service has no user, or when its username matches the
            // stored one. A different username leads back to the welcome screen.
            if (serviceUserData == null || sUserMail.equals(serviceUserData.getUsername())) {
                return;
            }

            // Relog to Welcome screen if a new different user is found
            startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
            finish();
        }

        @Override
        public void onNetworkConnectionLost() {
            // Connection lost and connection back both run the same check, with false as the
            // second argument.
            Utils.checkConnection(MainActivity.this, false);
        }

        @Override
        public void onNetworkConnectionBack() {
            Utils.checkConnection(MainActivity.this, false);
        }

        @Override
        public void onUserInfo() {

            Log.e(TAG, "onUserInfo() + dataInitialized : " + dataInitialized);
            // Data must be loaded before the pager is built, because the adapter receives the
            // fields. Notifications come last, because switchToQuarorix needs the pager and the
            // device list.
            if (firstPass) {

                firstPass = false;

                if (!dataInitialized) {
                    initData();
                }

                initFoobotsViewPager();

                consumePendingNotifications();
            }
        }

        @Override
        public void onQuarorixInfo(RequestService.DeviceContainer deviceContainer) {

            Log.e(TAG, "onQuarorixInfo(" + deviceContainer + ")");

            // A device reported by the service hides the add-device prompt and brings the charts
            // button back.
            addQuarorixLayout.setVisibility(View.GONE);
            findViewById(R.id.charts_button).setVisibility(View.VISIBLE);
        }

        @Override
        public void onQuarorixError(String uuid) {
            Log.e(TAG, "Quarorix error !");
            // Any device error switches to the add-device view.
            showNoQuarorixView();
        }
    };

    /**
     * Forwards a fragment's request to the service queue; the fragment's listener receives the
     * result. Needs a bound service.
     */
    @Override
    public void performGeoLocationRequest(final String uuid, final Request.RequestListener requestListener) {
        GetGeoLocationRequest getGeoLocationRequest = new GetGeoLocationRequest(uuid, requestListener);
        requestService.addRequestToQueue(getGeoLocationRequest);
    }

    /**
     * Same forwarding for the air-quality request, built from the given location and key.
     */
    @Override
    public void performGetBreezoMeterAQIRequest(final GeoLocation geoLocation, final String breezoMeterKey, final Request.RequestListener requestListener) {
        GetBreezoMeterAQIRequest getBreezoMeterAQIRequest = new GetBreezoMeterAQIRequest(geoLocation, breezoMeterKey, requestListener);
        requestService.addRequestToQueue(getBreezoMeterAQIRequest);
    }
}
