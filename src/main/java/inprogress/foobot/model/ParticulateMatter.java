/*
 * Particulate matter sensor holding a Double, keyed "pm", whose threshold of 0.0 makes any
 * non-negative reading compare as dangerous.
 */
package inprogress.foobot.model;

import android.content.Context;

import inprogress.foobot.R;

import java.io.Serializable;

public class ParticulateMatter extends Sensor<Double> implements Serializable {
    private static String key = "pm";

    static final double threshold = 0.0;

    public ParticulateMatter() {
        super(null, threshold, key);
        setTitleIdentifier(R.string.particulate_matter);
    }

    public ParticulateMatter(double pm) {
        super(pm, threshold, key);
        setTitleIdentifier(R.string.particulate_matter);
    }

    /**
     * Formats with the default_sensor_precision resource pattern and falls back to toString() when
     * the value is null.
     */
    public String toString(Context context) {
        return super.toString(context, R.string.default_sensor_precision);
    }

    @Override
    public String toString() {
        // String.format uses the default locale, so 12.34 prints as "12.3" or "12,3" depending on
        // it.
        String strValue = (value != null) ? String.format("%.1f", value) : "...";
        return strValue;
    }

    @Override
    public int getUnitTextId() {
        return R.string.particulate_matter_unit;
    }

    @Override
    public String toStringWithUnit(Context context) {
        return (value != null) ? super.toStringWithUnit(context, R.string.particulate_matter_value) :
                context.getResources().getString(R.string.particulate_matter_value_null);
    }
}
