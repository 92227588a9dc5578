/*
 * Turns the JSON text of a STOMP message into an Attribute with Jackson. Subclasses only supply
 * onMessage, which receives the decoded value.
 */
package com.quarorix.liblabclient.async;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.domain.Attribute;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AttributeMessageListener implements StompMessenger.StompMessageListener<Attribute> {
	
	private ObjectMapper mapper = new ObjectMapper();
	
	@Override
	public Attribute deserialize(final String contentAsString) {
		try {
			return mapper.readValue(contentAsString, Attribute.class);
		} catch(final IOException io) {
			Logger.getLogger("AttributeMessageListener").log(Level.SEVERE, "Error deserializing", io);
			// A parse failure is logged and rethrown unchecked. StompMessenger's handler catches
			// it, so onMessage is skipped for that message.
			throw new RuntimeException(io);
		}
		
	}
}
