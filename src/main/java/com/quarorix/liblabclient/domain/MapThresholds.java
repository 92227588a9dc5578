package com.quarorix.liblabclient.domain;

import java.util.HashMap;

/** Thresholds keyed by sensor name (pm, voc, co2, tmp, hum, allpollu). */
public class MapThresholds extends HashMap<String, Thresholds> {

    /**
     * Needed because HashMap is Serializable.
     */
    private static final long serialVersionUID = 1L;

}
