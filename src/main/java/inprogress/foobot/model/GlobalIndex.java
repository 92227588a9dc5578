/*
 * Integer sensor for the overall pollution index, keyed "allpollu" and titled from a string
 * resource. Sensor.isDangerous turns true at 50 or more, so 50 counts as dangerous and 49 does
 * not. A null value, as left by the no-argument constructor, shows as "..." or as the resource's
 * null text.
 */
package inprogress.foobot.model;

import android.content.Context;

import inprogress.foobot.R;

import java.io.Serializable;

public class GlobalIndex extends Sensor<Integer> implements Serializable {
    private static String key = "allpollu";

    static final int threshold = 50;

    public GlobalIndex() {
        super(null, threshold, key);
        setTitleIdentifier(R.string.global_pollution_index);
    }
    public GlobalIndex(int value) {
        super(value, threshold, key);
        setTitleIdentifier(R.string.global_pollution_index);
    }

    @Override
    public String toString() {
        String strValue = value != null ? String.valueOf(value): "...";
        return strValue;
    }

    @Override
    public int getUnitTextId() {
        return R.string.global_index_unit;
    }

    @Override
    public String toStringWithUnit(Context context) {
        return (value != null) ? super.toStringWithUnit(context, R.string.global_index_value) :
                context.getResources().getString(R.string.global_index_value_null);
    }
}
