/*
 * Unchecked lab error with its status fixed to 500, the internal server error.
 * HttpTools.ThrowsHttpException throws it, and callers pass only the message.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

import java.net.HttpURLConnection;

/** HTTP 500: Internal server error. */
public class InternalServerErrorException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(String message) {
        super(HttpURLConnection.HTTP_INTERNAL_ERROR, message);
    }
}
