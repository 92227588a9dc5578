package com.quarorix.liblabclient.domain;

import java.util.HashMap;

/** Notification settings of a device, values keyed by setting name. */
public class NotificationsConfig extends HashMap<String, String> {

    /**
     * Needed because HashMap is Serializable.
     */
    private static final long serialVersionUID = 1L;

}
