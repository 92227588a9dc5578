package com.quarorix.liblabclient.domain;

import java.util.HashMap;

/** Sensor values keyed by sensor name. */
public class SensorData extends HashMap<String, Integer> {
	
	private static final long serialVersionUID = 1L;

}
