/*
 * Integer humidity sensor keyed "hum" whose threshold of 0 makes Sensor.isDangerous true for any
 * reading of 0 or more. The no-argument constructor leaves the value null. toString shows a null
 * value as "...", and toStringWithUnit shows a dedicated null string instead of formatting it.
 */
package inprogress.foobot.model;

import android.content.Context;

import inprogress.foobot.R;

import java.io.Serializable;

public class Humidity extends Sensor<Integer> implements Serializable {

    private static String key = "hum";

    static final int threshold = 0;

    public Humidity() {
        super(null, threshold, key);
        setTitleIdentifier(R.string.humidity);
    }
    public Humidity(int humidity) {
        super(humidity, threshold, key);
        setTitleIdentifier(R.string.humidity);
    }

    @Override
    public String toString() {
        String strValue = value != null ? String.valueOf(value): "...";
        return strValue;
    }

    @Override
    public int getUnitTextId() {
        return R.string.humidity_unit;
    }

    @Override
    public String toStringWithUnit(Context context) {
        return (value != null) ? super.toStringWithUnit(context, R.string.humidity_value) :
                context.getResources().getString(R.string.humidity_value_null);
    }
}
