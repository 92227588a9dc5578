/*
 * Pairs an internal device uuid with its ExternalDevice record, link state and sensorsTrigger, all
 * as public fields.
 */
package com.quarorix.liblabclient.domain.extdev;

import java.io.Serializable;

public class ExternalDeviceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The uuid of the device
	 */
	public String internalUuid;

	public ExternalDevice extDev;
	

	public boolean activeLink;
	
	public String sensorsTrigger;
	
}
