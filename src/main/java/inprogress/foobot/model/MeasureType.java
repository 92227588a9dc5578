/*
 * Measured quantities; Metrics maps every constant except TIME to a sensor.
 */
package inprogress.foobot.model;

public enum MeasureType {
    TIME, PM, TMP, HUM, CO2, VOC, RAWL
}
