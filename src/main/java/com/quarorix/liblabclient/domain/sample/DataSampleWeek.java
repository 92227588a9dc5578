/*
 * Week-level period that adds one MapThresholds value, set and read through its accessors, to the
 * shared period state.
 */
package com.quarorix.liblabclient.domain.sample;

import com.quarorix.liblabclient.domain.MapThresholds;

@Deprecated
public class DataSampleWeek extends DataSampleClusterElem
{
    private MapThresholds sensorThresholds;

    public MapThresholds getSensorThresholds() {
        return sensorThresholds;
    }

    public void setSensorThresholds(MapThresholds sensorThresholds) {
        this.sensorThresholds = sensorThresholds;
    }
}
