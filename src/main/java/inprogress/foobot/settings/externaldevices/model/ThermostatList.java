package inprogress.foobot.settings.externaldevices.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One thermostat of the LP devices answer; only thermostats placed in a location are listed.
 */
public class ThermostatList implements Serializable {

    /**
     * No constructor or setters here, so these fields are filled only by Gson from the JSON keys.
     */
    @SerializedName("uuid")
    private String uuid;

    @SerializedName("name")
    private String name;

    /**
     * Null when the answer has no location_id; read it through locationId().
     */
    @SerializedName("location_id")
    private String locationId;

    @SerializedName("location_name")
    private String locationName;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null, so callers can test isEmpty() for a thermostat without a location.
     */
    public String locationId() {
        return locationId == null ? "" : locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    @Override
    public String toString() {
        // Leaves out the location name.
        return "ThermostatList{uuid='" + uuid + "', name='" + name + "', locationId='" + locationId + "'}";
    }
}
