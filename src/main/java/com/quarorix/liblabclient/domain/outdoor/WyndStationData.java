/*
 * Holds a providerId and one WyndData record of coordinates, date, pollutant values and an AQI.
 */
package com.quarorix.liblabclient.domain.outdoor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class WyndStationData extends StationData {
	
	public WyndData data;
	public String providerId;
	
	@JsonIgnoreProperties (ignoreUnknown = true )
	public static class WyndData {
		
		public double longitude;
		public double latitude;
		public String date;
		public double pm10;
		public double pm25;
		public double co;
		public double o3;
		public double so2;
		public double no2;
		public int aqi;
		// This string stationId is separate from the int stationId inherited from StationData.
		public String stationId;
	}
}
