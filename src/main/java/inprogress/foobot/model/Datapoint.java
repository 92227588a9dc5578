/*
 * Groups one timestamped set of air readings (global index, temperature, humidity, particulate
 * matter, volatile compounds, carbon dioxide) into sensor objects. It can be built from plain
 * numbers, from one row of a DatapointStrip whose sensor names give the meaning of each raw value,
 * or from a SimpleDatapoint with named fields. A static last datapoint, holding all zeros from
 * class load onward, can be read and replaced by any caller.
 */
package inprogress.foobot.model;

import android.util.Log;

import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.SimpleDatapoint;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class Datapoint implements Serializable {

    Calendar time;
    GlobalIndex globalIndex;
    Temperature temperature;
    Humidity humidity;
    ParticulateMatter particulateMatter;
    VolatileCompound volatileCompound;
    CarbonDioxide carbonDioxide;
    /**
     * Created with the current time when the class loads, so getLast never returns null unless
     * setLast is given null.
     */
    static Datapoint lastData = new Datapoint(Calendar.getInstance(), 0, 0, 0, 0, 0, 0);

    public Datapoint() {
        this(Calendar.getInstance(), 0, 0, 0, 0, 0, 0);
    }

    public Datapoint(Calendar time, int global, float t, int h, float ppm, int voc, int co2) {
        this.time = time;
        globalIndex = new GlobalIndex(global);
        temperature = new Temperature(t);
        humidity = new Humidity(h);
        particulateMatter = new ParticulateMatter(ppm);
        volatileCompound = new VolatileCompound(voc);
        carbonDioxide = new CarbonDioxide(co2);
    }

    /**
     * The sensor list and raw list are read in step: the name at position i tells how to convert
     * raw.get(i). For sensors [time, tmp, co2] and raw [1500000000, 21.5, 600], time becomes
     * 1500000000000 ms, temperature 21.5 and carbon dioxide 600, while the other fields stay null.
     * The raw list must be at least as long as the sensor list.
     */
    public Datapoint(DatapointStrip datapoint_strip, List<Number> raw) {
        int i = 0;
        for (Object sensor : datapoint_strip.getSensors()) {

            // Comparison uses toString, so sensor entries of any type work as long as their text
            // is one of these names.
            if (sensor.toString().equals("time")) {
                time = Calendar.getInstance();
                time.setTimeInMillis(raw.get(i).longValue() * 1000);
            } else if (sensor.toString().equals("allpollu")) {
                globalIndex = new GlobalIndex(raw.get(i).intValue());
            } else if (sensor.toString().equals("tmp")) {
                temperature = new Temperature(raw.get(i).floatValue());
            } else if (sensor.toString().equals("hum")) {
                humidity = new Humidity(raw.get(i).intValue());
            } else if (sensor.toString().equals("pm")) {
                particulateMatter = new ParticulateMatter(raw.get(i).floatValue());
            } else if (sensor.toString().equals("voc")) {
                volatileCompound = new VolatileCompound(raw.get(i).intValue());
            } else if (sensor.toString().equals("co2")) {
                carbonDioxide = new CarbonDioxide(raw.get(i).intValue());
            } else {
                // An unknown name is only logged, and its raw value is skipped.
                Log.w("bigint", "Unknow sensor " + sensor.toString());
            }
            // Advancing for every sensor, known or not, keeps later names aligned with their
            // values.
            i++;
        }
    }

    /**
     * Every numeric field of the SimpleDatapoint is dereferenced, so each must be non-null.
     */
    public Datapoint(SimpleDatapoint simpleDatapoint) {
        time = Calendar.getInstance();
        // In epoch seconds, like the strip's times.
        time.setTimeInMillis(simpleDatapoint.time * 1000L);
        globalIndex = new GlobalIndex(simpleDatapoint.allpollu.intValue());
        temperature = new Temperature(simpleDatapoint.tmp.floatValue());
        humidity = new Humidity(simpleDatapoint.hum.intValue());
        particulateMatter = new ParticulateMatter(simpleDatapoint.pm.floatValue());
        volatileCompound = new VolatileCompound(simpleDatapoint.voc.intValue());
        carbonDioxide = new CarbonDioxide(simpleDatapoint.co2.intValue());
    }

    public static Datapoint getLast() {
        return lastData;
    }

    public static void setLast(Datapoint lastData) {
        Datapoint.lastData = lastData;
    }

    public Calendar getTime() {
        return time;
    }

    public GlobalIndex getGlobalIndex() {
        return globalIndex;
    }

    public ParticulateMatter getParticulateMatter() {
        return particulateMatter;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Humidity getHumidity() {
        return humidity;
    }

    public CarbonDioxide getCarbonDioxide() {
        return carbonDioxide;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public void setParticulateMatter(ParticulateMatter particulateMatter) {
        this.particulateMatter = particulateMatter;
    }

    public void setTemperature(Temperature temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(Humidity humidity) {
        this.humidity = humidity;
    }

    public void setCarbonDioxide(CarbonDioxide co2) {
        this.carbonDioxide = co2;
    }

    public VolatileCompound getVolatileCompound() {
        return volatileCompound;
    }

    public void setVolatileCompound(VolatileCompound volatileCompound) {
        this.volatileCompound = volatileCompound;
    }

    public void setGlobalIndex(GlobalIndex globalIndex) {
        this.globalIndex = globalIndex;
    }

    public String toString() {
        // Null sensors print as "null"; unit labels are fixed text, not resources.
        return "Datapoint > global: " + globalIndex + "%, temperature: " + temperature + "°C, " + "humidity: " + humidity + "%, ppm: " + particulateMatter + " µG/m³, voc: " + volatileCompound + " PPB, co²: " + carbonDioxide + " PPM";
    }
}
