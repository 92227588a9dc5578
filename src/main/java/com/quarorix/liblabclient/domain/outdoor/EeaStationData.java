/*
 * Station reading with a provider id, an update time and per-sensor values, each carrying its own
 * update time.
 */
package com.quarorix.liblabclient.domain.outdoor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson skips unknown JSON properties here and on the nested class instead of failing
 * deserialization.
 */
@JsonIgnoreProperties (ignoreUnknown=true)
public class EeaStationData extends StationData {
	
	public String providerId;
	public long updated;
	public List<EeaPollutionData> data = new ArrayList<EeaPollutionData>();
	
	@JsonIgnoreProperties (ignoreUnknown=true)
	public static class EeaPollutionData {
		public String sensor;
		public long updated;
		public Double value;
	}
}
