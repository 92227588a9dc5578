package com.quarorix.liblabclient.domain;

import java.util.HashMap;

/** Where a device connects from: last connection time (epoch seconds) keyed by address. */
public class ConnectionPoints extends HashMap<String, Long> {

    /**
     * Needed because HashMap is Serializable, so this subclass is too.
     */
    private static final long serialVersionUID = 1L;

}
