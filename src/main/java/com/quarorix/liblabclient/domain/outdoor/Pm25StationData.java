package com.quarorix.liblabclient.domain.outdoor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The outer class and both nested classes ignore unknown JSON fields.
 */
@JsonIgnoreProperties (ignoreUnknown=true)
public class Pm25StationData extends StationData {
	
	public String providerId;
	public Pm25PollutionData pollutionData;
	public Pm25WeatherEx weatherData;
	
	public Pm25StationData() {
	}

	// Stores the given objects as they are; null is allowed for either part.
	public Pm25StationData(String providerId, Pm25PollutionData pollutionData, Pm25WeatherEx weatherData) {
		this.providerId = providerId;
		this.pollutionData = pollutionData;
		this.weatherData = weatherData;
	}

	@JsonIgnoreProperties (ignoreUnknown=true)	
	public static class Pm25PollutionData {
		/**
		 * Attribute t = time, timestamp
		*/
		public String t;
		// The only number without a stated unit or meaning; sid is the station identifier.
		public int idx;
		/**station ID (unique) */
		public int sid;
		public double lat;
		public double lon;
		public String station_name;
		/**computed PM25, unit=μg/m³  */
		public double pm25;
		/**computed PM10, unit=μg/m³  */
		public double pm10;
		/**measured value, unit=ppm  */
		public double co;
		/**measured value, unit=ppm */
		public double so2;
		/** measured value, unit=ppm*/
		public double no2;
		/**measured value, unit=ppm*/
		public double o3;
		/**Station source type. */
		public String src_type;
	}

	@JsonIgnoreProperties (ignoreUnknown=true)	
	public static class Pm25WeatherEx {
		/*
		 * Temperature in Celsius
		 */
		public int temp_c;
		/**Weather description. */
		public String weather;
		/**Wind speed, unit = Kph */
		public int wind_kph;
		/**Wind degree, unit = degree */
		public int wind_degrees;
		/**  Predicted high temperature, unit = Celsius */
		public int high;
		/**Predicted low temperature, unit = Celsius */
		public int low;
	}

}
