/*
 * Lists the evaluation's questions as enum constants, each with a label resource and its answer
 * options in declared order. The answers themselves carry the chosen flags, so a question's state
 * is derived: it scans its list to report, filter or reset choices.
 */
package inprogress.foobot.evaluation.question.model;

import android.content.Context;

import inprogress.foobot.R;

import java.util.ArrayList;

public enum Question {
    PLACE(R.string.question_place, Answer.PLACE_CITY, Answer.PLACE_COUNTRY),
    HOUSING(R.string.question_housing, Answer.HOUSING_HOUSE, Answer.HOUSING_APARTMENT),
    WINDOWS(R.string.question_windows, Answer.WINDOWS_EVERYDAY, Answer.WINDOWS_WEEK,
            Answer.WINDOWS_SMELL, Answer.WINDOWS_NEVER, Answer.WINDOWS_DONT),
    TREATMENT(R.string.question_treatment, Answer.TREATMENT_YES, Answer.TREATMENT_NO),
    MAINTENANCE(R.string.question_maintenance, Answer.MAINTENANCE_YES, Answer.MAINTENANCE_NO,
            Answer.MAINTENANCE_DONT),
    SMOKE(R.string.question_smoke, Answer.SMOKE_YES, Answer.SMOKE_NO),
    CANDLES(R.string.question_candles, Answer.CANDLES_YES, Answer.CANDLES_NO),
    VACUUM(R.string.question_vacuum, Answer.VACUUM_SEVERAL, Answer.VACUUM_WEEK,
            Answer.VACUUM_MONTH, Answer.VACUUM_NEVER),
    FIREPLACE(R.string.question_fireplace, Answer.FIREPLACE_OPEN, Answer.FIREPLACE_CLOSED,
            Answer.FIREPLACE_NO),
    CLEAN(R.string.question_clean, Answer.CLEAN_CHEMICAL, Answer.CLEAN_BOTH, Answer.CLEAN_BIO),
    ENERGY(R.string.question_energy, Answer.ENERGY_ELEC, Answer.ENERGY_GAS),
    PESTICIDES(R.string.question_pesticides, Answer.PESTICIDES_YES, Answer.PESTICIDES_NO),
    COSMETIC(R.string.question_cosmetic, Answer.COSMETIC_PERFUME, Answer.COSMETIC_NAIL,
            Answer.COSMETIC_DEO, Answer.COSMETIC_HAIR, Answer.COSMETIC_NONE);

    private int resourceStringId;
    private ArrayList<Answer> answerList;

    /**
     * Copies the varargs into a fresh ArrayList, keeping their order; with no answers the list is
     * simply empty.
     */
    Question(int questionStringId, Answer... answers) {
        resourceStringId = questionStringId;
        answerList = new ArrayList<>();
        for (Answer answer : answers){
            answerList.add(answer);
        }
    }

    /**
     * True once at least one of this question's answers has its flag set.
     */
    public boolean isResponded() {
        return !getChosenAnswers().isEmpty();
    }

    /**
     * Builds a new list on each call, in answer-list order; e.g. if WINDOWS_WEEK and WINDOWS_NEVER
     * were both flagged, it returns them in that order.
     */
    public ArrayList<Answer> getChosenAnswers() {
        ArrayList<Answer> chosenAnswers = new ArrayList<>();
        for (Answer answer : answerList) {
            if (answer.isChosen()) {
                chosenAnswers.add(answer);
            }
        }
        return chosenAnswers;
    }

    /**
     * Resets the flag of every answer in this question's list; answers belonging to other
     * questions keep theirs.
     */
    public void clearAnswerChoice() {
        for (Answer answer : answerList) {
            answer.setChosen(false);
        }
    }

    public String getText(Context context) {
        return context.getResources().getString(resourceStringId);
    }

    public int getResourceStringId() {
        return resourceStringId;
    }

    public void setResourceStringId(int resourceStringId) {
        this.resourceStringId = resourceStringId;
    }

    /**
     * Returns the live list, so changes made by callers alter this question's options.
     */
    public ArrayList<Answer> getAnswerList() {
        return answerList;
    }

    /**
     * Replaces the options; later calls to the scanning methods use the new list.
     */
    public void setAnswerList(ArrayList<Answer> answerList) {
        this.answerList = answerList;
    }
}
