package inprogress.foobot.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;

/**
 * Launcher screen: shows the splash layout for a moment, then hands over to WelcomeActivity,
 * which opens the dashboard by itself when a stored session exists.
 */
public class SplashScreen extends Activity {

    /**
     * In milliseconds.
     */
    private static final long SPLASH_DURATION = 1500;

    protected Tracker appTracker;

    /**
     * Created with the activity on the main thread, so goToWelcome runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private final Runnable goToWelcome = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashScreen.this, WelcomeActivity.class));
            // Finished so that Back from the welcome screen does not return to the splash.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen hit is sent on each onCreate, and the delay starts again, also when the
        // activity is recreated.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_splash_screen);
        handler.postDelayed(goToWelcome, SPLASH_DURATION);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early (Back) must not open the welcome screen afterwards.
        handler.removeCallbacks(goToWelcome);
        super.onDestroy();
    }
}
