/*
 * Asks the smoke question with single-choice buttons and, once an answer is tapped, always opens
 * the candles question for a result using the inherited cascade request code.
 */
package inprogress.foobot.evaluation.question;

import android.content.Intent;
import android.os.Bundle;

import inprogress.foobot.evaluation.question.model.Question;

public class SmokeQuestionActivity extends SingleChoiceQuestionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Question.SMOKE);
    }

    @Override
    public void goNext() {
        Intent intent = new Intent(this, CandlesQuestionActivity.class);
        startActivityForResult(intent, ACTIVITY_FINISH_CASCADE);
    }
}
