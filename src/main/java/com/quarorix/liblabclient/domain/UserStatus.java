/*
 * Enumerates the three user states this client distinguishes.
 */
package com.quarorix.liblabclient.domain;

public enum UserStatus {
	
	OK,
	NOT_VERIFIED,
	UNKNOWN_USER

}
