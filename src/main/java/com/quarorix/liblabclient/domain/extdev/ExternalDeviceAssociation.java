/*
 * Links an internal device uuid to a vendor's external device uuid, together with the vendor, the
 * username, a sensorsTrigger string and an activeLink flag. Setters return this for chaining, and
 * the fields are also public.
 */
package com.quarorix.liblabclient.domain.extdev;

import java.io.Serializable;

public class ExternalDeviceAssociation implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The uuid of the device
	 */
	public String internalUuid;

	/**
	 * The uuid of the external device of the vendor
	 */
	public String externalUuid;

	public String vendor;
	
	/**
	 * New associations start with activeLink true, unlike ExternalDeviceInfo, where the same field
	 * defaults to false.
	 */
	public boolean activeLink = true;

	/**
	 * The username of the external device
	 */
	public String username;

	/**
	 * Kept as a raw string; no format is checked here.
	 */
	public String sensorsTrigger;

	public String getInternalUuid() {
		return internalUuid;
	}

	public ExternalDeviceAssociation setInternalUuid(final String internalUuid) {
		this.internalUuid = internalUuid;
		return this;
	}

	public String getExternalUuid() {
		return externalUuid;
	}

	public ExternalDeviceAssociation setExternalUuid(final String externalUuid) {
		this.externalUuid = externalUuid;
		return this;
	}

	public String getVendor() {
		return vendor;
	}

	public ExternalDeviceAssociation setVendor(final String vendor) {
		this.vendor = vendor;
		return this;
	}

	public boolean getActiveLink() {
		return activeLink;
	}

	public ExternalDeviceAssociation setActiveLink(final boolean activeLink) {
		this.activeLink = activeLink;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public ExternalDeviceAssociation setUsername(final String username) {
		this.username = username;
		return this;
	}

	public String getSensorsTrigger() {
		return sensorsTrigger;
	}

	public ExternalDeviceAssociation setSensorsTrigger(final String sensorsTrigger) {
		this.sensorsTrigger = sensorsTrigger;
		return this;
	}
}
