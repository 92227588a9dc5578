/*
 * Base for questions that allow several answers. After the common question setup, it inflates a
 * checkbox group, adds one checkbox per answer of the question and places the group in the answers
 * area. Each checkbox carries its Answer as a tag, and subclasses decide in onClick how ticking
 * one box affects the others.
 */
package inprogress.foobot.evaluation.question;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import inprogress.foobot.R;
import inprogress.foobot.evaluation.question.model.Answer;
import inprogress.foobot.evaluation.question.model.Question;

import java.util.ArrayList;

public abstract class MultipleChoiceQuestionActivity extends QuestionActivity implements OnClickListener
{

	/**
	 * Reference to the checkbox list
	 */
	protected ArrayList<CheckBox> checkBoxList;

	/**
	 * A linear layout containing all checkboxes
	 */
	protected LinearLayout checkboxGroup;

	/**
	 * super.onCreate must run first, as it sets question and answersLayout, which are used below.
	 * The group is inflated unattached and added only after its checkboxes exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState, Question question)
	{
		super.onCreate(savedInstanceState, question);
		checkboxGroup = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_question_multiple, answersLayout, false);
		createCheckBoxes();
		answersLayout.addView(checkboxGroup);
	}

	/**
	 * Creates all the checkboxes displayed
	 */
	private void createCheckBoxes()
	{
		checkBoxList = new ArrayList<CheckBox>();
		CheckBox checkBox;

		// Create all the displayed checkboxes.

		for (Answer a : question.getAnswerList())
		{
			checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.activity_question_multiple_answer, checkboxGroup, false);
			checkBox.setText(a.getText(this));
			checkBox.setTag(a);
			// Before API 17, a left padding of 80 dp is applied; on a screen with density 2.0 that
			// is 160 pixels.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				int padding_in_dp = 80; // 80 dp
				int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_in_dp, getResources().getDisplayMetrics());
				checkBox.setPadding(padding_in_px, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
			}
			checkBox.setOnClickListener(this);
			checkboxGroup.addView(checkBox);
			checkBoxList.add(checkBox);
		}
	}

	@Override
	public abstract void onClick(View v);
}
