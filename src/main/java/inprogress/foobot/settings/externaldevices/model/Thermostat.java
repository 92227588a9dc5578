/*
 * Holds one thermostat as Gson maps it from JSON: whether it has a fan, its name, its device id
 * and the id of its structure. It implements Serializable so instances can go through Java
 * serialization, for example as Android Intent extras; every field is a primitive or a String, so
 * that needs no extra code.
 */
package inprogress.foobot.settings.externaldevices.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Thermostat implements Serializable {

    /**
     * Stays false when the JSON omits the key, because Gson leaves a primitive field at its
     * default.
     */
    @SerializedName("has_fan")
    private boolean hasFan;

    @SerializedName("name")
    private String name;

    @SerializedName("device_id")
    private String deviceId;

    /**
     * Read from the same "structure_id" JSON key as Structure's structureId.
     */
    @SerializedName("structure_id")
    private String structureId;

    public Thermostat() {
    }

    public Thermostat(boolean hasFan, String name, String deviceId, String structureId) {
        this.hasFan = hasFan;
        this.name = name;
        this.deviceId = deviceId;
        this.structureId = structureId;
    }

    public boolean hasFan() {
        return hasFan;
    }

    public void setHasFan(boolean hasFan) {
        this.hasFan = hasFan;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getStructureId() {
        return structureId;
    }

    public void setStructureId(String structureId) {
        this.structureId = structureId;
    }

    @Override
    public String toString() {
        return "Thermostat{" +
                "hasFan=" + hasFan +
                ", name='" + name + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", structureId='" + structureId + '\'' +
                '}';
    }
}
