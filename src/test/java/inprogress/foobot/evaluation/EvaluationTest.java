/*
 * Walks the questionnaire under Robolectric, from the welcome screen through every question screen
 * to the result screen. It also checks how the chosen answers turn into stars and a title. Screens
 * are reached by finding views by their shown text and following the activities they start. For
 * the score cases, the result screen is built directly after Evaluation and the Answer flags are
 * set by hand. The Answer choices and the Evaluation instance are static, so that direct path
 * clears them before each build.
 */
package inprogress.foobot.evaluation;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import inprogress.foobot.AppTest;
import inprogress.foobot.R;
import inprogress.foobot.evaluation.question.*;
import inprogress.foobot.evaluation.question.model.Answer;
import inprogress.foobot.evaluation.question.model.Question;
import inprogress.foobot.startup.WelcomeActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EvaluationTest extends AppTest {

    /**
     * Depth-first search for a TextView whose whole text equals the given string, visiting
     * children in index order. Returns the first match, or null when there is none. The loop
     * condition holds the instanceof check, so a view that is not a ViewGroup is never cast.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Looks up the resource's string and clicks the view showing it; when no view shows it, find
     * returns null and performClick throws. The view is returned so a caller can cast it, e.g. to
     * CheckBox.
     */
    private static View tap(Activity a, int textId) {
        View v = find(a.getWindow().getDecorView(), a.getString(textId));
        v.performClick();
        return v;
    }

    /** Stars lit then the title, e.g. "5 Great!". */
    private static String rating(EvaluationResultActivity result) {
        ViewGroup stars = (ViewGroup) result.findViewById(R.id.layout_stars);
        // Drawables are compared by constant state, since each ImageView holds its own drawable
        // instance of the same resource.
        Object ok = result.getResources().getDrawable(R.drawable.star_ok).getConstantState();
        int lit = 0;
        for (int i = 0; i < stars.getChildCount(); i++) {
            if (ok.equals(((ImageView) stars.getChildAt(i)).getDrawable().getConstantState())) lit++;
        }
        // For example, three stars showing star_ok and the title Good start! give "3 Good start!".
        return lit + " " + ((TextView) result.findViewById(R.id.textViewTitle)).getText();
    }

    @Test
    public void questionnaireFromWelcomeToResultClosesTheChain() throws Exception {
        bindRequestService();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        tap(welcome, R.string.evaluate_my_air);
        DidYouKnowActivity know = follow(welcome, DidYouKnowActivity.class);
        know.findViewById(R.id.button_evaluation_next).performClick();
        Activity q = follow(know, PlaceQuestionActivity.class);
        q.findViewById(R.id.button_evaluation_next).performClick();
        // With no answer chosen, Next starts nothing.
        assertNull("Next refused while unanswered", shadowOf(q).getNextStartedActivity());
        List<Activity> chain = new ArrayList<>();
        chain.add(know);
        // taps[i] answers the screen reached just before order[i]. The city answer on
        // PlaceQuestionActivity leads to HousingQuestionActivity; the last no, on
        // PesticidesQuestionActivity, leads to CosmeticQuestionActivity. Tapping an answer alone
        // starts the next screen.
        int[] taps = {R.string.answer_place_city, R.string.answer_housing_house, R.string.answer_windows_everyday,
                R.string.answer_yes, R.string.answer_yes, R.string.answer_no, R.string.answer_no,
                R.string.answer_vacuum_several, R.string.answer_no, R.string.answer_clean_bio,
                R.string.answer_energy_elec, R.string.answer_no};
        Class<?>[] order = {HousingQuestionActivity.class, WindowsQuestionActivity.class, TreatmentQuestionActivity.class,
                MaintenanceQuestionActivity.class, SmokeQuestionActivity.class, CandlesQuestionActivity.class,
                VacuumQuestionActivity.class, FireplaceQuestionActivity.class, CleanQuestionActivity.class,
                EnergyQuestionActivity.class, PesticidesQuestionActivity.class, CosmeticQuestionActivity.class};
        for (int i = 0; i < taps.length; i++) {
            // Each screen is recorded before it is left. chain ends up as DidYouKnowActivity, the
            // twelve screens from PlaceQuestionActivity to PesticidesQuestionActivity, then
            // CosmeticQuestionActivity, added after the loop.
            chain.add(q);
            tap(q, taps[i]);
            q = follow(q, order[i].asSubclass(Activity.class));
        }
        chain.add(q);
        // The cosmetic screen holds check boxes and needs Next, which is refused until one is
        // ticked.
        q.findViewById(R.id.button_evaluation_next).performClick();
        assertNull(shadowOf(q).getNextStartedActivity());
        CheckBox perfume = (CheckBox) tap(q, R.string.answer_cosmetic_perfume);
        CheckBox none = (CheckBox) tap(q, R.string.answer_cosmetic_none);
        // Ticking none clears perfume both on screen and in its Answer flag.
        assertTrue(none.isChecked() && !perfume.isChecked() && !Answer.COSMETIC_PERFUME.isChosen());
        q.findViewById(R.id.button_evaluation_next).performClick();
        EvaluationResultActivity result = follow(q, EvaluationResultActivity.class);
        // Runs posted main-thread work so the stars and title are set before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("5 Great!", rating(result));

        ViewGroup dots = (ViewGroup) result.findViewById(R.id.evaluation_result_pager_dot_container);
        ViewPager pager = (ViewPager) result.findViewById(R.id.evaluation_pager);
        // Four advice pages with one dot each; the selected dot follows the current page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        assertTrue(dots.getChildAt(3).isSelected() && !dots.getChildAt(0).isSelected());
        assertTrue(visibleTexts(result).contains("Advice 4\n"));
        assertTrue(visibleTexts(result).contains(result.getString(R.string.advice_ventilate_cleaning)));

        // The site button opens the browser with ACTION_VIEW and finishes the result screen.
        result.findViewById(R.id.buttonWebSiteLink).performClick();
        Intent browser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.airmonitor.example", browser.getDataString());
        assertTrue(result.isFinishing());
        chain.add(result);
        // Walks down from the screen just below the result to DidYouKnowActivity. Each screen
        // receives the code that the screen above it set on finishing, so the first call hands the
        // result screen's code to CosmeticQuestionActivity. Every screen must finish on it, which
        // closes the chain.
        for (int i = chain.size() - 2; i >= 0; i--) {
            Activity a = chain.get(i), above = chain.get(i + 1);
            shadowOf(a).receiveResult(new Intent(a, above.getClass()), shadowOf(above).getResultCode(), null);
            assertTrue(a.getClass().getSimpleName() + " closed", a.isFinishing());
        }
    }

    /**
     * Builds a result screen for exactly the given answers. All flags are cleared first, since the
     * Answer constants keep their chosen state between calls and tests. Evaluation is then
     * restarted with every Question added.
     */
    private static EvaluationResultActivity result(Answer... chosen) {
        for (Answer a : Answer.values()) a.setChosen(false);
        Evaluation.restart();
        for (Question q : Question.values()) Evaluation.getInstance().addQuestionIfNotPresent(q);
        for (Answer a : chosen) a.setChosen(true);
        return Robolectric.buildActivity(EvaluationResultActivity.class).setup().get();
    }

    @Test
    public void scoreThresholdsGiveStarsAndTitle() {
        Answer[] base = {Answer.SMOKE_NO, Answer.CANDLES_NO, Answer.ENERGY_ELEC, Answer.WINDOWS_EVERYDAY};
        assertEquals("5 Great!", rating(result(join(base, Answer.COSMETIC_NONE, Answer.CLEAN_BIO, Answer.VACUUM_SEVERAL, Answer.FIREPLACE_NO, Answer.PESTICIDES_NO))));
        assertEquals("4 Good job!", rating(result(join(base, Answer.COSMETIC_NONE, Answer.FIREPLACE_CLOSED))));
        assertEquals("3 Good start!", rating(result(join(base))));
        assertEquals("2 Let's work it out!", rating(result(Answer.SMOKE_NO, Answer.WINDOWS_EVERYDAY)));
        EvaluationResultActivity low = result(Answer.SMOKE_NO, Answer.WINDOWS_EVERYDAY, Answer.COSMETIC_PERFUME);
        assertEquals("1 Hold your breath!", rating(low));

        // With activity checks on, Robolectric throws for an intent that no activity handles, so
        // the site button shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        low.findViewById(R.id.buttonWebSiteLink).performClick();
        assertEquals("No web browser available. Visit http://www.airmonitor.example", ShadowToast.getTextOfLatestToast());
        // A result screen with no answers, closed with back, finishes with FINISH_CASCADE_TRUE,
        // the code the first test passes down the chain.
        EvaluationResultActivity back = result();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(QuestionActivity.FINISH_CASCADE_TRUE, shadowOf(back).getResultCode());
    }

    /**
     * Copies base into a longer array and appends more after it; a base of 4 and 2 more give 6
     * answers, the extra ones at indices 4 and 5.
     */
    private static Answer[] join(Answer[] base, Answer... more) {
        Answer[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }
}
