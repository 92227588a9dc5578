/*
 * Final screen of the evaluation: it reads the shared score, maps it to one to five stars and a
 * heading, fills a pager with four fixed advice layouts and offers a button to the website.
 * Leaving it in any way reports FINISH_CASCADE_TRUE, which makes each waiting question screen and
 * the intro screen finish in turn.
 */
package inprogress.foobot.evaluation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.evaluation.question.QuestionActivity;
import inprogress.foobot.main.PagerHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class EvaluationResultActivity extends FragmentActivity
{
	private EvaluationResultPager resultPager;
	private static final String QUARORIX_URL = "http://www.airmonitor.example";
	protected Tracker appTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a Tracker and report the screen view
		appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
		appTracker.setScreenName(this.getClass().getName());
		appTracker.send((new HitBuilders.ScreenViewBuilder()).build());

		Evaluation evaluation = Evaluation.getInstance();
		setContentView(R.layout.activity_evaluation_result);

		resultPager = (EvaluationResultPager) findViewById(R.id.evaluation_activity_pager);
		
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		Button buttonWebSiteLink = (Button) findViewById(R.id.buttonWebSiteLink);
		
		buttonWebSiteLink.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goToQuarorixWebsite();
			}
		});

		// Thresholds are checked from the highest down, so the first match wins. A score of 15
		// fails 23 and 17 but passes 13, giving 3 stars and the good_start heading; any score
		// under 7, including 0, gives 1 star.
		float score = evaluation.getScore();

		int stars = 0;

		if (score >= 23)
		{
			stars = 5;
			textViewTitle.setText(getResources().getString(R.string.great));
		}
		else if (score >= 17)
		{
			stars = 4;
			textViewTitle.setText(getResources().getString(R.string.good_job));
		}
		else if (score >= 13)
		{
			stars = 3;
			textViewTitle.setText(getResources().getString(R.string.good_start));
		}
		else if (score >= 7)
		{
			stars = 2;
			textViewTitle.setText(getResources().getString(R.string.lets_work_it_out));
		}
		else
		{
			stars = 1;
			textViewTitle.setText(getResources().getString(R.string.hold_your_breath));
		}
		// The advice title is later used by EvaluationResultPager.drawTitle as a format pattern
		// with the page number. The four layout ids become the pager pages in this order.
		PagerHelper result = new PagerHelper(
				getResources().getString(R.string.advice),
				"",
				new ArrayList<Integer>(
						Arrays.asList(
								R.layout.activity_evaluation_result_advice_ventilate_home, 
								R.layout.activity_evaluation_result_advice_open_windows,
								R.layout.activity_evaluation_result_advice_smoking,
								R.layout.activity_evaluation_result_advice_ventilate_cleaning)
						)
				);
		setResultPager(result);

		LinearLayout starLayout = (LinearLayout) findViewById(R.id.layout_stars);
		// Lights the first stars children of layout_stars, so the layout must hold at least five
		// ImageView children for the 5-star case.
		for (int i = 0; i < stars; ++i)
		{
			((ImageView) starLayout.getChildAt(i)).setImageDrawable(getResources().getDrawable(R.drawable.star_ok));
		}
	}

	private void setResultPager(PagerHelper pager)
	{
		if (pager != null) resultPager.open(pager);
	}

	/**
	 * If no app can handle the view intent, startActivity throws and a toast shows the address
	 * instead. The screen closes in both cases.
	 */
	public void goToQuarorixWebsite()
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(QUARORIX_URL)));
		}
		catch (Exception e)
		{
			Toast.makeText(this, String.format(getResources().getString(R.string.no_browser_available), QUARORIX_URL), Toast.LENGTH_LONG).show();
		}
		finish();
	}

	/**
	 * Covers the back key as well as the website button, because both end in finish.
	 */
	@Override
	public void finish()
	{
		setResult(QuestionActivity.FINISH_CASCADE_TRUE);
		super.finish();
	}
}
