package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

/** HTTP 500: Internal server error. */
public class InternalServerErrorException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(String message) {
        super(500, message);
    }
}
