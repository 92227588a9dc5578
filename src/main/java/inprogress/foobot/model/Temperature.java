/*
 * Temperature sensor whose value is held in Celsius and converted to Fahrenheit only for display.
 * toString() and getUnitTextId read the user's unit from User, while the other formatters take the
 * unit as an argument. A null value shows as "..." or as the chosen unit's own null string.
 */
package inprogress.foobot.model;

import android.content.Context;
import android.support.annotation.NonNull;

import inprogress.foobot.R;
import inprogress.foobot.helpers.TemperatureUnit;

import java.io.Serializable;

public class Temperature extends Sensor<Double> implements Serializable {
    private static String key = "tmp";

    static final double threshold = 0.0;

    public Temperature() {
        super(null, threshold, key);
        setTitleIdentifier(R.string.temperature);
    }

    public Temperature(double degree) {
        super(degree, threshold, key);
        setTitleIdentifier(R.string.temperature);
    }

    public String toString(TemperatureUnit unit, Context context) {
        String strValue = value != null ? (
            unit == TemperatureUnit.CELSIUS ?
            String.format(context.getResources().getString(R.string.default_sensor_precision), value) :
            String.format(context.getResources().getString(R.string.default_sensor_precision),
                          toFahrenheit(value))
        ) : "...";
        return strValue;
    }

    @Override
    public String toString() {
        String strValue = value != null ? (User.getTemperatureUnit() == TemperatureUnit.CELSIUS ?
                                           String.format("%.1f", value) :
                                           String.format("%.1f", toFahrenheit(value))
                                          ) : "...";
        return strValue;
    }

    @Override
    public int getUnitTextId() {
        return User.getTemperatureUnit().getAbbreviationId();
    }

    @Override
    public String toStringWithUnit(Context context) {
        // This one-argument form returns the placeholder whatever the value; the overload below
        // takes the unit.
        return "...";
    }

    public String toStringWithUnit(TemperatureUnit temperatureUnit, @NonNull Context context) {
        String res;

        // Despite the annotation, a null context is handled and gives an empty string.
        if (context == null) {
            res = "";
        } else if (temperatureUnit == TemperatureUnit.CELSIUS) {
            res = (value != null) ?
                   String.format(context.getResources().getString(R.string.celsius_value_abbrev), value) :
                   context.getResources().getString(R.string.celsius_value_abbrev_null);
        } else {
            res = (value != null) ? String.format(context.getResources().getString(R.string.fahrenheit_value_abbrev),
                                                  toFahrenheit(value)) :
                  context.getResources().getString(R.string.fahrenheit_value_abbrev_null);
        }

        return res;
    }

    public static double toCelsius(double FahrenheitDegree) {
        // E.g. 212 °F gives (212 − 32) × 5 / 9 = 100 °C.
        return (FahrenheitDegree - 32) * 5.0 / 9.0;
    }

    public static double toFahrenheit(double CelsiusDegree) {
        // E.g. 20 °C gives 20 × 9 / 5 + 32 = 68 °F; toCelsius reverses it.
        return (CelsiusDegree * 9.0) / 5.0 + 32.0;
    }
}
