/*
 * Serializable bean describing a scheduled brightness window. It only stores the values: nothing
 * here parses start, end or the time zone, or checks that start comes before end.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Brightness applied between start and end ("HH:mm", in the given time zone) while active.
 */
public class BrightnessSchedulerData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is a primitive, so it reads 0 when unset, while active is a Boolean and stays null
     * until set.
     */
    private int brightness;
    private Boolean active;
    private String start;
    private String end;
    private String timezone;

    public int getBrightness() { return brightness; }
    public void setBrightness(int brightness) { this.brightness = brightness; }

    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }

    public String getStart() { return start; }
    public void setStart(String start) { this.start = start; }

    public String getEnd() { return end; }
    public void setEnd(String end) { this.end = end; }

    public String getTimezone() { return timezone; }
    public void setTimezone(String timezone) { this.timezone = timezone; }
}
