package com.quarorix.liblabclient.domain.outdoor;

/**
 * Shared data across all provider of outdoor data
 */
public abstract class StationData {

	public int stationId;
	
}
