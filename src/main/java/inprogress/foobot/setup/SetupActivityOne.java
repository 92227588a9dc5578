/*
 * Shows the first setup screen with an animated cable image and carries the user authentication
 * and device info it received onward. onCreate reports a screen view to analytics. It then fills
 * userAuth and deviceInfoData from the launching intent, or from the saved bundle after
 * recreation, and onSaveInstanceState writes them back under the same keys. onNext advances to
 * SetupActivityTwo only when an SSID is available; otherwise it shows a blocking dialog. The next
 * screen is started for a result, so a cascade-finish code coming back closes this screen too.
 */
package inprogress.foobot.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public class SetupActivityOne extends Activity {

	protected Tracker appTracker;
	UserAuthentication userAuth;
	DeviceInfoData deviceInfoData;
	AlertDialog alertDialogError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appTracker = AnalyticsTrackers.getInstance().get(
				AnalyticsTrackers.Target.APP);
		appTracker.setScreenName(this.getClass().getName());
		appTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// A null bundle means a fresh launch, so the values come from the intent; after recreation
		// the intent extras are ignored in favour of the saved state.
		if (savedInstanceState == null) {
			initData();
		} else {
			restoreData(savedInstanceState);
		}
		setContentView(R.layout.activity_setup_activity_one);

		Animation animTranslate = AnimationUtils.loadAnimation(this,
				R.anim.translate_alim);

		ImageView usbCableImage = (ImageView) findViewById(R.id.imageViewUsbCable);
		usbCableImage.startAnimation(animTranslate);
		// Raising the logo after the cable starts moving keeps the animated cable drawn behind it.
		findViewById(R.id.imageViewQuarorix).bringToFront();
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
		String ssid = QuarorixConnection.getSSID(getBaseContext());
		if (ssid == null) {
			LayoutInflater li = LayoutInflater.from(this);
			View promptsView = li.inflate(R.layout.dialog_no_wifi, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			// set the custom dialog layout to alertdialog builder
			alertDialogBuilder.setView(promptsView);

			// non-cancelable dialog with a single OK button
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Uses the field rather than the dialog parameter; create()
									// assigns the field before show(), so it refers to this dialog
									// by the time the button can be pressed.
									alertDialogError.dismiss();
								}
							});

			alertDialogError = alertDialogBuilder.create();
			alertDialogError.show();
		} else {
			Intent intent = new Intent(this, SetupActivityTwo.class);
			intent.putExtra("USER_AUTH", userAuth);
			intent.putExtra(SetupConstants.EXTRA_DEVICE_INFO_DATA,
					deviceInfoData);
			// The mode is read from this screen's own intent and forwarded unchanged, so a missing
			// mode stays null down the chain.
			intent.putExtra(SetupConstants.EXTRA_SETUP_MODE, getIntent()
					.getStringExtra(SetupConstants.EXTRA_SETUP_MODE));
			startActivityForResult(intent,
					SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(SetupConstants.STATE_USER_AUTH, userAuth);
		outState.putSerializable(SetupConstants.STATE_DEVICE_INFO_DATA,
				deviceInfoData);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		// finish() alone leaves the default RESULT_CANCELED (0), so this screen does not ask its
		// own caller to cascade. Pressing back on the next screen also returns 0, which fails this
		// check and keeps the screen open.
		if (requestCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT
				&& resultCode == SetupConstants.RC_CASCADE_FINISH) {
			finish();
		}
	}
}
