package inprogress.foobot.model;

import android.content.Context;

import inprogress.foobot.R;

import java.io.Serializable;

/**
 * Integer-valued sensor whose value may be null until a reading arrives; null renders as a
 * placeholder in both text methods.
 */
public class VolatileCompound extends Sensor<Integer> implements Serializable {

    static final int threshold = 0;
    private static String key = "voc";

    public VolatileCompound() {
        super(null, threshold, key);
        setTitleIdentifier(R.string.volatile_compounds);
    }

    public VolatileCompound(int value) {
        super(value, threshold, key);
        setTitleIdentifier(R.string.volatile_compounds);
    }

    @Override
    public String toString() {
        // Null value shows "..." so the label is never the string "null".
        return (value != null ? String.valueOf(value) : "...");
    }

    /**
     * Returns the string resource id of the unit.
     *
     * @return the resource id
     */
    @Override
    public int getUnitTextId() {
        return R.string.volatile_compounds_unit;
    }

    /**
     * Return the text value of the sensor, with unit.
     *
     * @param context the activity context
     * @return the value and unit, or a placeholder text when no value is set
     */
    public String toStringWithUnit(Context context) {
        // The unit format applies only to a real value; a null value gets its own placeholder
        // resource instead.
        return (value != null ? super.toStringWithUnit(context, R.string.volatile_compounds_value) : context.getResources().getString(R.string.volatile_compounds_value_null));
    }
}
