/*
 * Asks the windows question with single-choice buttons and, once an answer is tapped, always opens
 * the treatment question for a result using the inherited cascade request code.
 */
package inprogress.foobot.evaluation.question;

import android.content.Intent;
import android.os.Bundle;

import inprogress.foobot.evaluation.question.model.Question;

public class WindowsQuestionActivity extends SingleChoiceQuestionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Question.WINDOWS);
    }

    @Override
    public void goNext() {
        Intent intent = new Intent(this, TreatmentQuestionActivity.class);
        startActivityForResult(intent, ACTIVITY_FINISH_CASCADE);
    }
}
