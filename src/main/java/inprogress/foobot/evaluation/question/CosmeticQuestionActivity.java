/*
 * Last question: several cosmetic answers may be ticked, but COSMETIC_NONE excludes the rest.
 * Answering it opens the result screen.
 */
package inprogress.foobot.evaluation.question;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import inprogress.foobot.evaluation.EvaluationResultActivity;
import inprogress.foobot.evaluation.question.model.Answer;
import inprogress.foobot.evaluation.question.model.Question;

public class CosmeticQuestionActivity extends MultipleChoiceQuestionActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, Question.COSMETIC);
	}

	@Override
	public void goNext()
	{
		// The result screen reads the score from the shared Evaluation and returns
		// FINISH_CASCADE_TRUE when it closes.
		Intent i = new Intent(this, EvaluationResultActivity.class);  
		startActivityForResult(i, ACTIVITY_FINISH_CASCADE);
	}

	/**
	 * Keeps each checkbox and its Answer's chosen flag in step. Ticking any ordinary answer clears
	 * COSMETIC_NONE, and clicking COSMETIC_NONE clears every other box, whichever state it lands
	 * in.
	 */
	@Override
	public void onClick(View v)
	{
		CheckBox selectedCheckBox = (CheckBox) v;
		boolean isChecked = selectedCheckBox.isChecked();
		selectedCheckBox.setChecked(isChecked);
		Answer selectedAnswer = (Answer) selectedCheckBox.getTag();
		selectedAnswer.setChosen(isChecked);
		if (selectedAnswer != Answer.COSMETIC_NONE)
		{
			for (CheckBox checkBox : checkBoxList)
			{
				Answer answer = (Answer) checkBox.getTag();
				if (answer == Answer.COSMETIC_NONE)
				{
					checkBox.setChecked(false);
					answer.setChosen(false);
					break;
				}
			}
		}
		else
		{
			for (CheckBox checkBox : checkBoxList)
			{
				Answer answer = (Answer) checkBox.getTag();
				if (checkBox != selectedCheckBox)
				{
					checkBox.setChecked(false);
					answer.setChosen(false);
				}
			}
		}
	}
}
