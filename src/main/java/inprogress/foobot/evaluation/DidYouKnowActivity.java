/*
 * Intro screen that starts the evaluation: on creation it reports a screen view and resets the
 * shared Evaluation. Its next button opens the first question for a result, and its back button
 * closes it. When the chain of question screens returns FINISH_CASCADE_TRUE, this screen finishes
 * as well, so the user goes back past it.
 */
package inprogress.foobot.evaluation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.evaluation.question.PlaceQuestionActivity;
import inprogress.foobot.evaluation.question.QuestionActivity;

public class DidYouKnowActivity extends Activity implements OnClickListener
{
	protected Tracker appTracker;
	private Button backButton;
	private Button nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Get a Tracker and report the screen view
		appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);	
		appTracker.setScreenName(this.getClass().getName());
		appTracker.send((new HitBuilders.ScreenViewBuilder()).build());
		
		// Resetting here gives each pass through this screen an empty question list, so answers
		// from an earlier run are not scored again.
		Evaluation.restart();
		setContentView(R.layout.activity_did_you_know);
		nextButton = (Button)findViewById(R.id.button_evaluation_next);
		backButton = (Button)findViewById(R.id.button_evaluation_back);
		
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	public void onNext()
	{
		Intent i = new Intent(this, PlaceQuestionActivity.class);  
		startActivityForResult(i, QuestionActivity.ACTIVITY_FINISH_CASCADE);
	}
	
	public void onBack()
	{
		finish();
	}
	
	@Override
	public void onClick(View v) {
		if (v == backButton)
			onBack();
		else if (v == nextButton)
			onNext();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only FINISH_CASCADE_TRUE closes this screen. A question screen left by its back button
		// returns FINISH_CASCADE_FALSE, which it sets in onCreate, so the user lands here again.
		if (requestCode == QuestionActivity.ACTIVITY_FINISH_CASCADE && resultCode == QuestionActivity.FINISH_CASCADE_TRUE)	finish();

	}
}
