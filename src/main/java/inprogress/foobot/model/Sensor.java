/*
 * Generic base for a numeric reading with a comparison threshold, a lookup key and a title string
 * resource. Subclasses fix the type, key, threshold and unit strings, and set the title in their
 * constructors. The value may stay null until a reading is set. toStringWithUnit(context, valueId)
 * and isDangerous leave that null case to callers or subclasses.
 */
package inprogress.foobot.model;

import android.content.Context;

import java.io.Serializable;

public abstract class Sensor<T extends Number & Comparable> implements Serializable {
    protected T value;
    protected T threshold;
    protected String key;
    protected int titleIdentifier = 0;

    protected Sensor(T value, T threshold, String key) {
        this.value = value;
        this.threshold = threshold;
        this.key = key;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle(Context context) {
        // A title identifier of 0 means none was set and yields an empty string.
        return (titleIdentifier != 0) ? context.getResources().getString(titleIdentifier) : "";
    }

    public int getTitleIdentifier() {
        return titleIdentifier;
    }

    public void setTitleIdentifier(int titleIdentifier) {
        this.titleIdentifier = titleIdentifier;
    }

    public abstract int getUnitTextId();

    public abstract String toStringWithUnit(Context context);

    public boolean equals(Sensor sensor) {
        // Compares the numeric values; two null values are equal.
        return this.value == sensor.value || (this.value != null && this.value.equals(sensor.value));
    }

    protected String toString(Context context, int defaultSensorPrecision) {
        return value != null ?
               String.format(context.getResources().getString(defaultSensorPrecision), value) : this.toString();
    }

    public String toStringWithUnit(Context context, int valueId) {
        return String.format(context.getResources().getString(valueId), value);
    }

    public boolean isDangerous() {
        // Requires a non-null value. The comparison is inclusive, so a reading equal to the
        // threshold counts as dangerous.
        return value.compareTo(threshold) >= 0;
    }
}
