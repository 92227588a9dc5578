/*
 * Lists every answer option as an enum constant holding a string resource for its label, a numeric
 * weight and a mutable chosen flag. Because each constant is a single shared instance, the flag
 * and the setters change state seen everywhere in the app, and Question reads the flags to find
 * what was picked.
 */
package inprogress.foobot.evaluation.question.model;

import android.content.Context;

import inprogress.foobot.R;

public enum Answer {
    PLACE_CITY(R.string.answer_place_city),
    PLACE_COUNTRY(R.string.answer_place_country),
    HOUSING_HOUSE(R.string.answer_housing_house),
    HOUSING_APARTMENT(R.string.answer_housing_apartment),
    /**
     * Weights differ per option, e.g. WINDOWS_EVERYDAY is 4 and WINDOWS_NEVER is 0; the place and
     * housing answers use the one-argument constructor and get a weight of 0.
     */
    WINDOWS_EVERYDAY(R.string.answer_windows_everyday, 4),
    WINDOWS_WEEK(R.string.answer_windows_week, 2),
    WINDOWS_SMELL(R.string.answer_windows_smell, 1),
    WINDOWS_NEVER(R.string.answer_windows_never, 0),
    WINDOWS_DONT(R.string.answer_windows_dont, 2),
    /**
     * Yes/no answers of different questions share a label resource but are distinct constants, so
     * choosing TREATMENT_YES leaves MAINTENANCE_YES unchosen.
     */
    TREATMENT_YES(R.string.answer_yes, 1),
    TREATMENT_NO(R.string.answer_no, 0),
    MAINTENANCE_YES(R.string.answer_yes, 1),
    MAINTENANCE_NO(R.string.answer_no, 0),
    MAINTENANCE_DONT(R.string.answer_maintenance_dont, 0),
    SMOKE_YES(R.string.answer_yes, 0),
    SMOKE_NO(R.string.answer_no, 3),
    CANDLES_YES(R.string.answer_yes, 0),
    CANDLES_NO(R.string.answer_no, 3),
    VACUUM_SEVERAL(R.string.answer_vacuum_several, 2),
    VACUUM_WEEK(R.string.answer_vacuum_week, 1),
    VACUUM_MONTH(R.string.answer_vacuum_month, 0),
    VACUUM_NEVER(R.string.answer_vacuum_never, 0),
    FIREPLACE_OPEN(R.string.answer_fireplace_open, 0),
    FIREPLACE_CLOSED(R.string.answer_fireplace_closed, 1),
    FIREPLACE_NO(R.string.answer_no, 2),
    CLEAN_CHEMICAL(R.string.answer_clean_chemical, 0),
    CLEAN_BOTH(R.string.answer_clean_both, 1),
    CLEAN_BIO(R.string.answer_clean_bio, 2),
    ENERGY_ELEC(R.string.answer_energy_elec, 3),
    ENERGY_GAS(R.string.answer_energy_gas, 1),
    PESTICIDES_YES(R.string.answer_yes, 0),
    PESTICIDES_NO(R.string.answer_no, 1),
    /**
     * The four cosmetic products carry the only negative weights, -0.75 each, against 3 for
     * choosing none.
     */
    COSMETIC_PERFUME(R.string.answer_cosmetic_perfume, -0.75f),
    COSMETIC_NAIL(R.string.answer_cosmetic_nail, -0.75f),
    COSMETIC_DEO(R.string.answer_cosmetic_deo, -0.75f),
    COSMETIC_HAIR(R.string.answer_cosmetic_hair, -0.75f),
    COSMETIC_NONE(R.string.answer_cosmetic_none, 3);

    private int resourceStringId;
    private float weight;
    /**
     * Starts false for every constant; set by the single-choice click handler and reset by
     * Question.clearAnswerChoice.
     */
    private boolean chosen;

    Answer(int resourceStringId) {
        this(resourceStringId, 0);
    }

    Answer(int resourceStringId, float weight) {
        this(resourceStringId, weight, false);
    }

    Answer(int resourceStringId, float weight, boolean chosen) {
        this.resourceStringId = resourceStringId;
        this.weight = weight;
        this.chosen = chosen;
    }

    /**
     * Resolves the label through the given Context on each call, so the text follows the current
     * resource configuration such as the locale.
     */
    public String getText(Context context) {
        return context.getResources().getString(resourceStringId);
    }

    public int getResourceStringId() {
        return resourceStringId;
    }

    public void setResourceStringId(int resourceStringId) {
        this.resourceStringId = resourceStringId;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }
}
