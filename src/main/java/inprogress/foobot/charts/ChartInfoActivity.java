/*
 * Records a screen view with the app analytics tracker, then shows the chart info screen. Its
 * close button, title and legend layout are coloured by whether the latest datapoint's global
 * index is dangerous, and the close button finishes the activity.
 */
package inprogress.foobot.charts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.view.ImageButtonDangerous;
import inprogress.foobot.view.LinearLayoutDangerous;
import inprogress.foobot.view.TextViewDangerous;

public class ChartInfoActivity extends Activity {

    protected Tracker appTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        this.appTracker.setScreenName(getClass().getName());
        this.appTracker.send(new HitBuilders.ScreenViewBuilder().build());
        setContentView(R.layout.activity_chart_info);

        ImageButtonDangerous closeButton = (ImageButtonDangerous) findViewById(R.id.closeChartInfoButton);
        TextViewDangerous textViewChartInfoTitle = (TextViewDangerous) findViewById(R.id.textViewChartInfoTitle);
        LinearLayoutDangerous legendDescriptionLayout = ((LinearLayoutDangerous) findViewById(R.id.legendDescriptionLayout));

        // Read once in onCreate, so the colours do not change while this screen stays open.
        boolean dangerous = Datapoint.getLast().getGlobalIndex().isDangerous();

        closeButton.setDangerous(dangerous);
        textViewChartInfoTitle.setDangerous(dangerous);
        legendDescriptionLayout.setDangerous(dangerous);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChartInfoActivity.this.finish();
            }
        });
    }

}
