/*
 * Asks the pesticides question as a single-choice screen.
 */
package inprogress.foobot.evaluation.question;

import android.content.Intent;
import android.os.Bundle;

import inprogress.foobot.evaluation.question.model.Question;

public class PesticidesQuestionActivity extends SingleChoiceQuestionActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, Question.PESTICIDES);
	}
	
	/**
	 * Opens the multiple-choice cosmetic question for a result, so a finish cascade from later
	 * screens also closes this one.
	 */
	@Override
	public void goNext()
	{
		Intent i = new Intent(this, CosmeticQuestionActivity.class);  
		startActivityForResult(i, ACTIVITY_FINISH_CASCADE);
	}
}
