/*
 * First question of the chain, opened by DidYouKnowActivity, asked as a single-choice screen.
 */
package inprogress.foobot.evaluation.question;

import android.content.Intent;
import android.os.Bundle;

import inprogress.foobot.evaluation.question.model.Question;

public class PlaceQuestionActivity extends SingleChoiceQuestionActivity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, Question.PLACE);
	}
	
	/**
	 * Opens the housing question for a result, so a finish cascade from later screens also closes
	 * this one.
	 */
	@Override
	protected void goNext()
	{
		Intent i = new Intent(this, HousingQuestionActivity.class);  
		startActivityForResult(i, ACTIVITY_FINISH_CASCADE);
	}
}
