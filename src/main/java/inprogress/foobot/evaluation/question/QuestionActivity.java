package inprogress.foobot.evaluation.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.evaluation.Evaluation;
import inprogress.foobot.evaluation.question.model.Question;

public abstract class QuestionActivity extends Activity
{
	protected Tracker appTracker;
	/**
	 * Request code shared by every screen in the chain.
	 */
	public static final int ACTIVITY_FINISH_CASCADE = 0;
	/**
	 * Deliberately the same value as the request code (0); FINISH_CASCADE_FALSE is 1.
	 */
	public static final int FINISH_CASCADE_TRUE = ACTIVITY_FINISH_CASCADE;
	public static final int FINISH_CASCADE_FALSE = 1;
	protected Question question;
	
	/**
	 * Button to go to previous question
	 */
	protected Button backButton;

	/**
	 * Button to go to the next question
	 */
	protected Button nextButton;

	/**
	 * Text view where the question will be displayed
	 */
	protected TextView questionTextView;

	/**
	 * Relative layout which will contain the question's answers
	 */
	protected RelativeLayout answersLayout;

	protected void onCreate(Bundle savedInstanceState, Question q)
	{
		super.onCreate(savedInstanceState);

		// Get a Tracker and report the screen view
		appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);	
		appTracker.setScreenName(this.getClass().getName());
		appTracker.send((new HitBuilders.ScreenViewBuilder()).build());
		
		question = q;
		// Registers the question once, so its answers count toward the score.
		Evaluation.getInstance().addQuestionIfNotPresent(question);
		// The default result lets a plain back or finish return one step without closing earlier
		// screens.
		setResult(FINISH_CASCADE_FALSE);
		setContentView(R.layout.activity_question);
		
		questionTextView = (TextView) findViewById(R.id.textViewQuestion);
		answersLayout = (RelativeLayout) findViewById(R.id.answersLayout);
		
		backButton = (Button)findViewById(R.id.button_evaluation_back);
		nextButton = (Button)findViewById(R.id.button_evaluation_next);
		
		questionTextView.setText(question.getText(this));

		// Set a back button
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goBack();
			}
		});

		// Set a next button
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// If there is an answer, the user is allowed to go to the
				// next question
				if (question.isResponded())
					goNext();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, including a return from the next question, so earlier choices are
		// cleared and have to be made again.
		question.clearAnswerChoice();
	}
	
	protected abstract void goNext();
	
	protected void goBack()
	{
		finish();
	}
	
	/**
	 * Closes this screen and tells the one below to close too, all the way back to the screen that
	 * started the chain.
	 */
	protected void finishCascade()
	{
		setResult(FINISH_CASCADE_TRUE);
		finish();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ACTIVITY_FINISH_CASCADE && resultCode == FINISH_CASCADE_TRUE)
		{
			finishCascade();
		}
	}
}
