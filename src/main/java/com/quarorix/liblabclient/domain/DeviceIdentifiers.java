package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** The identifiers of a device, sent to be checked and returned repaired. */
public class DeviceIdentifiers implements Serializable {

    /**
     * Fixed so serialized copies still load after fields are added.
     */
    private static final long serialVersionUID = 1L;
}
