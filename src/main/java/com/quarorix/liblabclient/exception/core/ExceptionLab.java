package com.quarorix.liblabclient.exception.core;

/**
 * Base of the lab client errors: unchecked, carries the HTTP status that caused it.
 */
public class ExceptionLab extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Final and set once, so the status never changes after construction.
     */
    private final int httpStatus;

    public ExceptionLab(int httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
