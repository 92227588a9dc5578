/*
 * Passes the STOMP message text through unchanged, so onMessage receives the raw body.
 */
package com.quarorix.liblabclient.async;

/**
 * A String message listener
 *
 */
public abstract class StringMessageListener implements StompMessenger.StompMessageListener<String> {

	@Override
	public String deserialize(final String contentAsString) {
		return contentAsString;
	}
}
