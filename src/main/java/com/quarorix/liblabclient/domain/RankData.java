package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** One line of a ranking: the device, its rank and its score. */
public class RankData implements Serializable {

    /**
     * Fixed so serialized copies still load after fields are added.
     */
    private static final long serialVersionUID = 1L;
}
