/*
 * Serializable bean pairing a product and a sensor with low and high notification levels. The
 * fields are public, so they can be read directly as well as through the accessors.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Low and high notification levels of one sensor for one product (e.g. a thermostat). */
public class NotificationThreshold implements Serializable {

    private static final long serialVersionUID = 1L;

    public String product;
    public String sensor;
    /**
     * Both bounds are boxed Floats, so either may be null when unset, and nothing checks that low
     * is below high.
     */
    public Float low;
    public Float high;

    public NotificationThreshold() {
    }

    public NotificationThreshold(String product, String sensor, Float low, Float high) {
        this.product = product;
        this.sensor = sensor;
        this.low = low;
        this.high = high;
    }

    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }

    public String getSensor() { return sensor; }
    public void setSensor(String sensor) { this.sensor = sensor; }

    public void setLow(Float low) { this.low = low; }

    public Float getHigh() { return high; }
    public void setHigh(Float high) { this.high = high; }
}
