package com.quarorix.liblabclient.domain;

import java.util.HashMap;

/** Notification switches keyed by flag name (poleventflag, pmflag, ...). */
public class NotificationsFlags extends HashMap<String, Boolean> {

    /**
     * get() returns null for a missing flag; unboxing that null throws.
     */
    private static final long serialVersionUID = 1L;

}
