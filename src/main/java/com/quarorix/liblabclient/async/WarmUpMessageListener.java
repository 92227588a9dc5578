/*
 * Abstract STOMP listener base that decodes each message body, a JSON string, into a
 * DeviceInitPeriod with Jackson, leaving the rest of the listener contract to subclasses.
 */
package com.quarorix.liblabclient.async;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.domain.DeviceInitPeriod;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * StompMessageListener for Device warm up period.
 */
public abstract class WarmUpMessageListener implements StompMessenger.StompMessageListener<DeviceInitPeriod> {
    private ObjectMapper mapper = new ObjectMapper();

    @Override
    public DeviceInitPeriod deserialize(String contentAsString) {
        try {
            return mapper.readValue(contentAsString, DeviceInitPeriod.class);
        } catch (IOException io) {
            Logger.getLogger("WarmUpMessageListener").log(Level.SEVERE, "Error deserializing", io);
            // A parse failure is logged at SEVERE and rethrown unchecked, so callers see the error
            // instead of a null result.
            throw new RuntimeException(io);
        }
    }
}
