/*
 * Signs an existing user in through the bound RequestService and offers a password-reset request.
 * The fields are refilled from shared preferences on every resume. The login button shows a
 * non-cancelable waiting dialog and calls authenticateUser; its Receiver either saves the username
 * and opens LoginOkActivity with the service's user data, or shows a toast. A network-loss notice
 * from the service also closes the dialog. requestService is null before binding completes and
 * after disconnection, so login and reset check it first.
 */
package inprogress.foobot.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.user.AuthenticationRequest;
import inprogress.foobot.connection.requests.user.ForgottenPasswordRequest;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.helpers.Utils;

public class LoginActivity extends Activity {

	/**
	 * Extra set to true when LoginOkActivity is opened after a successful login here.
	 */
	public static final String EXTRA_NEW_LOGIN = "EXTRA_NEW_LOGIN";

	private final static String TAG = LoginActivity.class.getSimpleName();

	private EditText username;
	private EditText password;
	
	protected Tracker appTracker;
	
	private Button passwordForgottenButton;
	
	private Button backButton;
	private Button loginButton;
	
	private RequestService requestService;

	/**
	 * Waiting dialog for the current login attempt; replaced on each attempt.
	 */
	private AlertDialog alertDialogLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
		appTracker.setScreenName(getClass().getName());
		appTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		setContentView(R.layout.activity_login);

		// Both fields reuse the ids of the account-creation layout.
		username = (EditText) findViewById(R.id.editTextCreateUsername);
		username.setFilters(new InputFilter[] { new Utils.LowerCaseInputFilter() });
		
		password = (EditText) findViewById(R.id.editTextCreatePassword);
		
		passwordForgottenButton = (Button) findViewById(R.id.passwordForgottenButton);
		// Buttons are wired in code to the same public handlers.
		passwordForgottenButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPasswordForgotten(v);
			}
		});
		
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBack(v);
			}
		});
		
		loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onLogin(v);
			}
		});

		
		// Keeps the password field in the default font rather than the one a password input type
		// may apply.
		password.setTypeface(Typeface.DEFAULT);

		// Binding is asynchronous; until it completes onLogin returns without doing anything.
		bindService(new Intent(this, RequestService.class), mRequestServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on each return to this screen, so saved values overwrite whatever was
		// typed before.
		SharedPreferences settings = getSharedPreferences(Preferences.PREFS_NAME, MODE_PRIVATE);
	 
		// On récupère la valeur associée à la clé
		String user = settings.getString("username", "");
		// A separate "PASSWORD" key is read; if it is absent both fields fall back to an empty
		// string.
		String passw = settings.getString("PASSWORD", "");
		
		username.setText(user);
		password.setText(passw);
	}

	// Button back
	public void onBack(View view) {
		this.finish();
	}

	// Button Login
	public void onLogin(View view) {
		// Not bound (yet, or any more): no login can be sent, so no waiting dialog either.
		if (requestService == null)
			return;

		// The dialog is shown before the request so the user cannot tap again while it runs.
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.dialog_login, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptsView);

		alertDialogBuilder.setCancelable(false);

		// create alert dialog
		alertDialogLogin = alertDialogBuilder.create();

		// show it
		alertDialogLogin.show();

		// Captured as finals so the Receiver can save the username on success.
		final String user = username.getText().toString();
		final String pass = password.getText().toString();

		requestService.authenticateUser(user, pass, new AuthenticationRequest.Receiver() {

			@Override
			public void authenticated() {
				Log.i(TAG, "Authentication success");
				dismissDialogLogin();

				// Only the username is stored.
				Preferences.setPreference(LoginActivity.this, "username", user);

				Intent i = new Intent(LoginActivity.this, LoginOkActivity.class);
				i.putExtra(EXTRA_NEW_LOGIN, true);
				// Passes the user data Bundle held by the service to the next screen.
				i.putExtra("DATA_BUNDLE", requestService.getUserData());
				startActivity(i);
				// finish removes this screen, so Back from LoginOkActivity does not return to the
				// login form.
				finish();
			}

			@Override
			public void failed(Exception error) {
				Log.i(TAG, "Authentication failure");
				dismissDialogLogin();
				
				// A message containing "Unable to resolve host" is treated as a network problem; a
				// null message or any other text counts as failed credentials.
				if (error.getMessage() != null && error.getMessage().contains("Unable to resolve host")) {
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
				} 
				
				
				
			}
		});

	}
	
	public void dismissDialogLogin() {
		if (alertDialogLogin != null)
			alertDialogLogin.dismiss();
	}

	/**
	 * Asks for the account email in a dialog, prefilled from the login field, and queues a reset
	 * request when Ok is pressed.
	 */
	public void onPasswordForgotten(View view) {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.dialog_password_forgotten, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptsView);
		
		final EditText usernameInput = (EditText) promptsView.findViewById(R.id.editTextDialogUsernameInput);
		usernameInput.setText(username.getText());
		usernameInput.setFilters(new InputFilter[] { new Utils.LowerCaseInputFilter() });

		alertDialogBuilder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ForgottenPasswordRequest forgottenPasswordRequest = 
						new ForgottenPasswordRequest(
								usernameInput.getText().toString(), 
								new Request.RequestListener() {
									
									@Override
									public void onSuccess(Object... response) {
										Toast.makeText(LoginActivity.this, R.string.password_forgotten_done, Toast.LENGTH_SHORT).show();
									}
									
									@Override
									public void onFailure(Object... errors) {
										Exception e = (Exception)errors[0];
										Toast.makeText(LoginActivity.this, R.string.password_forgotten_failed, Toast.LENGTH_SHORT).show();
										Log.e(TAG, "ForgottenPasswordRequest failed : " + e.getMessage());
									}
						});
				// When not bound the request is not queued and no toast appears.
				if (requestService != null)
					requestService.addRequestToQueue(forgottenPasswordRequest);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// The binding is released after the parent's onDestroy, once listening has stopped.
		super.onDestroy();
		if (requestService != null) {
			requestService.stopListening(mRequestServiceListener);
		}
		unbindService(mRequestServiceConnection);
	}

	/**
	 * Callbacks for service binding, passed to bindService()
	 */	
	private ServiceConnection mRequestServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds because the service hands back its LocalBinder to this bound client.
			Log.e(TAG, "Bound to request service");
			RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
			requestService = binder.getService();
			requestService.startListening(mRequestServiceListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			requestService = null;
		}
	};
	
	/*
	 * Check network error when loading data
	 */
	private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {

		@Override
		public void onNetworkConnectionLost() {
			// Closes any waiting dialog so the user can retry once the network returns.
			dismissDialogLogin();
			Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
		}
	};
	

}
