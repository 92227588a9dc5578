/*
 * Creates an account from an email and password, checks them locally, then chains requests through
 * the bound RequestService: create the account, add the device from deviceInfoData by its UUID,
 * send that device's info, then authenticate. Each step is queued from the previous step's success
 * callback, so a failure ends the chain there with an error text. The one exception is a failed
 * info edit, which still counts the account as created and opens WelcomeActivity. userAuth and
 * deviceInfoData come from the launching Intent and are kept across recreation in the saved-state
 * Bundle under the same keys.
 */
package inprogress.foobot.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.Data;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.quarorix.AddQuarorixRequest;
import inprogress.foobot.connection.requests.quarorix.EditQuarorixInfoRequest;
import inprogress.foobot.connection.requests.user.AuthenticationRequest;
import inprogress.foobot.connection.requests.user.CreateAccountRequest;
import inprogress.foobot.helpers.DocumentManager;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.helpers.TemperatureUnit;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.model.User;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.startup.WelcomeActivity;
import inprogress.foobot.tutorial.TutorialActivity;

import java.util.Locale;

public class CreateAccountActivity extends Activity {

	private static final String TAG = CreateAccountActivity.class.getSimpleName();

	EditText usernameWidget;
	EditText passwordWidget;
	private TextView textViewError;

	/**
	 * Read from the extra or saved state under "USER_AUTH", then replaced with the new credentials
	 * once the account exists.
	 */
	UserAuthentication userAuth;
	/**
	 * Device to attach to the new account; its UUID keys both follow-up requests, so it must be
	 * set before account creation succeeds.
	 */
	DeviceInfoData deviceInfoData;
	
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected.
	 */
	private RequestService requestService;
	
	private TextView termsOfUse;

	/**
	 * Waiting dialog for the request chain; stays null until the first submit that passes
	 * validation, which dismissAlert checks for.
	 */
	AlertDialog alertDialogLogin = null;
	
	protected Tracker appTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Kept final so the ClickableSpan callbacks below can read the link color.
		final Resources res = getResources();
		
		super.onCreate(savedInstanceState);
		
		appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
		appTracker.setScreenName(getClass().getName());
		appTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Restore or init data
		if (savedInstanceState == null)
			initData();
		else
			restoreData(savedInstanceState);
		
		
		setContentView(R.layout.activity_create_account);
		
		usernameWidget = (EditText) findViewById(R.id.editTextCreateUsername);
		usernameWidget.setFilters(new InputFilter[] { new Utils.LowerCaseInputFilter() });
		passwordWidget = (EditText) findViewById(R.id.editTextCreatePassword);
		// Resetting the typeface keeps the password field in the default font, since a password
		// input type can switch it to monospace.
		passwordWidget.setTypeface(Typeface.DEFAULT);
		termsOfUse = (TextView) findViewById(R.id.termsOfUse);
		textViewError = (TextView) findViewById(R.id.textViewError);		
		
		
		
		//Remplacement de string dans termOfUse textview + couleur
		
	
		String termsTemplate = res.getString(R.string.general_conditions_privacy_terms);
		String termsOfService = res.getString(R.string.terms_of_service);
		String userLicense = res.getString(R.string.user_license);
		
		// Only the template is used below to find span offsets, so the offsets must be shifted by
		// how the first replacement changed the length.
		String termsText = String.format(termsTemplate, termsOfService, userLicense);
		
        // SPANNABLE makes getText return a Spannable, which the cast on the next statement and the
        // click spans need.
        termsOfUse.setText(termsText, TextView.BufferType.SPANNABLE);
 
        Spannable spannableString = (Spannable) termsOfUse.getText();

        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
 
        ClickableSpan clickableGeneralConditions = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
            	DocumentManager.readTermsOfService(CreateAccountActivity.this);
            }
 
            @Override
            public void updateDrawState(TextPaint tp) {
                // linkColor is set before super so the base class paints the span in orange, and
                // underline is turned off after super, which enables it.
                tp.linkColor = res.getColor(R.color.orange);
                super.updateDrawState(tp);
                tp.setUnderlineText(false);
            }
        };
        
        ClickableSpan clickablePrivacyTerms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
            	DocumentManager.readUserLicense(CreateAccountActivity.this);
            }
 
            @Override
            public void updateDrawState(TextPaint tp) {
                tp.linkColor = res.getColor(R.color.orange);
                super.updateDrawState(tp);
                tp.setUnderlineText(false);
            }
        };
 
        Log.d(TAG, "pos s1 " + termsTemplate.indexOf("%1$s") + "pos s2 " + termsTemplate.indexOf("%2$s") + " s2 - s1 " + (termsTemplate.indexOf("%2$s") - termsTemplate.indexOf("%1$s")) + " s1 length: " + termsOfService.length());
      
        // The first placeholder starts where the first link text starts, since nothing precedes it
        // that changes length; e.g. template "Accept %1$s and %2$s" with "Terms" gives 7 to 12.
        int startPositionGeneralConditions = termsTemplate.indexOf("%1$s");
       
        int endPositionGeneralConditions = termsTemplate.indexOf("%1$s") + termsOfService.length();
              
        // Subtracts 4, the length of "%1$s", and adds the first text's length, since that text
        // replaced the placeholder; this needs %1$s to come before %2$s. Same example with
        // "License": 16 + 5 - 4 = 17, end 17 + 7 = 24.
        int startPositionPrivacyTerms = termsTemplate.indexOf("%2$s") +  termsOfService.length() - 4;
              
        int endPositionPrivacyTerms = termsTemplate.indexOf("%2$s") +  userLicense.length() +  termsOfService.length() - 4;
        
        Log.d(TAG, "startPositionPrivacyTerms" + startPositionPrivacyTerms + " endPositionPrivacyTerms: " + endPositionPrivacyTerms);
        
        // EXCLUSIVE_EXCLUSIVE keeps the spans from growing if text is inserted at their edges.
        spannableString.setSpan(clickableGeneralConditions, startPositionGeneralConditions, endPositionGeneralConditions, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickablePrivacyTerms, startPositionPrivacyTerms, endPositionPrivacyTerms, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		// Binding completes asynchronously; requestService stays null until onServiceConnected.
		bindService(new Intent(this, RequestService.class), requestServiceConnection, BIND_AUTO_CREATE);
	}
	
	/*
	 * Init data
	 */
	private void initData() {
		// Used on a fresh start; the extras must hold objects of these types or the casts throw.
		userAuth = (UserAuthentication) getIntent().getSerializableExtra("USER_AUTH");
		deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra("DEVICE_INFO_DATA");
	}
	
	/*
	 * Restore data
	 */
	private void restoreData(Bundle savedInstanceState) {
		userAuth = (UserAuthentication) savedInstanceState.getSerializable("USER_AUTH");
		deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable("DEVICE_INFO_DATA");
	}
	
	// Button back
	public void onBack(View view) {
		this.finish();
	}
	
	// Button Next
	public void onNext(View view) {
		// Checks run in order and only the first failing one sets textViewError: blank or
		// whitespace-only fields, then the email pattern, then password length from 6 to 20
		// inclusive. A 5-character password with a valid email shows error_password_invalid.
		final String username = usernameWidget.getText().toString();
		final String password = passwordWidget.getText().toString();

		// Check if username and password aren't empty
		if (username.trim().compareTo("") == 0 || password.trim().compareTo("") == 0)
			textViewError.setText(R.string.username_or_password_empty);
		// Check mail validity
		else if (!Patterns.EMAIL_ADDRESS.matcher(username).find())
			textViewError.setText(R.string.error_email_invalid);
		// Check password validity
		else if (passwordWidget.getText().toString().length() < 6 || password.length() > 20)
			textViewError.setText(R.string.error_password_invalid);
		else {
			// Create the account
			CreateAccountRequest createAccountRequest = new CreateAccountRequest(username, password, Locale.getDefault().toString(), TemperatureUnit.getDefaultUnit(), new Request.RequestListener() {
			
				@Override
				public void onSuccess(Object... response) {
					// Marks the service authenticated as soon as creation succeeds, before the
					// device is added.
					requestService.setAuthenticationState(true);
					// Validate user when account is created
					userAuth = new UserAuthentication(username, password, null);
					
					// Get user's bundle data
					final Bundle userData = requestService.getUserData();
					// Puts the new credentials into the Bundle the service returns for the user.
					userData.putSerializable("USER_AUTH", userAuth);

					// Add a Quarorix to the created account
					AddQuarorixRequest addQuarorixRequest = new AddQuarorixRequest(deviceInfoData.getUuid(), new Request.RequestListener() {						
						@Override
						public void onSuccess(Object... response) {
							// Runs only after the device was added, and sends the full device info
							// for the same UUID.
							EditQuarorixInfoRequest editQuarorixInfoRequest = new EditQuarorixInfoRequest(deviceInfoData.getUuid(), deviceInfoData, new Request.RequestListener() {
								@Override
								public void onSuccess(Object... response) {
									// Authenticate
									requestService.authenticateUser(username, password, new AuthenticationRequest.Receiver() {
										@Override
										public void authenticated() {
											
											// Credentials are stored only once authentication
											// succeeds.
											User.setEmail(username);
											User.setPassword(password);
											
											dismissAlert();
											
											// Store the user name in the preferences (the password is not kept)
											Preferences.setPreference(CreateAccountActivity.this, "username", username);
											// Set here and also on a failed info edit, so either
											// path reports a just-created account.
											Data.isAccountJustCreated = true;
											
											// Go to tutorial screen
											Intent intent = new Intent(CreateAccountActivity.this, TutorialActivity.class);
											// NEW_TASK with CLEAR_TASK drops this screen and the
											// ones under it, so Back does not return to account
											// creation.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
										}
										
										@Override
										public void failed(Exception error) {
											Log.e(TAG, "Failed to authenticate user");
											dismissAlert();
											textViewError.setText(R.string.login_failed);
										}
									});
								}
								@Override
								public void onFailure(Object... errors) {
									// Only the first error is read; the callback expects at least
									// one.
									Exception error = (Exception)errors[0];
									error.printStackTrace();

									dismissAlert();
									// The account exists at this point, so the username is saved
									// and the flow continues to the welcome screen instead of
									// showing an error.
									Preferences.setPreference(CreateAccountActivity.this, "username", username);
									
									Data.isAccountJustCreated = true;
									
									// Go to welcome screen
									Intent intent = new Intent(CreateAccountActivity.this, WelcomeActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}
							});
							// Edit Quarorix information
							requestService.addRequestToQueue(editQuarorixInfoRequest);
						}
						
						@Override
						public void onFailure(Object... errors) {
							Exception error = (Exception)errors[0];
							error.printStackTrace();
							dismissAlert();
							// InternalServerErrorException is shown as no connection; every other
							// failure as a generic problem.
							if (error instanceof InternalServerErrorException){
								textViewError.setText(R.string.no_connected);
							}
							else
								textViewError.setText(R.string.problem_occured);
						}
					});
					// Queued only after creation succeeded, since the device is added to the new
					// account.
					requestService.addRequestToQueue(addQuarorixRequest);
				}
				
				@Override
				public void onFailure(Object... errors) {
					Exception error = (Exception)errors[0];
					dismissAlert();
					error.printStackTrace();
					if (error instanceof InternalServerErrorException){
						textViewError.setText(R.string.no_connected);
					}
					else
						textViewError.setText(R.string.fail_to_create);					
				}
			});

			// The request is queued before the dialog is built; every end of the chain calls
			// dismissAlert.
			requestService.addRequestToQueue(createAccountRequest);
			
			// Show waiting dialog
			LayoutInflater li = LayoutInflater.from(this);
			View promptsView = li.inflate(R.layout.dialog_login, null);
			TextView textView1 = (TextView) promptsView.findViewById(R.id.textView1);
			textView1.setText(getResources().getString(R.string.creating_account));

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setView(promptsView);

			// Not cancelable, so only dismissAlert in the callbacks or onDestroy closes it.
			alertDialogBuilder.setCancelable(false);

			// create alert dialog
			alertDialogLogin = alertDialogBuilder.create();

			// show it
			alertDialogLogin.show();
		}
	}
	
	/* 
	 * Dismiss alert dialog
	 */
	public void dismissAlert() {
		if (alertDialogLogin != null)
			alertDialogLogin.dismiss();
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// Saved under the same keys restoreData reads.
		outState.putSerializable("USER_AUTH", userAuth);
		outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity window.
		dismissAlert();
		if (requestService != null) {
			// Stops network-loss callbacks before the binding is released.
			requestService.stopListening(requestServiceListener);
		}
		unbindService(requestServiceConnection);
		super.onDestroy();
	}
	
	/**
	 * Shows the network error text when the service reports a lost connection.
	 */
	private RequestServiceListener requestServiceListener = new RequestServiceListener() {

		@Override
		public void onNetworkConnectionLost() {
			textViewError.setText(R.string.network_error);
		}
	};
	
	
	/**
	 * Callbacks for service binding, passed to bindService()
	 */	
	private ServiceConnection requestServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds because the service hands back its LocalBinder to this bound client.
			RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
			requestService = binder.getService();
			// Starts receiving network-loss notices for as long as the activity stays bound.
			requestService.startListening(requestServiceListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			requestService = null;
		}
	};

	
}
