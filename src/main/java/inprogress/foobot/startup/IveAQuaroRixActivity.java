/*
 * Start screen that offers login or device setup, plus a hidden environment switcher. onCreate
 * records a screen view and finds the setup button and layout. It then sets its environment index
 * to the environment ClientFactory currently uses. A touch-gesture sequence on the layout, read by
 * a Konami listener, steps that index to the next environment, and applyEnvironment passes it to
 * ClientFactory and recolors the setup button. Button handlers start the login or setup screens,
 * and back returns to the welcome screen.
 */
package inprogress.foobot.startup;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarorix.liblabclient.core.ServiceResolver;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.login.LoginActivity;
import inprogress.foobot.setup.SetupActivityOne;

import java.util.Arrays;

public class IveAQuaroRixActivity extends Activity {

	private RelativeLayout iveQuaroRixActivityLayout;
	private Button setupButton;

	// Secret menu implementaion
	private Konami cheatCode;
	/**
	 * Position in environments and buttonBackgrounds; both arrays are read at the same index, so
	 * they must keep the same length and order.
	 */
	private int environmentIndex = 0;
	private static final ServiceResolver.Environment[] environments = { ServiceResolver.Environment.PROD,
			ServiceResolver.Environment.UAT, ServiceResolver.Environment.TEST };
	private static final int[] buttonBackgrounds = { R.drawable.button_orange, R.drawable.button_red,
			R.drawable.button_cyan };

	protected Tracker appTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
		appTracker.setScreenName(this.getClass().getName());
		appTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.activity_ive_afoo_bot);
		setupButton = (Button) findViewById(R.id.buttonSetup);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			FragmentManager.enableDebugLogging(true);
		}

		iveQuaroRixActivityLayout = (RelativeLayout) findViewById(R.id.iveQuaroRixActivityLayout);
		// Starts from the environment ClientFactory already holds rather than the first entry.
		// This runs after setupButton is found because applyEnvironment recolors that button.
		environmentIndex = Arrays.asList(environments).indexOf(ClientFactory.getEnvironment());
		applyEnvironment(environmentIndex);

		try {
			// Konami code implementation
			int[] cheatCodeArray = new int[] { Konami.UP, Konami.UP, Konami.DOWN, Konami.DOWN, Konami.LEFT, Konami.RIGHT, Konami.LEFT, Konami.RIGHT };
			cheatCode = new Konami(cheatCodeArray);
			cheatCode.setOnKonamiCodeListener(new Konami.OnKonamiCodeListener() {
				/**
				 * Cycles to the next environment
				 */
				@Override
				public void onSuccess() {
					// Wraps around the three entries: from TEST at index 2 the index becomes 3,
					// which is not below the length, so it returns to 0 and PROD.
					environmentIndex++;
					if (environmentIndex >= environments.length) {
						environmentIndex = 0;
					}

					applyEnvironment(environmentIndex);
					SharedPreferences p = Preferences.getInstance(IveAQuaroRixActivity.this);
					// Drops the stored environment entry from the preferences once the switch is
					// made.
					p.edit().remove(Preferences.ENVIRONMENT).commit();
					Log.d("KONAMI", "New environment is now : " + ClientFactory.getEnvironment().GetHost());
					Toast.makeText(getApplicationContext(), "New environment is now : " + ClientFactory.getEnvironment().GetHost(),
							Toast.LENGTH_SHORT).show();
				}

				/**
				 * Displays an error message
				 */
				@Override
				public void onError() {
					Toast.makeText(getApplicationContext(), "Konami code failed, please try again", Toast.LENGTH_SHORT).show();
				}
			});

			// Touches anywhere on the layout go to the Konami object, which calls the listener set
			// above.
			iveQuaroRixActivityLayout.setOnTouchListener(cheatCode);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void applyEnvironment(int index) {
		ClientFactory.setEnvironment(environments[index]);
		setupButton.setBackgroundResource(buttonBackgrounds[index]);
	}

	/**
	 * On log in button, starts the main Login Activity
	 * 
	 * @param view
	 */
	public void LogIn(View view) {

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	public void LogInFacebook(View view) {
		Toast.makeText(getApplicationContext(), "Not yet implemented", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts first activity for setting up a Quarorix
	 * 
	 * @param view
	 */
	public void SetupQuarorix(View view) {
		Intent intent = new Intent(this, SetupActivityOne.class);
		// The setup flow starts with an empty DeviceInfoData and the SETUP_MODE_SETUP mode string.
		intent.putExtra("DEVICE_INFO_DATA", new DeviceInfoData());
		intent.putExtra("SETUP_MODE", "SETUP_MODE_SETUP");
		startActivity(intent);
	}

	/**
	 * When clicking back button redirect to the welcome screen.
	 */
	@Override
	public void onBackPressed() {
		// finish closes this screen instead of leaving it below the welcome screen.
		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}
}
