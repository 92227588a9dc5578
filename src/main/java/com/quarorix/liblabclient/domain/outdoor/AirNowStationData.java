/*
 * Outdoor station reading with a provider id, an update time and a list of sensor, unit and value
 * entries. It is created either empty or from a station id and a list.
 */
package com.quarorix.liblabclient.domain.outdoor;

import java.util.ArrayList;
import java.util.List;

public class AirNowStationData extends StationData {

	public String providerId;
	public long updated;
	public List<AirNowSensorData> data = new ArrayList<AirNowSensorData>();

	public AirNowStationData() {
	}

	/**
	 * Stores the given list by reference in place of the default empty list; providerId and
	 * updated stay unset.
	 */
	public AirNowStationData(int stationId, List<AirNowSensorData> data) {
		this.stationId = stationId;
		this.data = data;
	}

	public static class AirNowSensorData {
		public String sensor;
		public String unit;
		public Double value;

		public AirNowSensorData() {
		}

		public AirNowSensorData(String sensor, String unit, Double value) {
			this.sensor = sensor;
			this.unit = unit;
			this.value = value;
		}
	}
}
