package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Game level of a device and the points it has. */
public class DeviceLevelData implements Serializable {

    /**
     * Fixed so serialized copies still load after fields are added.
     */
    private static final long serialVersionUID = 1L;
}
