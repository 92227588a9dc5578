/*
 * Serializable bean carrying one screen brightness value. The int field reads 0 until it is set,
 * and no range is enforced.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Brightness level of a device screen. */
public class BrightnessData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int brightness;

    public int getBrightness() { return brightness; }
    public void setBrightness(int brightness) { this.brightness = brightness; }
}
