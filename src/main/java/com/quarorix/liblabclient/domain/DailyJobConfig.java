package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** A job run every day on a device at hour:minute in its time zone. */
public class DailyJobConfig implements Serializable {

    /**
     * Fixed so serialized copies still load after fields are added.
     */
    private static final long serialVersionUID = 1L;
}
