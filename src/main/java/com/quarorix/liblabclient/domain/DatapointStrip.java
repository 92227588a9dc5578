package com.quarorix.liblabclient.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Datapoints of a device between start and end (epoch seconds): each row of datapoints holds one
 * value per entry of sensors, in the same order, with the matching entry of units.
 */
public class DatapointStrip implements Serializable {

    /**
     * Fixed explicitly for serialization.
     */
    private static final long serialVersionUID = 1L;

    private String uuid;
    private Long start;
    private Long end;
    /**
     * These start as empty lists, so an unfilled strip gives empty lists, not null. The setters
     * store the given list itself, so a later change to it shows here.
     */
    private List<String> sensors = new ArrayList<String>();
    private List<String> units = new ArrayList<String>();
    /**
     * Number, so one row may mix integer and decimal values.
     */
    private List<List<Number>> datapoints = new ArrayList<List<Number>>();

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public Long getStart() { return start; }
    public void setStart(Long start) { this.start = start; }

    public Long getEnd() { return end; }
    public void setEnd(Long end) { this.end = end; }

    /**
     * Returns the live list; changes made through it change the strip.
     */
    public List<String> getSensors() { return sensors; }
    public void setSensors(List<String> sensors) { this.sensors = sensors; }

    public List<String> getUnits() { return units; }
    public void setUnits(List<String> units) { this.units = units; }

    public List<List<Number>> getDatapoints() { return datapoints; }
    public void setDatapoints(List<List<Number>> datapoints) { this.datapoints = datapoints; }
}
