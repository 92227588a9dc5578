/*
 * Asks the housing question as a single-choice screen.
 */
package inprogress.foobot.evaluation.question;

import android.content.Intent;
import android.os.Bundle;

import inprogress.foobot.evaluation.question.model.Question;

public class HousingQuestionActivity extends SingleChoiceQuestionActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, Question.HOUSING);
	}
	
	/**
	 * Opens the windows question for a result, so a finish cascade from later screens also closes
	 * this one.
	 */
	@Override
	public void goNext()
	{
		Intent i = new Intent(this, WindowsQuestionActivity.class);
		startActivityForResult(i, ACTIVITY_FINISH_CASCADE);
	}
}
