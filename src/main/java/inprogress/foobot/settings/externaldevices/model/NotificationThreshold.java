package inprogress.foobot.settings.externaldevices.model;

/**
 * Represents at one time all the possible threshold that we can receive notifications from
 */
public enum NotificationThreshold {
    VOC(125, 600, 300, "voc"),
    PM(0, 60, 25, "pm"),
    CO2(450, 2000, 1300, "co2");

    public static final String NEST_ID = "nest_thermostat";
    public static final String LUXGEO_ID = "luxgeo";

    // Minimum value of the range
    public final int minimum;
    // Maximum value of the range
    public final int maximum;
    // Default value to use when no threshold has been set yet
    public final int defaultValue;
    // API Key
    public final String key;

    /**
     * Each constant lists minimum, maximum, default and key in that order, so the default is
     * expected to lie inside the range, e.g. VOC 125..600 with 300.
     */
    NotificationThreshold(int minimum, int maximum, int defaultValue, String key) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.defaultValue = defaultValue;
        this.key = key;
    }

    /**
     * Width of the allowed range, e.g. CO2 gives 2000 - 450 = 1550 and PM gives 60 - 0 = 60.
     */
    public int getLength() {
        return maximum - minimum;
    }

    public String getKey() {
        return key;
    }
}
