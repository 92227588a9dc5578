/*
 * Third setup screen: it spins the logo, runs a blink animation on a separate thread and offers a
 * help dialog that can start an email. Like the other steps, it takes userAuth and deviceInfoData
 * from the intent on first launch or from the saved bundle after recreation. It forwards them with
 * the setup mode to SetupActivityFour, started for a result. When that result is the
 * cascade-finish code, this screen sets the same code as its own result and finishes, passing the
 * signal back to SetupActivityTwo. The nested HelpSetupDialog calls back into this activity
 * through a reference that showInfos gives it.
 */
package inprogress.foobot.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.model.UserAuthentication;

import java.util.concurrent.Executor;

public class SetupActivityThree extends Activity {

	protected Tracker appTracker;
	UserAuthentication userAuth;
	DeviceInfoData deviceInfoData;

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
		setContentView(R.layout.activity_setup_activity_three);

		Animation rotationDirect = AnimationUtils.loadAnimation(this,
				R.anim.rotation_direct);

		ImageView imgLogo = (ImageView) findViewById(R.id.imageViewQuarorix);
		imgLogo.startAnimation(rotationDirect);
		BlinkAnimation blinkAnimation = new BlinkAnimation(this);
		// Every runnable passed in starts on a new thread of its own instead of waiting behind
		// other work in a shared pool.
		blinkAnimation.executeOnExecutor(new Executor() {
			public void execute(Runnable r) {
				new Thread(r).start();
			}
		});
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
		Intent intent = new Intent(SetupActivityThree.this, SetupActivityFour.class);
		intent.putExtra("USER_AUTH", userAuth);
		intent.putExtra(SetupConstants.EXTRA_DEVICE_INFO_DATA, deviceInfoData);
		intent.putExtra(SetupConstants.EXTRA_SETUP_MODE, getIntent()
				.getStringExtra(SetupConstants.EXTRA_SETUP_MODE));
		startActivityForResult(intent,
				SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
	}

	public void showInfos(View view) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		HelpSetupDialog frag = new HelpSetupDialog();
		// setContext must run before the email button is used, because the dialog has no other
		// route to the activity and calls SendEmail through this reference.
		frag.setContext(this);
		frag.show(ft, "txn_tag");
	}

	public void SendEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		// The message/rfc822 type limits the chooser to apps that handle email-style messages; the
		// recipient and subject are prefilled and the body is left empty.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "support@vendor.example" });
		emailIntent
				.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"[Automatic configuration Android]");

		// A null title leaves the chooser with the platform's default heading.
		Intent mailer = Intent.createChooser(emailIntent, null);
		startActivity(mailer);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(SetupConstants.STATE_USER_AUTH, userAuth);
		outState.putSerializable(SetupConstants.STATE_DEVICE_INFO_DATA,
				deviceInfoData);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		if (requestCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT && resultCode == SetupConstants.RC_CASCADE_FINISH) {
			// Setting the same code before finishing lets SetupActivityTwo see it in its own
			// onActivityResult and keep the chain closing.
			setResult(SetupConstants.RC_CASCADE_FINISH);
			finish();
		}
	}

	/**
	 * Full-screen help panel: its back button dismisses it, and its email button hands off to the
	 * owning activity.
	 */
	public static class HelpSetupDialog extends DialogFragment implements
			View.OnClickListener {
		SetupActivityThree activity;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogSetting);
		}
		
		@Override
		public void onStart() {
			super.onStart();
			Dialog d = getDialog();
			// getDialog() is null when the fragment is not shown as a dialog, and then there is no
			// window to size.
			if (d != null) {
				// FILL_PARENT has the same value as MATCH_PARENT (-1), so the window is stretched
				// to the whole screen instead of wrapping its content.
				int width = LinearLayout.LayoutParams.FILL_PARENT;
				int height = LinearLayout.LayoutParams.FILL_PARENT;
				d.getWindow().setLayout(width, height);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
	
			View root = inflater.inflate(
					R.layout.dialog_help_setup_mode_config, container, false);
			root.findViewById(R.id.back_button).setOnClickListener(this);
			root.findViewById(R.id.buttonEmail).setOnClickListener(this);
			return root;
		}

		@Override
		public void onClick(View view) {
			// Clicks from any other view match no case and do nothing.
			switch (view.getId()) {
			case R.id.back_button:
				dismiss();
				break;
			case R.id.buttonEmail:
				activity.SendEmail();
				break;
			}
		}

		public void setContext(SetupActivityThree setupActivityThree) {
			activity = setupActivityThree;
		}
	}
}
