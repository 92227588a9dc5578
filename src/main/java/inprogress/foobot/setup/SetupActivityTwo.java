/*
 * Second setup screen: after a short delay it starts rotating the logo, and it relays userAuth,
 * deviceInfoData and the setup mode to SetupActivityThree. Data comes from the intent on first
 * launch and from the saved bundle after recreation. Because it starts the next screen for a
 * result, a cascade-finish code from SetupActivityThree becomes this screen's own result before it
 * finishes, so SetupActivityOne closes in turn.
 */
package inprogress.foobot.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class SetupActivityTwo extends Activity {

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

		setContentView(R.layout.activity_setup_activity_two);

		final Animation rotation = AnimationUtils.loadAnimation(this,
				R.anim.rotation);

		final ImageView imgLogo = (ImageView) findViewById(R.id.imageViewQuarorix);
		// The logo is switched to a software layer before the rotation is started on it.
		imgLogo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		 // onCreate runs on the main thread, so this Handler posts to the main looper, and run()
		 // touches the view on the UI thread 500 ms later.
		 new Handler().postDelayed(new Runnable() {
	     
	     @Override
	     public void run() {
	    	 
	    	 imgLogo.startAnimation(rotation);
	  	 }
	     }, 500); 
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
		Intent intent = new Intent(SetupActivityTwo.this, SetupActivityThree.class);
		intent.putExtra("USER_AUTH", userAuth);
		intent.putExtra(SetupConstants.EXTRA_DEVICE_INFO_DATA, deviceInfoData);
		intent.putExtra(SetupConstants.EXTRA_SETUP_MODE, getIntent()
				.getStringExtra(SetupConstants.EXTRA_SETUP_MODE));
		// Returning with back from SetupActivityThree gives RESULT_CANCELED (0), which is not the
		// cascade code, so this screen stays open.
		startActivityForResult(intent,
				SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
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
			setResult(SetupConstants.RC_CASCADE_FINISH);
			finish();
		}
	}

}
