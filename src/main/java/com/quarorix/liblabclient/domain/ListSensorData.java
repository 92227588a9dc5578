package com.quarorix.liblabclient.domain;

import java.util.ArrayList;

/** Sensor readings sent by a device, one map per reading. */
public class ListSensorData extends ArrayList<SensorData> {

    /**
     * Needed because ArrayList is Serializable.
     */
    private static final long serialVersionUID = 1L;

}
