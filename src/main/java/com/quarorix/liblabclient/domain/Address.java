package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Postal address of a user or a device. */
public class Address implements Serializable {

    /**
     * Fixed explicitly, so adding fields still lets older serialized copies load.
     */
    private static final long serialVersionUID = 1L;
}
