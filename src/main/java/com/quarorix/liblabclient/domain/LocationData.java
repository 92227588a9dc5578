/*
 * Serializable bean describing where a device sits: the room name, the floor and the room surface.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** The room a device is in, its floor and the room surface (square metres). */
public class LocationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String location;
    /**
     * These are boxed Integers, so an unknown floor or surface stays null rather than reading 0.
     */
    private Integer floorLevel;
    private Integer surface;

    public LocationData() {
    }

    /**
     * Only the room name is set here, and floorLevel and surface stay null until their setters
     * run.
     */
    public LocationData(String location) {
        this.location = location;
    }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public Integer getFloorLevel() { return floorLevel; }
    public void setFloorLevel(Integer floorLevel) { this.floorLevel = floorLevel; }

    public Integer getSurface() { return surface; }
    public void setSurface(Integer surface) { this.surface = surface; }
}
