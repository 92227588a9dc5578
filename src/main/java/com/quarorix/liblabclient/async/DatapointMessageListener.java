/*
 * Turns the JSON text of a STOMP message into a DatapointStrip with Jackson. Subclasses only
 * supply onMessage for the decoded value.
 */
package com.quarorix.liblabclient.async;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.domain.DatapointStrip;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DatapointMessageListener implements StompMessenger.StompMessageListener<DatapointStrip> {
	
	private ObjectMapper mapper = new ObjectMapper();
	
	@Override
	public DatapointStrip deserialize(final String contentAsString) {
		try {
			return mapper.readValue(contentAsString, DatapointStrip.class);
		} catch(final IOException io) {
			Logger.getLogger("AttributeMessageListener").log(Level.SEVERE, "Error deserializing", io);
			// A parse failure is logged and rethrown unchecked. StompMessenger's message handler
			// catches and logs it, so onMessage is not called for that message.
			throw new RuntimeException(io);
		}
		
	}
}
