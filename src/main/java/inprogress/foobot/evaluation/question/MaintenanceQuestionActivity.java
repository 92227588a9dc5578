/*
 * Asks the maintenance question as a single-choice screen.
 */
package inprogress.foobot.evaluation.question;

import android.content.Intent;
import android.os.Bundle;

import inprogress.foobot.evaluation.question.model.Question;

public class MaintenanceQuestionActivity extends SingleChoiceQuestionActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, Question.MAINTENANCE);
	}
	
	/**
	 * Opens the smoke question for a result, so a finish cascade from later screens also closes
	 * this one.
	 */
	@Override
	public void goNext()
	{
		Intent i = new Intent(this, SmokeQuestionActivity.class);  
		startActivityForResult(i, ACTIVITY_FINISH_CASCADE);
	}
}
