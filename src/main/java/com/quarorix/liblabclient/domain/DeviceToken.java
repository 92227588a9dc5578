/*
 * Serializable bean grouping the push tokens registered for one phone, identified by deviceId,
 * with one field per push service.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Push tokens of one phone: at most one per push service. */
public class DeviceToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private String deviceId;
    /**
     * Each token field is independent and stays null while the phone has no token for that
     * service.
     */
    private String android;
    private String ios;
    private String pushyId;

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public String getAndroid() { return android; }
    public void setAndroid(String android) { this.android = android; }

    public String getIos() { return ios; }
    public void setIos(String ios) { this.ios = ios; }

    public String getPushyId() { return pushyId; }
    public void setPushyId(String pushyId) { this.pushyId = pushyId; }
}
