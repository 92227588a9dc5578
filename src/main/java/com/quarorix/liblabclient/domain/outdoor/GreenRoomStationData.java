/*
 * Wraps one GreenRoomData record: station name, date, weather, location, temperatures, humidity
 * and pollutant values, plus an AQI value, category and pollutant.
 */
package com.quarorix.liblabclient.domain.outdoor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class GreenRoomStationData extends StationData{
	
	public GreenRoomData data;
	
	/**
	 * Only this nested class ignores unknown JSON properties; neither the outer class nor
	 * CityLocation carries the annotation.
	 */
	@JsonIgnoreProperties (ignoreUnknown = true )
	public static class GreenRoomData {
		
		public static class CityLocation {
			public double latitude;
			public double longitude;
			public String city_name;
		}
		
		public String station_name;
		public String date;
		public String weather;
		public CityLocation location;
		public Double temp_c;
		public Double n02_value;
		public Integer aqi_value;
		public String aqi_category;
		public String aqi_pollutant;
		public Double temperature_min_c;
		public Double temperature_max_c;
		// Relative humidity is held as a String, unlike the numeric temperature fields.
		public String relative_humidity;
		public Double pm10_value;
		public Double pm25_value;
		public Double O3_value;
		public Double S02_value;
		public Double CO_value;

	}
}
