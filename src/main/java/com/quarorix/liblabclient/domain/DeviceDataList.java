package com.quarorix.liblabclient.domain;

import java.util.ArrayList;

/** The devices of an owner. */
public class DeviceDataList extends ArrayList<DeviceData> {

    /**
     * Needed because ArrayList is Serializable.
     */
    private static final long serialVersionUID = 1L;

}
