/*
 * Lists the two temperature units, each with a display name and a string resource id for its
 * abbreviation. A default unit is chosen once, when the class loads, from the device time zone.
 * getByName looks up a unit by exact, case-sensitive name and returns null when none matches.
 */
package inprogress.foobot.helpers;

import inprogress.foobot.R;

import java.util.Calendar;
import java.util.TimeZone;

public enum TemperatureUnit {
    CELSIUS("Celsius", R.string.celsius_abbrev),
    FAHRENHEIT("Fahrenheit", R.string.fahrenheit_abbrev);

    private String name;
    private int abbreviationId;

    TemperatureUnit(String name, int abbrevId) {
        this.name = name;
        this.abbreviationId = abbrevId;
    }

    public String getName() {
        return name;
    }

    public int getAbbreviationId() {
        return abbreviationId;
    }

    private static TemperatureUnit defaultUnit;

    static {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        int offset = tz.getRawOffset();
        // Raw offsets are in milliseconds and ignore daylight saving, so the range is UTC-10 to
        // UTC-5; for example UTC-8 gives -28800000 and picks Fahrenheit, while UTC+1 picks
        // Celsius.
        if ((offset >= -36000000) && (offset <= -18000000)) { // -10 <= TZ <= -5
            defaultUnit = FAHRENHEIT;
        } else {
            defaultUnit = CELSIUS;
        }
    }

    public static TemperatureUnit getDefaultUnit() {
        return defaultUnit;
    }

    public static TemperatureUnit getByName(String name) {
        for (TemperatureUnit unit : TemperatureUnit.values()) {
            if (unit.getName().equals(name)) {
                return unit;
            }
        }
        return null;
    }
}
