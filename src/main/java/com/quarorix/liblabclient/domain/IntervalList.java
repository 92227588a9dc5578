package com.quarorix.liblabclient.domain;

import java.util.ArrayList;

/** The intervals of a device. */
public class IntervalList extends ArrayList<Interval> {

    /**
     * Needed because ArrayList is Serializable.
     */
    private static final long serialVersionUID = 1L;

}
