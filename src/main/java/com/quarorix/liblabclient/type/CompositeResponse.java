package com.quarorix.liblabclient.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a composer call: one entry per sub-call, each holding that call's body as a string.
 */
public class CompositeResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so an answer with no sub-calls gives an empty list, not null.
     */
    public List<HttpResponse> responses = new ArrayList<HttpResponse>();

    /** One sub-call: its uri, HTTP status, body (JSON text) and error message, if any. */
    public static class HttpResponse implements Serializable {

        private static final long serialVersionUID = 1L;

        public String uri;
        /**
         * Each sub-call has its own status, so one entry can fail while others succeed.
         */
        public int status;
        public String response;
        public String error;
    }
}
