/*
 * Asks the treatment question and branches: a yes answer opens the maintenance question, and any
 * other answer skips to the smoke question. Each time it resumes, it removes MAINTENANCE entries
 * from the evaluation's question list.
 */
package inprogress.foobot.evaluation.question;

import android.content.Intent;
import android.os.Bundle;

import inprogress.foobot.evaluation.Evaluation;
import inprogress.foobot.evaluation.question.model.Answer;
import inprogress.foobot.evaluation.question.model.Question;

import java.util.List;

public class TreatmentQuestionActivity extends SingleChoiceQuestionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Question.TREATMENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<Question> questionList = Evaluation.getInstance().getQuestionList();
        // Remove the maintenance question from the evaluation's question list
        for (int i = 0; i < questionList.size(); i++) {
            if (questionList.get(i) == Question.MAINTENANCE) {
                questionList.remove(i);
            }
        }
    }

    @Override
    public void goNext() {
        Class nextQuestionActivity;
        // The click handler marks one answer chosen before calling here, so the chosen list is
        // non-empty; its first entry follows answer-list order, where TREATMENT_YES comes before
        // TREATMENT_NO.
        if (question.getChosenAnswers().get(0) == Answer.TREATMENT_YES) {
            nextQuestionActivity = MaintenanceQuestionActivity.class;
        } else {
            nextQuestionActivity = SmokeQuestionActivity.class;
        }
        Intent intent = new Intent(this, nextQuestionActivity);
        startActivityForResult(intent, ACTIVITY_FINISH_CASCADE);
    }
}
