package inprogress.foobot.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.main.MainActivity;

/**
 * Shown once after a login or an account creation: a short guide to the dashboard, then the
 * dashboard itself with the extras this screen received (the DATA_BUNDLE of LoginOkActivity).
 */
public class TutorialActivity extends Activity {

    protected Tracker appTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        // The screen is reported under the class name.
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.tutorial_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain();
            }
        });
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // All received extras are passed on as they are; with none, the dashboard starts without
        // extras.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finished so that Back from the dashboard does not show the tutorial again.
        finish();
    }

    /**
     * This screen may be the only one of its task, so Back goes on to the dashboard instead of
     * leaving the app.
     */
    @Override
    public void onBackPressed() {
        goToMain();
    }
}
