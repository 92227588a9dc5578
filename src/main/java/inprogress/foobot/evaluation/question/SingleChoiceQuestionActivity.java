/*
 * Shows one question's answers as radio buttons in a RadioGroup placed in the inherited answers
 * layout; tapping any button marks its Answer chosen and calls the subclass's goNext right away.
 * Subclasses supply the Question through the two-argument onCreate and decide the next screen.
 */
package inprogress.foobot.evaluation.question;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import inprogress.foobot.R;
import inprogress.foobot.evaluation.question.model.Answer;
import inprogress.foobot.evaluation.question.model.Question;

public abstract class SingleChoiceQuestionActivity extends QuestionActivity {
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState, Question question) {
        super.onCreate(savedInstanceState, question);
        // Inflated with the group's parent so its layout params fit, but not attached until all
        // buttons are in it; question and answersLayout are read only after the super call.
        radioGroup = (RadioGroup) getLayoutInflater().inflate(R.layout.activity_question_single, answersLayout, false);
        createRadioButtons();
        answersLayout.addView(radioGroup);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unchecks the buttons whenever the screen returns, such as after going back; the Answer
        // chosen flags are not touched here.
        radioGroup.clearCheck();
    }

    private void createRadioButtons() {
        for (Answer answer : question.getAnswerList()) {
            RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.activity_question_single_answer, radioGroup, false);
            radioButton.setText(answer.getText(this));
            radioButton.setTag(answer);

            // Below API 17 the left padding is set to 80 dp converted to pixels, e.g. 160 px at a
            // display density of 2.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                radioButton.setPadding(paddingPx, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
            }
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton clickedButton = (RadioButton) v;
                    clickedButton.setChecked(true);
                    Answer answer = (Answer) clickedButton.getTag();
                    answer.setChosen(true);
                    goNext();
                }
            });
            radioGroup.addView(radioButton);
        }
    }
}
