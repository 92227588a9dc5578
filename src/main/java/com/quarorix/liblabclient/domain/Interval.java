/*
 * Serializable bean for one tagged period of a device's data, identified by its id and the device
 * uuid. The full constructor sets every field, and the no-argument one leaves all fields null so
 * they can be filled afterwards.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;
import java.util.Date;

/** A tagged period of a device's data: start and duration in seconds. */
public class Interval implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String uuid;
    /**
     * The start is a Date and the duration is in seconds, so the end is start.getTime() + duration
     * * 1000L. For example, a duration of 60 adds 60000 ms.
     */
    private Date start;
    private Integer duration;
    private String tag;

    public Interval() {
    }

    public Interval(Integer id, String uuid, Date start, Integer duration, String tag) {
        this.id = id;
        this.uuid = uuid;
        this.start = start;
        this.duration = duration;
        this.tag = tag;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public Date getStart() { return start; }
    public void setStart(Date start) { this.start = start; }

    public Integer getDuration() { return duration; }
    public void setDuration(Integer duration) { this.duration = duration; }

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
}
