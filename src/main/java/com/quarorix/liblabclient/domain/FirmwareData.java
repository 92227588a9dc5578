package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** A firmware update available for a device. */
public class FirmwareData implements Serializable {

    /**
     * Fixed so serialized copies still load after fields are added.
     */
    private static final long serialVersionUID = 1L;
}
