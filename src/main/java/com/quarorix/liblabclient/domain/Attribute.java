package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** A named setting of a user or a device, with its current and default values. */
public class Attribute implements Serializable {

    /**
     * Fixed so stored copies survive added fields.
     */
    private static final long serialVersionUID = 1L;

    /** Id of the user or device owning the attribute. */
    public Integer id;
    public String name;
    public String currentValue;
    public String defaultValue;

    public Attribute() {
    }

    /**
     * Stores the values as given. The fields are also public, so they can change without the
     * setters.
     */
    public Attribute(Integer id, String name, String currentValue, String defaultValue) {
        this.id = id;
        this.name = name;
        this.currentValue = currentValue;
        this.defaultValue = defaultValue;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getCurrentValue() { return currentValue; }
    public void setCurrentValue(String currentValue) { this.currentValue = currentValue; }
}
