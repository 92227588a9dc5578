/*
 * Drives the settings screen: it binds to RequestService and, once the service reports
 * authentication, takes user, device and preference data from the service or from saved instance
 * state and builds a SettingsAdapter over them. The settings groups call back into the listener
 * methods here, which either change fields held in the activity or open child screens for device,
 * notification and connected-device settings. On each device it queues two background loads whose
 * results fill per-UUID maps, and taps that arrive before both loads finish are kept and rerun
 * later. Leaving through back or the close button compares the edited values with the stored ones,
 * queues update requests only for what changed, returns the current user and device data as the
 * result and finishes.
 */
package inprogress.foobot.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.domain.UserData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.FoobotApplication;
import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.quarorix.EditQuarorixLocationRequest;
import inprogress.foobot.connection.requests.settings.EditBrightnessSchedulerRequest;
import inprogress.foobot.connection.requests.settings.EditLanguageRequest;
import inprogress.foobot.connection.requests.settings.EditUnconditionalBrightnessRequest;
import inprogress.foobot.connection.requests.settings.EditUserAttributesRequest;
import inprogress.foobot.connection.requests.settings.EditUserNotifFlagsRequest;
import inprogress.foobot.connection.requests.settings.EditUserRequest;
import inprogress.foobot.connection.requests.settings.LoadCompositeQuarorixSettingsRequest;
import inprogress.foobot.connection.requests.settings.LoadQuarorixAttributesRequest;
import inprogress.foobot.connection.requests.settings.luxgeo.EditLuxGeoDeviceInfoRequest;
import inprogress.foobot.connection.requests.settings.nest.EditNestDeviceInfoRequest;
import inprogress.foobot.helpers.DocumentManager;
import inprogress.foobot.helpers.I18N;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.helpers.TemperatureUnit;
import inprogress.foobot.model.ActiveQuarorix;
import inprogress.foobot.model.MeasureType;
import inprogress.foobot.model.User;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.model.WarmUpPeriod;
import inprogress.foobot.model.WarmUpPeriodType;
import inprogress.foobot.setup.SetupActivityOne;
import inprogress.foobot.startup.WelcomeActivity;
import inprogress.foobot.view.DangerousStyleableHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements every settings-group listener, so the one instance is passed as each callback
 * argument when the adapter is built.
 */
public class SettingsActivity extends AppCompatActivity implements QuarorixSettingsGroup.Listener,
    AddQuarorixSettingsGroup.OnAddQuarorixClickListener, LanguageSettingsGroup.OnLanguageChangeListener,
    TemperatureSettingsGroup.OnTemperatureChangeListener, HelpSettingsGroup.Listener,
    LegalSettingsGroup.Listener, AccountSettingsGroup.OnAccountCredentialsChangeListener {

  /**
   * Used as the result code passed to setResult on exit; its value equals
   * RC_EDIT_QUARORIX_SETTINGS, but the two are used in different roles, so they never get
   * compared.
   */
  public static final int RC_SETTINGS_EDITED = 1;

  /**
   * Request codes for startActivityForResult; onActivityResult sends each result to its save
   * method by these values.
   */
  private static final int RC_EDIT_QUARORIX_SETTINGS = 1;
  private static final int RC_EDIT_NOTIFICATIONS_SETTINGS = 2;

  /**
   * Keys for onSaveInstanceState and restoreData; the two methods must use the same key for each
   * field, or a recreated screen gets null values.
   */
  private static final String STATE_IS_DANGEROUS = "IS_DANGEROUS";
  private static final String STATE_USER_AUTH = "USER_AUTH";
  private static final String STATE_EDITED_USER_NAME = "EDITED_USER_NAME";
  private static final String STATE_EDITED_PASSWORD = "EDITED_PASSWORD";
  private static final String STATE_USER_ATTRIBUTES = "USER_ATTRIBUTES";
  private static final String STATE_USER_DATA = "USER_DATA";
  private static final String STATE_EDITED_LANGUAGE = "EDITED_LANGUAGE";
  private static final String STATE_TEMPERATURE_UNIT = "TEMPERATURE_UNIT";
  private static final String STATE_DEVICE_INFO_DATA_LIST = "DEVICE_INFO_DATA_LIST";
  private static final String STATE_SELECTED_DEVICE_MAC = "SELECTED_DEVICE_MAC";
  private static final String STATE_LOCATION_DATA_MAP = "LOCATION_DATA_MAP";
  private static final String STATE_BRIGHTNESS_DATA_MAP = "BRIGHTNESS_DATA_MAP";
  private static final String STATE_BRIGHTNESS_SCHEDULER_DATA_MAP = "BRIGHTNESS_SCHEDULER_DATA_MAP";
  private static final String STATE_DEVICE_ATTRIBUTES_MAP = "DEVICE_ATTRIBUTES_MAP";
  private static final String STATE_NOTIFICATIONS_FLAGS = "NOTIFICATIONS_FLAGS";

  // Managers
  protected Tracker appTracker;
  /**
   * Null until onServiceConnected runs and again after onServiceDisconnected; the code that reads
   * it runs only after the listener has been registered with the service.
   */
  private RequestService requestService;
  private boolean requestServiceBound;
  private ExpandableListView expandableListView;
  private SettingsAdapter settingsAdapter;
  /**
   * Becomes true only when state is restored in onCreate; it then keeps onAuthenticated from
   * calling initData and overwriting unsaved edits with data from the service.
   */
  private boolean dataInitialized = false;

  /**
   * The edited* fields hold what the user has chosen so far; they are compared with userAuth and
   * userData only when the screen is left.
   */
  private boolean isDangerous;
  private UserAuthentication userAuth;
  private String editedUserName;
  private String editedPassword;
  private ArrayList<Attribute> userAttributes;
  private UserData userData;
  private String editedLanguage;
  private TemperatureUnit temperatureUnit;
  private ArrayList<DeviceInfoData> deviceInfoDataList;
  /**
   * Identifies the selected device by MAC, while the per-device maps below are keyed by UUID.
   */
  private String selectedDeviceMac;
  /**
   * The four maps are keyed by device UUID and filled by the load callbacks; a UUID must be
   * present in all four before device settings or connected devices can open.
   */
  private HashMap<String, LocationData> locationDataMap;
  private HashMap<String, BrightnessData> brightnessDataMap;
  private HashMap<String, BrightnessSchedulerData> brightnessSchedulerDataMap;
  private HashMap<String, ArrayList<Attribute>> deviceAttributesMap;
  /**
   * A single field for all devices: each composite load that succeeds replaces it, so it holds the
   * flags from the load that finished last.
   */
  private HashMap<String, Boolean> notificationsFlags;

  /**
   * Holds at most one deferred action per device UUID; a later tap on the same device replaces the
   * earlier action.
   */
  private HashMap<String, Runnable> pendingQuarorixSettingsAction;

  /**
   * The order matters: saved state is restored before the buttons and service binding are set up,
   * so the authentication callback later sees dataInitialized already set.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Analytics
    appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
    appTracker.setScreenName(this.getClass().getName());
    appTracker.send(new HitBuilders.ScreenViewBuilder().build());

    // UI
    setContentView(R.layout.activity_settings);

    // RestoreData
    if (savedInstanceState != null) {
      restoreData(savedInstanceState);
      dataInitialized = true;
    }

    pendingQuarorixSettingsAction = new HashMap<>();

    initCloseButton();
    initLogoutButton();

    // Service binding
    Intent intent = new Intent(SettingsActivity.this, RequestService.class);
    // The flag is set as soon as bindService is called, not when the connection arrives, so
    // onDestroy unbinds even if the service never connected.
    bindService(intent, requestServiceConnection, Context.BIND_AUTO_CREATE);
    requestServiceBound = true;
  }

  private RequestServiceListener requestServiceListener = new RequestServiceListener() {
    // Runs each time the service reports authentication; data is loaded only the first time, but
    // the style and the adapter are built again on every call.
    @Override
    public void onAuthenticated() {
      if (!dataInitialized) {
        initData();
      }

      DangerousStyleableHelper.updateActivityDangerousStyle(SettingsActivity.this, isDangerous);
      initExpandableListView();
    }
  };

  private ServiceConnection requestServiceConnection = new ServiceConnection() {

    // The binder is cast to RequestService.LocalBinder, so this connection works only for a
    // service running in the same process.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
      requestService = binder.getService();
      // Registering the listener only after requestService is assigned means onAuthenticated can
      // use requestService in initData.
      requestService.startListening(requestServiceListener);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      requestService = null;
    }
  };

  /**
   * Passes the current edited values to the adapter, so after a recreate the adapter shows the
   * restored edits and not the values stored on the server.
   */
  private void initExpandableListView() {
    expandableListView = (ExpandableListView) findViewById(R.id.settings_expandable_list_view);

    settingsAdapter = new SettingsAdapter(expandableListView, isDangerous, deviceInfoDataList,
        selectedDeviceMac, editedLanguage, temperatureUnit, editedUserName, editedPassword,
        getLayoutInflater(), this, this, this, this, this, this, this, this);

    expandableListView.setAdapter(settingsAdapter);
    expandableListView.setDividerHeight(0);
  }

  /**
   * Fills every field from the launching intent, the application's data bundle and the service's
   * user bundle, then starts the per-device loads; it needs requestService to be bound.
   */
  private void initData() {
    // Activity parameters
    isDangerous = getIntent().getBooleanExtra("IS_DANGEROUS", false);

    // Command Bundle
    Bundle globalDataBundle = FoobotApplication.getDataBundle(this);
    Bundle userDataBundle = requestService.getUserData();

    // User data
    userAuth = (UserAuthentication) userDataBundle.getSerializable("USER_AUTH");

    // Account Fields
    editedUserName = userAuth.getUserName();
    editedPassword = userAuth.getPassword();

    // Language
    userAttributes = (ArrayList<Attribute>) userDataBundle.getSerializable("USER_ATTRIBUTES");
    userData = (UserData) userDataBundle.getSerializable("USER_DATA");
    String acceptLanguage = userData.getAcceptLanguage();
    // If the stored user data has an accept-language value, its language is used; otherwise I18N's
    // current language is used.
    if (acceptLanguage != null) {
      editedLanguage = I18N.getLang(acceptLanguage);
    } else {
      editedLanguage = I18N.getLang();
    }

    // Temperature
    temperatureUnit = requestService.getTemperatureUnit();

    // Quarorix
    deviceInfoDataList = (ArrayList<DeviceInfoData>) userDataBundle.getSerializable(
        "DEVICE_INFO_DATA_LIST");
    selectedDeviceMac = globalDataBundle.getString("SELECTED_DEVICE_MAC");

    // The maps start empty and are filled by the asynchronous loads, so right after this the
    // device-settings taps are deferred.
    locationDataMap = new HashMap<>();
    brightnessDataMap = new HashMap<>();
    brightnessSchedulerDataMap = new HashMap<>();
    deviceAttributesMap = new HashMap<>();

    loadFoobotsInfo();
  }

  /**
   * For each device it queues two independent requests keyed by its UUID; either may finish first,
   * and both callbacks rerun any pending action.
   */
  private void loadFoobotsInfo() {
    for (DeviceInfoData deviceData : deviceInfoDataList) {
      final String uuid = deviceData.getUuid();

      LoadCompositeQuarorixSettingsRequest compositeQuarorixSettingsRequest =
          new LoadCompositeQuarorixSettingsRequest(uuid, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... response) {
              LocationData locationData = (LocationData) response[0];
              BrightnessData brightnessData = (BrightnessData) response[1];
              BrightnessSchedulerData brightnessSchedulerData = (BrightnessSchedulerData) response[2];
              NotificationsFlags notificationsFlags = (NotificationsFlags) response[3];

              locationDataMap.put(uuid, locationData);
              brightnessDataMap.put(uuid, brightnessData);
              brightnessSchedulerDataMap.put(uuid, brightnessSchedulerData);
              // Assigned from the composite response, so each device's load replaces the flags
              // stored by the one before.
              SettingsActivity.this.notificationsFlags = notificationsFlags;
              // The action is removed before it runs; if the other load for this UUID hasn't
              // finished yet, the rerun handler finds a map entry missing and stores itself again,
              // so it opens the screen only after both loads are done.
              final Runnable pendingAction = pendingQuarorixSettingsAction.remove(uuid);
              if (pendingAction != null) {
                // Request callbacks may not run on the main thread, so the deferred action, which
                // starts an activity, is posted to the UI thread.
                runOnUiThread(pendingAction);
              }
            }

            @Override
            public void onFailure(Object... errors) {
              // On a failed load nothing is put in the maps, so a deferred tap for this device
              // stays pending and never runs.
              showLoadError();
            }
          });
      requestService.addRequestToQueue(compositeQuarorixSettingsRequest);

      LoadQuarorixAttributesRequest quarorixAttributesRequest =
          new LoadQuarorixAttributesRequest(uuid, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... response) {
              ArrayList<Attribute> deviceAttributes = (ArrayList<Attribute>) response[0];
              deviceAttributesMap.put(uuid, deviceAttributes);
              final Runnable pendingAction = pendingQuarorixSettingsAction.remove(uuid);
              if (pendingAction != null) {
                runOnUiThread(pendingAction);
              }
            }

            @Override
            public void onFailure(Object... errors) {
              showLoadError();
            }
          });
      requestService.addRequestToQueue(quarorixAttributesRequest);
    }
  }

  // A load can fail after the screen was left; no dialog is shown then.
  private void showLoadError() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          showErrorDialog(getString(R.string.error_generic), false);
        }
      }
    });
  }

  /**
   * Reads every field written by onSaveInstanceState, which brings back the four device maps and
   * the flags without loading them again.
   */
  private void restoreData(Bundle savedInstanceState) {
    // Restored here, but onCreate sets the flag to true again after binding.
    requestServiceBound = savedInstanceState.getBoolean("requestServiceBound");
    isDangerous = savedInstanceState.getBoolean(STATE_IS_DANGEROUS);
    userAuth =
        (UserAuthentication) savedInstanceState.getSerializable(STATE_USER_AUTH);
    editedUserName = savedInstanceState.getString(STATE_EDITED_USER_NAME);
    editedPassword = savedInstanceState.getString(STATE_EDITED_PASSWORD);
    userAttributes = (ArrayList<Attribute>) savedInstanceState.getSerializable(
        STATE_USER_ATTRIBUTES);
    userData = (UserData) savedInstanceState.getSerializable(STATE_USER_DATA);
    editedLanguage = savedInstanceState.getString(STATE_EDITED_LANGUAGE);
    temperatureUnit = (TemperatureUnit) savedInstanceState.getSerializable(STATE_TEMPERATURE_UNIT);
    deviceInfoDataList = (ArrayList<DeviceInfoData>) savedInstanceState.getSerializable(
        STATE_DEVICE_INFO_DATA_LIST);
    selectedDeviceMac =
        savedInstanceState.getString(STATE_SELECTED_DEVICE_MAC);
    locationDataMap = (HashMap<String, LocationData>) savedInstanceState.getSerializable(
        STATE_LOCATION_DATA_MAP);
    brightnessDataMap = (HashMap<String, BrightnessData>) savedInstanceState.getSerializable(
        STATE_BRIGHTNESS_DATA_MAP);
    brightnessSchedulerDataMap =
        (HashMap<String, BrightnessSchedulerData>) savedInstanceState.getSerializable(
            STATE_BRIGHTNESS_SCHEDULER_DATA_MAP);
    deviceAttributesMap = (HashMap<String, ArrayList<Attribute>>) savedInstanceState.getSerializable(
        STATE_DEVICE_ATTRIBUTES_MAP);
    notificationsFlags =
        (HashMap<String, Boolean>) savedInstanceState.getSerializable(STATE_NOTIFICATIONS_FLAGS);
  }

  private void initCloseButton() {
    ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);

    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        goBack();
      }
    });
  }

  private void initLogoutButton() {
    Button logoutButton = (Button) findViewById(R.id.logout_button);

    logoutButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        logout();
      }
    });
  }

  /**
   * Goes through onBackPressed, so the close button takes the same save-and-finish path as the
   * system back key.
   */
  private void goBack() {
    onBackPressed();
  }

  /**
   * Finishes this screen first, logs the user out through the service, and then opens the welcome
   * screen's login action in a cleared task so that no screen of the old session stays behind it.
   */
  private void logout() {
    Log.w("Analytics", "Menu Logout");
    appTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("Logout").build());

    finish();

    Log.w(TAG, "Logout");
    User.logout(requestService);

    Intent intent = new Intent(this, WelcomeActivity.class);
    intent.setAction("inprogress.foobot.startup.GoToLoginAction");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  /**
   * Records the new selection by MAC so it goes back in the result intent, updates the adapter,
   * and sets the app-wide active device at once, not only on save.
   */
  @Override
  public void onSwitchToQuarorix(DeviceInfoData deviceInfoData) {
    Log.v(TAG, "Switch to quarorix: " + deviceInfoData);

    selectedDeviceMac = deviceInfoData.getMac();
    settingsAdapter.updateSelectedQuarorix(deviceInfoData);

    ActiveQuarorix.setInstance(this, deviceInfoData);
  }

  /**
   * If any of the four maps lacks this UUID, the tap is stored as a pending action and this method
   * runs again when a load for the device finishes; once all data is there, it opens the device
   * settings screen with that data.
   */
  @Override
  public void onGoToQuarorixSettings(final DeviceInfoData deviceInfoData) {
    Log.v(TAG, "Go to quarorix settings: " + deviceInfoData);

    String uuid = deviceInfoData.getUuid();
    if(!locationDataMap.containsKey(uuid) || !brightnessDataMap.containsKey(uuid)
        || !brightnessSchedulerDataMap.containsKey(uuid) || !deviceAttributesMap.containsKey(uuid)){
      // Retried once the quarorix settings and attributes are loaded
      pendingQuarorixSettingsAction.put(uuid, new Runnable() {
        @Override
        public void run() {
          onGoToQuarorixSettings(deviceInfoData);
        }
      });
      return;
    }


    // The child screen gets the data as extras; its edits come back only through onActivityResult
    // under RC_EDIT_QUARORIX_SETTINGS.
    Intent intent = new Intent(this, QuarorixSettingsActivity.class);
    intent.putExtra("USER_ATTRIBUTES", userAttributes);
    intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
    intent.putExtra("DEVICE_LOCATION_DATA", locationDataMap.get(uuid));
    intent.putExtra("BRIGHTNESS_DATA", brightnessDataMap.get(uuid));
    intent.putExtra("BRIGHTNESS_SCHEDULER_DATA",
        brightnessSchedulerDataMap.get(uuid));
    intent.putExtra("IS_DANGEROUS", isDangerous);

    startActivityForResult(intent, RC_EDIT_QUARORIX_SETTINGS);
  }

  /**
   * A device whose RAWL warm-up period is of type INIT gets an explanatory popup. Otherwise the
   * notifications screen opens only when flags have been loaded; if they have not, the tap does
   * nothing and is not deferred.
   */
  @Override
  public void onGoToQuarorixNotifications(DeviceInfoData deviceInfoData) {
    Log.v(TAG, "Go to quarorix notifications: " + deviceInfoData);

    final WarmUpPeriod warmUpPeriod = WarmUpPeriod.getFromDeviceInfo(deviceInfoData, MeasureType.RAWL);

    if (warmUpPeriod.getType() == WarmUpPeriodType.INIT) {
      showInitPeriodNotificationPopup();
    } else if(notificationsFlags != null) {
      Intent intent = new Intent(this, NotificationsSettingsActivity.class);
      intent.putExtra("NOTIFICATIONS_FLAGS", notificationsFlags);
      intent.putExtra("IS_DANGEROUS", isDangerous);

      startActivityForResult(intent, RC_EDIT_NOTIFICATIONS_SETTINGS);
    }
  }

  /**
   * The positive button has no listener, so tapping it or cancelling only closes the dialog.
   */
  private void showInitPeriodNotificationPopup() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.notif_unavailable_message)
        .setTitle(R.string.notif_unavailable_title)
        .setPositiveButton(R.string.notif_unavailable_button, null)
        .setCancelable(true);

    builder.show();
  }

  /**
   * Waits for the same four loads as the device settings screen, even though only the location
   * data is passed on.
   */
  @Override
  public void onGoToQuarorixConnectedDevices(final DeviceInfoData deviceInfoData) {
    Log.v(TAG, "Go to quarorix connected devices: " + deviceInfoData.getName());

    String uuid = deviceInfoData.getUuid();
    if(!locationDataMap.containsKey(uuid) || !brightnessDataMap.containsKey(uuid)
        || !brightnessSchedulerDataMap.containsKey(uuid) || !deviceAttributesMap.containsKey(uuid)){
      pendingQuarorixSettingsAction.put(uuid, new Runnable() {
        @Override
        public void run() {
          onGoToQuarorixConnectedDevices(deviceInfoData);
        }
      });
      return;
    }

    Intent intent = new Intent(this, ConnectedDevicesActivity.class);
    intent.putExtra("USER_AUTH", userAuth);
    intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
    intent.putExtra("LOCATION_DATA",
        locationDataMap.get(deviceInfoData.getUuid()));
    intent.putExtra("IS_DANGEROUS", isDangerous);

    // Started without a request code, so changes made in the connected-devices screen are not
    // returned here.
    startActivity(intent);
  }

  /**
   * Starts setup in add-device mode with a new, empty DeviceInfoData, since no device record
   * exists yet.
   */
  @Override
  public void onAddQuarorixClick() {
    Log.v(TAG, "Add quarorix click");

    Intent intent = new Intent(SettingsActivity.this, SetupActivityOne.class);
    DeviceInfoData deviceInfoData = new DeviceInfoData();

    intent.putExtra("USER_AUTH", userAuth);
    intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
    intent.putExtra("SETUP_MODE", "SETUP_MODE_ADD_QUARORIX_CONNECTED");
    startActivity(intent);
  }

  /**
   * Applies the language app-wide right away, then recreates the activity; onSaveInstanceState
   * keeps editedLanguage, and because the restored state sets dataInitialized, the new instance
   * keeps the edit and sends it to the server on exit.
   */
  @Override
  public void onLanguageChange(String languageId) {
    Log.v(TAG, "Language changed");
    I18N.setLang(this, languageId);
    User.setLanguage(languageId);
    editedLanguage = languageId;

    // The flag is added to the intent the recreated activity reads, so the language reload shows
    // no transition animation.
    getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    recreate();
  }

  @Override
  public void onTemperatureChange(TemperatureUnit temperatureUnit) {
    Log.v(TAG, "Temperature changed");
    this.temperatureUnit = temperatureUnit;
  }

  @Override
  public void onAccountCredentialsChange(String userName, String password) {
    editedUserName = userName;
    editedPassword = password;
  }

  @Override
  public void onContactUsClick() {
    Log.v(TAG, "Contact us clicked");

    // The mailto URI with an address sets the recipient, and the chooser lets the user pick which
    // app sends the message.
    Intent emailIntent =
        new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email_address), null));
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
    startActivity(Intent.createChooser(emailIntent, getString(R.string.support_email_chooser_hint)));
  }

  @Override
  public void onQAClick() {
    Log.v(TAG, "Access Q&A clicked");

    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_uri)));
    startActivity(browserIntent);
  }

  @Override
  public void onTermsOfServiceClick() {
    Log.v(TAG, "Term of services clicked");

    DocumentManager.readTermsOfService(this);
  }

  @Override
  public void onLicenseClick() {
    Log.v(TAG, "User License clicked");

    DocumentManager.readUserLicense(this);
  }

  @Override
  public void onInformationClick() {
    Log.v(TAG, "Information clicked");

    Intent intent = new Intent(SettingsActivity.this, AppInformationActivity.class);
    intent.putExtra("IS_DANGEROUS", isDangerous);
    startActivity(intent);
  }

  /**
   * Does not call super, so back alone never closes the screen; it closes only through
   * sendResultAndFinish or the dismiss action of an error dialog.
   */
  @Override
  public void onBackPressed() {
    saveSettings();
  }

  /**
   * The username is compared with equals, so userAuth must have a non-null username; the password
   * goes through TextUtils.equals, which treats two nulls as equal.
   */
  private void saveSettings() {
    // Account credentials saving
    if (userAuth.getUserName().equals(editedUserName) &&
        android.text.TextUtils.equals(userAuth.getPassword(), editedPassword)) {
      saveNonCredentialSettings();
    } else {
      askSaveCredentials();
    }
  }

  /**
   * Both answers lead to saving the other settings: "yes" does so after the credential request
   * succeeds, "no" does so at once and leaves the stored credentials as they were.
   */
  private void askSaveCredentials() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.confirm_credentials)
        .setTitle(R.string.warning)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            saveCredentials();
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            saveNonCredentialSettings();
          }
        });

    builder.show();
  }

  /**
   * Only once the server accepts the new credentials are they written to preferences, the service
   * and userData; after that the other settings are saved and the screen closes.
   */
  private void saveCredentials() {
    requestService.addRequestToQueue(
        new EditUserRequest(editedUserName, editedPassword, new Request.RequestListener() {
          @Override
          public void onSuccess(Object... response) {
            Log.i(TAG, "Credentials updated with success");

            savePreferenceCredentials(editedUserName, editedPassword);

            requestService.updateCredentials(editedUserName, editedPassword);

            userData.setUsername(editedUserName);
            userData.setPassword(editedPassword);

            saveNonCredentialSettings();
          }

          @Override
          public void onFailure(Object... errors) {
            // errors[0] is read as a string resource ID here, not as an Exception as in the other
            // listeners.
            Log.e(TAG, "Credentials edition failed: " + getString((Integer) errors[0]));

            // The dialog finishes the activity when dismissed, so on a credential failure the
            // language and temperature changes are not saved.
            showErrorDialog(getString((Integer) errors[0]), true);
          }
        }));
  }

  /**
   * With finishOnDismiss false, the dialog only informs and the user stays on the screen.
   */
  private void showErrorDialog(String errorMessage, final boolean finishOnDismiss) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(errorMessage)
        .setTitle(R.string.error)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (finishOnDismiss) {
              finish();
            }
          }
        });

    builder.show();
  }

  private void logBackIn() {
    Intent intent = new Intent(this, WelcomeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  /**
   * Stores only the username in the app preferences.
   */
  private void savePreferenceCredentials(String userName, String password) {
    Preferences.setPreference(this, "username", userName);
  }

  /**
   * Language and temperature unit are handled separately: each one, if changed, is saved in the
   * service's local user bundle and queued for the server, and the activity then finishes without
   * waiting for the requests.
   */
  private void saveNonCredentialSettings() {
    // Language saving
    if (!editedLanguage.equals(userData.getAcceptLanguage())) {
      userData.setAcceptLanguage(editedLanguage);

      // Updates the service's cached copy and saves it so the new language survives even before
      // the server confirms it.
      requestService.getUserData().putSerializable("USER_DATA", userData);
      requestService.saveUserData();

      requestService.addRequestToQueue(
          new EditLanguageRequest(editedLanguage, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... response) {
              Log.i(TAG, "Language saved successfully: " + editedLanguage);
            }

            @Override
            public void onFailure(Object... errors) {
              Exception ex = (Exception) errors[0];
              Log.e(TAG, "Error saving language : " + ex.getMessage());
            }
          }));
    }

    // Temperature unit saving
    if (!temperatureUnit.equals(requestService.getTemperatureUnit())) {
      User.setUserAttributes(userAttributes);
      User.setTemperatureAttribute(userAttributes, temperatureUnit, userData.getId());
      User.setTemperatureUnit(temperatureUnit);

      requestService.getUserData()
          .putSerializable("USER_ATTRIBUTES", userAttributes);
      requestService.saveUserData();

      requestService.addRequestToQueue(
          new EditUserAttributesRequest(userAttributes, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... response) {
              Log.i(TAG, "Temperature unit saved successfully: " + temperatureUnit);
            }

            @Override
            public void onFailure(Object... errors) {
              Exception ex = (Exception) errors[0];
              Log.e(TAG, "Error saving temperature unit : " + ex.getMessage());
            }
          }));
    }

    // Reached after both checks whether or not anything changed, so leaving the screen always
    // returns a result.
    sendResultAndFinish();
  }

  /**
   * Returns the user and device data and the selected MAC so the caller can refresh; it does not
   * carry the state of the queued requests.
   */
  private void sendResultAndFinish() {
    Intent resultIntent = new Intent();
    resultIntent.putExtra("USER_ATTRIBUTES", userAttributes);
    resultIntent.putExtra("USER_DATA", userData);
    resultIntent.putExtra("DEVICE_INFO_DATA_LIST", deviceInfoDataList);
    resultIntent.putExtra("SELECTED_DEVICE_MAC", selectedDeviceMac);
    setResult(RC_SETTINGS_EDITED, resultIntent);

    finish();
  }

  /**
   * Saves every field that restoreData reads, including the per-device maps, so a recreate, for
   * example after a language change, neither loads again nor loses edits.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean("requestServiceBound", requestServiceBound);
    outState.putBoolean(STATE_IS_DANGEROUS, isDangerous);
    outState.putSerializable(STATE_USER_AUTH, userAuth);
    outState.putString(STATE_EDITED_USER_NAME, editedUserName);
    outState.putString(STATE_EDITED_PASSWORD, editedPassword);
    outState.putSerializable(STATE_USER_ATTRIBUTES, userAttributes);
    outState.putSerializable(STATE_USER_DATA, userData);
    outState.putString(STATE_EDITED_LANGUAGE, editedLanguage);
    outState.putSerializable(STATE_TEMPERATURE_UNIT, temperatureUnit);
    outState.putSerializable(STATE_DEVICE_INFO_DATA_LIST, deviceInfoDataList);
    outState.putString(STATE_SELECTED_DEVICE_MAC, selectedDeviceMac);
    outState.putSerializable(STATE_LOCATION_DATA_MAP, locationDataMap);
    outState.putSerializable(STATE_BRIGHTNESS_DATA_MAP, brightnessDataMap);
    outState.putSerializable(STATE_BRIGHTNESS_SCHEDULER_DATA_MAP, brightnessSchedulerDataMap);
    outState.putSerializable(STATE_DEVICE_ATTRIBUTES_MAP, deviceAttributesMap);
    outState.putSerializable(STATE_NOTIFICATIONS_FLAGS, notificationsFlags);
  }

  /**
   * Only the two request codes used with startActivityForResult are handled; any other result is
   * ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    if (requestCode == RC_EDIT_QUARORIX_SETTINGS) {
      saveQuarorixSettings(resultCode, resultIntent);
    } else if (requestCode == RC_EDIT_NOTIFICATIONS_SETTINGS) {
      saveNotificationsSettings(resultCode, resultIntent);
    }
  }

  // The result code is a bit set telling which settings were edited
  private void saveQuarorixSettings(int resultCode, Intent resultIntent) {
    if ((resultCode & QuarorixSettingsActivity.RC_SETTINGS_CHANGED) != 0) {
      final String uuid =
          resultIntent.getStringExtra("DEVICE_UUID");

      // Stays null unless the unit bit is set, and the later null check decides whether the
      // attributes request is queued.
      ArrayList<Attribute> userAttributes = null;
      if ((resultCode & QuarorixSettingsActivity.RC_UNIT_CHANGED) != 0) {
        TemperatureUnit temperatureUnit = (TemperatureUnit) resultIntent.getSerializableExtra(
            "TEMPERATURE_UNIT");
        // Points to the activity's list, so the change is made to the same list that the result
        // intent later returns.
        userAttributes = this.userAttributes;
        User.setUserAttributes(userAttributes);
        User.setTemperatureAttribute(userAttributes, temperatureUnit, userData.getId());
        User.setTemperatureUnit(temperatureUnit);

        requestService.getUserData()
            .putSerializable("USER_ATTRIBUTES", userAttributes);
        requestService.saveUserData();
      }

      DeviceInfoData deviceInfoData = null;
      // The returned record replaces the list entry with the same UUID; if none matches, the list
      // stays unchanged, but the adapter is still updated and the requests are still queued.
      if ((resultCode & QuarorixSettingsActivity.RC_INFO_CHANGED) != 0) {
        deviceInfoData = (DeviceInfoData) resultIntent.getSerializableExtra(
            "DEVICE_INFO_DATA");
        for (int i = 0; i < deviceInfoDataList.size(); ++i) {
          DeviceInfoData deviceDataIt = deviceInfoDataList.get(i);
          if (deviceInfoData.getUuid().equals(deviceDataIt.getUuid())) {
            deviceInfoDataList.set(i, deviceInfoData);
            break;
          }
        }
      }
      if (deviceInfoData != null) {
        updateQuarorixSetting(deviceInfoData);
      }

      LocationData locationData = null;
      if ((resultCode & QuarorixSettingsActivity.RC_LOCATION_CHANGED) != 0) {
        locationData = (LocationData) resultIntent.getSerializableExtra(
            "DEVICE_LOCATION_DATA");
        // The maps are updated at once, so reopening the device settings shows the edited values
        // before the server replies.
        locationDataMap.put(uuid, locationData);
      }
      BrightnessData brightnessData = null;
      if ((resultCode & QuarorixSettingsActivity.RC_BRIGHTNESS_CHANGED) != 0) {
        brightnessData =
            (BrightnessData) resultIntent.getSerializableExtra("BRIGHTNESS_DATA");
        brightnessDataMap.put(uuid, brightnessData);
      }
      BrightnessSchedulerData brightnessSchedulerData = null;
      if ((resultCode & QuarorixSettingsActivity.RC_SCHEDULER_CHANGED) != 0) {
        brightnessSchedulerData =
            (BrightnessSchedulerData) resultIntent.getSerializableExtra(
                "BRIGHTNESS_SCHEDULER_DATA");
        brightnessSchedulerDataMap.put(uuid, brightnessSchedulerData);
      }

      // One listener is shared by every request queued below; each response and error is expected
      // to carry the request's name at index 1 so the logs can tell them apart.
      Request.RequestListener saveQuarorixSettingsListener = new Request.RequestListener() {
        @Override
        public void onSuccess(Object... response) {
          String request = (String) response[1];

          Log.i(TAG, String.format("Quarorix(UUID:%s): %s success !", uuid, request));
        }

        @Override
        public void onFailure(Object... errors) {
          Exception ex = (Exception) errors[0];
          String request = (String) errors[1];

          Log.e(TAG, String.format("Quarorix(UUID:%s): %s failure -> %s", uuid, request, ex.getMessage()));
        }
      };

      // Each changed part is sent as its own request; changed device info queues two requests, one
      // of each device-info type.
      if (brightnessSchedulerData != null) {
        requestService.addRequestToQueue(new EditBrightnessSchedulerRequest(uuid, brightnessSchedulerData,
            saveQuarorixSettingsListener));
      }
      if (brightnessData != null) {
        requestService.addRequestToQueue(new EditUnconditionalBrightnessRequest(uuid, brightnessData,
            saveQuarorixSettingsListener));
      }
      if (locationData != null) {
        requestService.addRequestToQueue(new EditQuarorixLocationRequest(uuid, locationData,
            saveQuarorixSettingsListener));
      }
      if (deviceInfoData != null) {
        requestService.addRequestToQueue(new EditNestDeviceInfoRequest(uuid, deviceInfoData, saveQuarorixSettingsListener));
        requestService.addRequestToQueue(new EditLuxGeoDeviceInfoRequest(uuid, deviceInfoData, saveQuarorixSettingsListener));
      }
      if (userAttributes != null) {
        requestService.addRequestToQueue(new EditUserAttributesRequest(userAttributes, saveQuarorixSettingsListener));
      }
    }
  }

  /**
   * Refreshes the adapter's row for this device so the edited info shows right away.
   */
  private void updateQuarorixSetting(DeviceInfoData deviceInfoData) {
    settingsAdapter.updateQuarorix(deviceInfoData);
  }

  /**
   * Replaces the stored flags only when the child screen sets the changed bit, and sends them to
   * the server.
   */
  private void saveNotificationsSettings(int resultCode, Intent resultIntent) {
    if ((resultCode & NotificationsSettingsActivity.RC_NOTIFICATIONS_FLAGS_CHANGED) != 0) {
      notificationsFlags =
          (HashMap<String, Boolean>) resultIntent.getSerializableExtra("NOTIFICATIONS_FLAGS");

      // A missing extra clears the flags field here, so until a later load or result the
      // notifications entry does nothing when tapped.
      if (notificationsFlags == null) {
        Log.w(TAG, "Invalid notificationsFlags");
        return;
      }

      requestService.addRequestToQueue(
          new EditUserNotifFlagsRequest(notificationsFlags, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... response) {
              Log.i(TAG, "Notifications flags saved successfully");
            }

            @Override
            public void onFailure(Object... errors) {
              Exception ex = (Exception) errors[0];
              Log.e(TAG, "Error saving notifications flags : " + ex.getMessage());
            }
          }));
    }
  }

  /**
   * The flag keeps unbindService from running twice; the listener is removed only if the
   * connection was ever made, because requestService is null otherwise.
   */
  @Override
  protected void onDestroy() {
    if (requestServiceBound) {
      requestServiceBound = false;
      if (requestService != null) {
        requestService.stopListening(requestServiceListener);
      }
      unbindService(requestServiceConnection);
    }

    super.onDestroy();
  }

  /**
   * A static field, so it is set when the class loads, before any instance method logs with it,
   * even though it is declared last.
   */
  private static final String TAG = SettingsActivity.class.getSimpleName();
}
