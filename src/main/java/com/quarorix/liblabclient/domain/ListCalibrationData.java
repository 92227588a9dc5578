package com.quarorix.liblabclient.domain;

import java.util.ArrayList;

/** Calibration statistics of a device, one entry per calibration. */
public class ListCalibrationData extends ArrayList<SensorCalibrationStatistic> {

    /**
     * Needed because ArrayList is Serializable.
     */
    private static final long serialVersionUID = 1L;

}
