package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

/** HTTP 401: Unauthorized. */
public class UnauthorizedException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(401, message);
    }
}
