/*
 * Keeps one shared sensor per measure type, each built at class load with its no-argument
 * constructor. get returns null for TIME. getMetrics exposes the live map, so changes made through
 * it reach every caller.
 */
package inprogress.foobot.model;

import java.util.HashMap;

public class Metrics {

    private static final HashMap<MeasureType, Sensor> metrics;

    static {
        metrics = new HashMap<>();
        metrics.put(MeasureType.PM, new ParticulateMatter());
        metrics.put(MeasureType.TMP, new Temperature());
        metrics.put(MeasureType.HUM, new Humidity());
        metrics.put(MeasureType.CO2, new CarbonDioxide());
        metrics.put(MeasureType.VOC, new VolatileCompound());
        metrics.put(MeasureType.RAWL, new GlobalIndex());
    }

    static public Sensor get(MeasureType measureType) {
        return metrics.get(measureType);
    }

    public static HashMap<MeasureType, Sensor> getMetrics() {
        return metrics;
    }
}
