/*
 * Full-screen welcome screen that binds RequestService and moves on to the main screen once the
 * service reports authentication. onCreate records a screen view and binds the service. When
 * launched with ACTION_GO_TO_LOGIN, it forwards that action to IveAQuaroRixActivity and finishes.
 * Each resume schedules a connection check. The buttons open IveAQuaroRixActivity, unless the
 * network is known to be down, or the air evaluation screen. In onDestroy the listener registered
 * on connect is removed and the binding is released.
 */
package inprogress.foobot.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.evaluation.DidYouKnowActivity;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.main.MainActivity;

/**
 * Welcome activity
 */
public class WelcomeActivity extends Activity {

	private static final String TAG = WelcomeActivity.class.getSimpleName();
	private boolean directConnect;
	public static final String ACTION_GO_TO_LOGIN = "inprogress.foobot.startup.GoToLoginAction";
	Boolean isConnected;

	// / Tracker for Google Analytics api
	protected Tracker appTracker;

	AlertDialog alertDialogLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// Hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Hide status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_welcome);

		appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
		appTracker.setScreenName(this.getClass().getName());
		appTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// BIND_AUTO_CREATE starts the service if needed. The connection object receives the
		// service later, in onServiceConnected, so mRequestService stays null until then.
		bindService(new Intent(this, RequestService.class), mRequestServiceConnection, Context.BIND_AUTO_CREATE);

		// A login request received here is forwarded to IveAQuaroRixActivity with the same action,
		// and this screen closes.
		if (ACTION_GO_TO_LOGIN.equals(getIntent().getAction())) {
			Log.i(TAG, "onCreate with intent GO_TO_LOGIN");
			Intent newIntent = new Intent(this, IveAQuaroRixActivity.class);
			newIntent.setAction(ACTION_GO_TO_LOGIN);
			startActivity(newIntent);
			finish();
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		// Posts the connection check on this thread's looper so it runs 100 ms later instead of
		// during onResume.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				Utils.checkConnection(WelcomeActivity.this, true);
			}

		}, 100);
		super.onResume();
	}

	/**
	 * Go to next activity
	 * 
	 * @param view
	 */
	public void goToIveAQuarorix(View view) {
		isConnected = RequestService.isNetworkAvailable;
		// Only an explicit false blocks navigation: a null value, with no state recorded yet, lets
		// the user through the same as true.
		if (isConnected != null && !isConnected) {
			Toast.makeText(this, getResources().getString(R.string.splash_no_connection_state), Toast.LENGTH_LONG).show();
		} else {
			startActivity(new Intent(WelcomeActivity.this, IveAQuaroRixActivity.class));
			// finish keeps this screen from staying below the next one.
			finish();
		}
	}

	/* Dialog handling */

	public void dismissDialogLogin() {
		try {
			// Dismissing a dialog that is not attached can throw IllegalArgumentException; only
			// that exception is caught and logged.
			alertDialogLogin.dismiss();
		} catch (IllegalArgumentException e) {
			Log.i(TAG, "Closing dialog that is not opened");
		}
	}

	public void goToAirEvaluation(View view) {
		Intent intent = new Intent(this, DidYouKnowActivity.class);
		startActivity(intent);
	}

	/**
	 * Left empty so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		// You can not go back.
	}

	// / RequestService-related stuff
	private RequestService mRequestService;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the listener happens only when the service has connected: without a connection
		// no listener was registered. The binding made in onCreate is released in any case.
		if (mRequestService != null) {
			mRequestService.stopListening(mRequestServiceListener);
		}
		unbindService(mRequestServiceConnection);
	}

	/**
	 * Casting to LocalBinder gives direct access to the service object, which then receives this
	 * screen's listener. The cast relies on the service returning that binder type.
	 */
	private ServiceConnection mRequestServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
			mRequestService = binder.getService();
			mRequestService.startListening(mRequestServiceListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference keeps onDestroy from calling stopListening on a service that
			// is gone.
			mRequestService = null;
		}
	};

	/**
	 * Callbacks from RequestService: authentication moves on to MainActivity and closes this
	 * screen, while an unauthorized result changes nothing.
	 */
	private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {

		@Override
		public void onUnauthorized() {
		}

		@Override
		public void onAuthenticated() {
			Log.i(TAG, "onAuthenticated => got to MainActivity");
			startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
			finish();
		}
	};
	@Override
	public void onRestart(){
		super.onRestart();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return the newest one.
		setIntent(intent);
	}
}
