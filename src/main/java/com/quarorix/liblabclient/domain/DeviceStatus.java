package com.quarorix.liblabclient.domain;

/** Connection state of a device. */
public enum DeviceStatus {

    /**
     * Only these two states exist; nothing else maps to a constant.
     */
    OK,
    DISCONNECTED

}
