package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** A game question put to a user and the user's answer. */
public class AnswerUserData implements Serializable {

    /**
     * Kept fixed so serialized copies stay readable as fields are added.
     */
    private static final long serialVersionUID = 1L;
}
