/*
 * Final setup screen: it either closes the whole setup chain or registers the named device with
 * the server. onCreate binds to RequestService; the connection callback stores the service and
 * registers a listener that shows a toast when the network is lost, and onDestroy undoes both. In
 * Wi-Fi mode the name controls are hidden, and the screen returns the cascade-finish code after
 * three seconds. In add mode, onNext queues an add request. When that succeeds, it queues an edit
 * request carrying the full device info, and when that succeeds it records the device in the
 * service's user data and restarts at WelcomeActivity. Any other mode hands the named device to
 * account creation.
 */
package inprogress.foobot.setup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.quarorix.AddQuarorixRequest;
import inprogress.foobot.connection.requests.quarorix.EditQuarorixInfoRequest;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.login.CreateAccountActivity;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.startup.WelcomeActivity;

import java.util.ArrayList;
import java.util.TimeZone;

public class SetupConnectedActivity extends Activity {

	private static final String TAG = SetupConnectedActivity.class
			.getSimpleName();

	EditText nameEditText;
	UserAuthentication userAuth;
	DeviceInfoData deviceInfoData;

	protected Tracker appTracker;

	private RequestService requestService;
	/**
	 * requestService stays null until the binding completes, which happens asynchronously after
	 * bindService returns.
	 */
	private ServiceConnection requestServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			RequestService.LocalBinder localBinder = (RequestService.LocalBinder) binder;
			requestService = localBinder.getService();
			// The listener is registered only here, so network-loss toasts begin once the service
			// is bound.
			requestService.startListening(requestServiceListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			requestService = null;
		}
	};

	private RequestServiceListener requestServiceListener = new RequestServiceListener() {

		@Override
		public void onNetworkConnectionLost() {
			Toast.makeText(SetupConnectedActivity.this, R.string.network_error,
					Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appTracker = AnalyticsTrackers.getInstance().get(
				AnalyticsTrackers.Target.APP);
		appTracker.setScreenName(this.getClass().getName());
		appTracker.send(new HitBuilders.ScreenViewBuilder().build());
		if (savedInstanceState == null) {
			initData();
		} else {
			restoreData(savedInstanceState);
		}
		setContentView(R.layout.activity_setup_connected);

		nameEditText = (EditText) findViewById(R.id.editTextQuarorixName);
		
		// Calling equals on the constant means a missing mode extra (null) simply falls into the
		// else branch.
		if (SetupConstants.SETUP_MODE_WIFI.equals(getIntent().getStringExtra(
				SetupConstants.EXTRA_SETUP_MODE))) {
			nameEditText.setVisibility(View.INVISIBLE);
			findViewById(R.id.textViewGiveAName).setVisibility(View.INVISIBLE);
			findViewById(R.id.buttonSave).setVisibility(View.INVISIBLE);
			
			// 3000 ms after creation the screen sets RC_CASCADE_FINISH and closes by itself, so
			// the screen that started it for a result receives the cascade code.
			new Handler().postDelayed(new Runnable() {

	            @Override
	            public void run() {
	        		setResult(SetupConstants.RC_CASCADE_FINISH);
	    			finish();
	            }
	        }, 3000);
		} else {
			nameEditText.setVisibility(View.VISIBLE);
			findViewById(R.id.textViewGiveAName).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.buttonSave)).setText(getResources().getString(R.string.save));
		}
		
		bindService(new Intent(this, RequestService.class),
				requestServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initData() {
		userAuth = (UserAuthentication) getIntent().getSerializableExtra(
				"USER_AUTH");
		deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra(
				SetupConstants.EXTRA_DEVICE_INFO_DATA);
	}

	private void restoreData(Bundle savedInstanceState) {
		userAuth = (UserAuthentication) savedInstanceState
				.getSerializable(SetupConstants.STATE_USER_AUTH);
		deviceInfoData = (DeviceInfoData) savedInstanceState
				.getSerializable(SetupConstants.STATE_DEVICE_INFO_DATA);
	}

	public void onBack(View view) {
		finish();
	}

	public void onNext(View view) {
		Log.i(TAG, "setup connected activity");
		// Wi-Fi mode ends the flow at once with the cascade code and needs no name.
		if (SetupConstants.SETUP_MODE_WIFI.equals(getIntent()
				.getStringExtra(SetupConstants.EXTRA_SETUP_MODE))) {
			setResult(SetupConstants.RC_CASCADE_FINISH);
			finish();
		} else if (nameEditText.getText().toString().isEmpty()) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.select_name),
					Toast.LENGTH_SHORT).show();
		} else {
			Log.i(TAG, "setup connected activity 2");
			String name = nameEditText.getText().toString();
			// The name goes into deviceInfoData before the branch, so both the server requests and
			// the account-creation screen receive it.
			deviceInfoData.setName(name);

			if (SetupConstants.SETUP_MODE_ADD_QUARORIX_CONNECTED.equals(getIntent().getStringExtra(
					SetupConstants.EXTRA_SETUP_MODE))) {
				// Missing fields get defaults: the device's current time zone ID (for example
				// "Europe/Paris") and the compatibility string.
				if(deviceInfoData.getTimezone() == null)
					deviceInfoData.setTimezone(TimeZone.getDefault().getID());
				if(deviceInfoData.getCompatibility() == null)
					deviceInfoData.setCompatibility("quarorix");
				
				AddQuarorixRequest addQuarorixRequest = new AddQuarorixRequest(
						deviceInfoData.getUuid(), new Request.RequestListener() {

							@Override
							public void onSuccess(Object... data) {
								// The edit request is built and queued only after the add request
								// reports success, so the two calls for the same UUID run in that
								// order.
								EditQuarorixInfoRequest editQuarorixInfoRequest = new EditQuarorixInfoRequest(
									deviceInfoData.getUuid(),
									deviceInfoData, new Request.RequestListener() {
										
										@Override
										public void onSuccess(Object... data) {
											if(requestService != null){
												Bundle userData = requestService.getUserData();
												// The device list lives in the service's user data
												// bundle under DEVICE_INFO_DATA_LIST; it starts
												// empty when absent, and the new device is appended
												// and stored back.
												ArrayList<DeviceInfoData> list = (ArrayList<DeviceInfoData>) userData
														.getSerializable("DEVICE_INFO_DATA_LIST");
												if (list == null) {
													list = new ArrayList<DeviceInfoData>();
												}
												list.add(deviceInfoData);
												userData.putSerializable("DEVICE_INFO_DATA_LIST", list);
												UserAuthentication userAuth = (UserAuthentication) userData
														.getSerializable("USER_AUTH");
												if (userAuth != null) {
													// This username comes from the authentication stored
													// in the service's bundle, not from this activity's
													// userAuth field.
													Preferences.setPreference(
															SetupConnectedActivity.this,
															"username",
															userAuth.getUserName());
												}
											}   
											Intent intent = new Intent(
												SetupConnectedActivity.this,
												WelcomeActivity.class);
													// NEW_TASK together with CLEAR_TASK removes the
													// activities already in the task, so back from
													// WelcomeActivity cannot return to the setup
													// screens.
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
															| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
											finish();
										}
										
										@Override
										public void onFailure(Object... data) {
											// Both failure handlers treat the first element as an
											// Exception; an internal server error shows the
											// no_connected message, and any other exception shows
											// the generic problem message.
											Exception error = (Exception) data[0];
											error.printStackTrace();
											if (error instanceof InternalServerErrorException) {
												Toast.makeText(
														SetupConnectedActivity.this,
														getString(R.string.no_connected),
														Toast.LENGTH_SHORT).show();
											} else {
												Toast.makeText(
														SetupConnectedActivity.this,
														getString(R.string.problem_occured),
														Toast.LENGTH_SHORT).show();
											}
										}
									});
							    	requestService.addRequestToQueue(editQuarorixInfoRequest);
							}

							@Override
							public void onFailure(Object... data) {
								Exception error = (Exception) data[0];
								error.printStackTrace();
								if (error instanceof InternalServerErrorException) {
									Toast.makeText(
											SetupConnectedActivity.this,
											getString(R.string.no_connected),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(
											SetupConnectedActivity.this,
											getString(R.string.problem_occured),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				requestService.addRequestToQueue(addQuarorixRequest);
			} else {
					Intent intent = new Intent(
							SetupConnectedActivity.this,
							CreateAccountActivity.class);
					intent.putExtra(SetupConstants.EXTRA_DEVICE_INFO_DATA,
							deviceInfoData);
					intent.putExtra(SetupConstants.EXTRA_SETUP_MODE,
							getIntent().getStringExtra(
									SetupConstants.EXTRA_SETUP_MODE));
					startActivity(intent);
					// The result is set but this screen is not finished, so its caller receives
					// the cascade code only when this screen closes later.
					setResult(SetupConstants.RC_CASCADE_FINISH);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SetupConstants.STATE_USER_AUTH, userAuth);
		outState.putSerializable(SetupConstants.STATE_DEVICE_INFO_DATA,
				deviceInfoData);
	}

	@Override
	protected void onDestroy() {
		// A non-null requestService shows the connection was made, and only then is the listener
		// removed and the service unbound.
		if (requestService != null) {
			requestService.stopListening(requestServiceListener);
			unbindService(requestServiceConnection);
		}

		super.onDestroy();
	}
}
