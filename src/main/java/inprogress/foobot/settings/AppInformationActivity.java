/*
 * About screen that logs an analytics screen view and shows the app version, built from the
 * package manager's versionName and versionCode. A close button finishes the activity. The
 * dangerous styling follows the boolean IS_DANGEROUS extra, which defaults to false.
 */
package inprogress.foobot.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.view.DangerousStyleableHelper;

public class AppInformationActivity extends AppCompatActivity {
    private Tracker appTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
        setContentView(R.layout.activity_app_information);

        TextView versionTextView = (TextView) findViewById(R.id.app_information_version);
        versionTextView.setText(getVersionText());

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs after setContentView and after the views are wired, so the style helper can reach
        // the inflated views.
        updateDangerousStyle();
    }

    private void updateDangerousStyle() {
        boolean isDangerous = getIntent().getBooleanExtra("IS_DANGEROUS", false);
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
    }

    /**
     * Joins versionName and versionCode with a dot: "2.1" and 45 give "2.1.45". If the package
     * lookup fails, the version stays an empty string and the format string is still filled with
     * it.
     */
    public String getVersionText() {
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName + "." + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.format(getString(R.string.app_information_version), version);
    }
}
