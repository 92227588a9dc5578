/*
 * Screen shown when a newer app version exists; it logs an analytics screen view and then inflates
 * its layout. Tapping the continue area starts SplashScreen and closes this screen. The skip
 * button instead opens the store listing for APP_PACKAGE.
 */
package inprogress.foobot.oldstartup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.startup.SplashScreen;

public class ShowNewVersionActivity extends FragmentActivity {
    /**
     * Package id appended to the market: URI in goToStore; it must match the store listing that
     * should open.
     */
    private static final String APP_PACKAGE = "com.airboxlab.quarorix";
    protected Tracker appTracker;
    private Button skipButton;
    private RelativeLayout relativeLayoutContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen view is recorded under the class name before the layout loads, so it is
        // counted even if inflation later fails.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The layout has to be set before initMarketButton, because findViewById returns null
        // until the views exist.
        setContentView(R.layout.show_new_version_activity);
        initMarketButton();
    }

    private void initMarketButton() {
        // Despite its id, this button's listener opens the store and does not skip ahead.
        skipButton = (Button) findViewById(R.id.tutorial_skip_button);

        relativeLayoutContinue = (RelativeLayout) findViewById(R.id.relativeLayoutContinue);
        relativeLayoutContinue.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ShowNewVersionActivity.this, SplashScreen.class);
                        startActivity(intent);
                        // The transition override is called right after startActivity so that it
                        // applies to this launch.
                        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
                        //finish() current activity
                        finish();
                    }
                }
        );

        skipButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        goToStore();
                    }
                }
        );
    }

    private void goToStore() {
        // A market: URI with no store app installed has no handler: the button then does nothing.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PACKAGE));
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // no store app: nothing to open
        }
    }
}
