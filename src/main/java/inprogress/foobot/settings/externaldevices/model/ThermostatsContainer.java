/*
 * Wraps the JSON object under "thermostats" so Gson can turn it into a map from each JSON key to a
 * Thermostat. The getter returns the stored map itself, so changes made through it show up here.
 */
package inprogress.foobot.settings.externaldevices.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ThermostatsContainer {
    @SerializedName("thermostats")
    private HashMap<String, Thermostat> thermostats;

    public ThermostatsContainer() {
    }

    public ThermostatsContainer(HashMap<String, Thermostat> thermostats) {
        this.thermostats = thermostats;
    }

    public HashMap<String, Thermostat> getThermostats() {
        return thermostats;
    }

    public void setThermostats(HashMap<String, Thermostat> thermostats) {
        this.thermostats = thermostats;
    }

    @Override
    public String toString() {
        return "ThermostatsContainer{" +
                "thermostats=" + thermostats +
                '}';
    }
}
