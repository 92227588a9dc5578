package com.quarorix.liblabclient.domain;

/** State of a scheduled device job. */
public enum JobStatus {

    /**
     * Only these two states exist; nothing else maps to a constant.
     */
    ACTIVE,
    PAUSED

}
