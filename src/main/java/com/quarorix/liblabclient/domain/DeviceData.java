/*
 * Serializable bean holding one device's identifiers, its name and the id of its owning user,
 * filled through setters.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** A device as listed for its owner. */
public class DeviceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uuid;
    private String mac;
    private String name;
    /**
     * This is an Integer rather than an int, so an absent owner id stays null instead of reading
     * 0.
     */
    private Integer userId;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Integer getUserId() { return userId; }
    public void setUserId(Integer userId) { this.userId = userId; }
}
