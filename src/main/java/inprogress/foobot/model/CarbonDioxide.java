/*
 * Represents a carbon dioxide reading in ppm as a Sensor with key "co2", giving the title and unit
 * string resources used to show it.
 */
package inprogress.foobot.model;

import android.content.Context;

import inprogress.foobot.R;

import java.io.Serializable;

public class CarbonDioxide extends Sensor<Integer> implements Serializable {

    private static String key = "co2";
    static final int threshold = 0;

    public CarbonDioxide() {
        super(null,0,key);
        setTitleIdentifier(R.string.carbon_dioxide);
    }

    public CarbonDioxide(int ppm) {
        super(ppm,0,key);
        setTitleIdentifier(R.string.carbon_dioxide);
    }

    /**
     * Shows "..." while no reading has been set, as after the no-argument constructor.
     */
    public String toString() {
        return value != null ? String.valueOf(value) : "...";
    }

    @Override
    public int getUnitTextId() {
        return R.string.carbon_dioxide_unit;
    }

    @Override
    public String toStringWithUnit(Context context) {
        // With no value, a separate resource string is used instead of formatting a null.
        return value != null ? super.toStringWithUnit(context, R.string.carbon_dioxide_value) : context.getResources().getString(R.string.carbon_dioxide_value_null);
    }
}
