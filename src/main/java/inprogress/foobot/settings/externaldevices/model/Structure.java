/*
 * Holds one structure as Gson maps it from JSON: a name, the ids of its thermostats and its own
 * structure id. The constructors and setters only store values and check nothing, so any field may
 * be null when the JSON omits its key.
 */
package inprogress.foobot.settings.externaldevices.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Structure {
    @SerializedName("name")
    private String name;

    /**
     * Only ids, as plain strings from the "thermostats" JSON array, not Thermostat objects.
     */
    @SerializedName("thermostats")
    private List<String> thermostatsIds;

    @SerializedName("structure_id")
    private String structureId;

    public Structure() {
    }

    public Structure(String name, List<String> thermostatsIds, String structureId) {
        this.name = name;
        this.thermostatsIds = thermostatsIds;
        this.structureId = structureId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getThermostatsIds() {
        return thermostatsIds;
    }

    public void setThermostatsIds(List<String> thermostatsIds) {
        this.thermostatsIds = thermostatsIds;
    }

    public String getStructureId() {
        return structureId;
    }

    public void setStructureId(String structureId) {
        this.structureId = structureId;
    }

    @Override
    public String toString() {
        return "Structure{" +
                "name='" + name + '\'' +
                ", thermostatsIds=" + thermostatsIds +
                ", structureId='" + structureId + '\'' +
                '}';
    }
}
