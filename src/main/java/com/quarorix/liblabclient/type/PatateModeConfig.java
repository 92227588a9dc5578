package com.quarorix.liblabclient.type;

/**
 * Live ("patate") mode request sent to a device: on/off, push period in seconds and time to live
 * in seconds. toString() is the STOMP payload, comma separated like the datapoints the device
 * pushes back: "onOff,refreshFreq,ttl", e.g. "1,5,10".
 */
public class PatateModeConfig {

    /**
     * Public fields, so they can be set without the setters.
     */
    public int onOff;
    public int refreshFreq;
    public int ttl;

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public void setRefreshFreq(int refreshFreq) {
        this.refreshFreq = refreshFreq;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    @Override
    public String toString() {
        // The order must stay onOff, refreshFreq, ttl, because the device reads the fields by
        // position.
        return onOff + "," + refreshFreq + "," + ttl;
    }
}
