/*
 * Asks the energy question as a single-choice screen.
 */
package inprogress.foobot.evaluation.question;

import android.content.Intent;
import android.os.Bundle;

import inprogress.foobot.evaluation.question.model.Question;

public class EnergyQuestionActivity extends SingleChoiceQuestionActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, Question.ENERGY);
	}
	
	/**
	 * Opens the pesticides question for a result, so a finish cascade from later screens also
	 * closes this one.
	 */
	@Override
	public void goNext()
	{
		Intent i = new Intent(this, PesticidesQuestionActivity.class);  
		startActivityForResult(i, ACTIVITY_FINISH_CASCADE);
	}
}
