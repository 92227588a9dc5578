/*
 * Unchecked lab error with its status fixed to 400. HttpTools.ThrowsHttpException throws it, and
 * callers pass only the message.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

import java.net.HttpURLConnection;

/** HTTP 400: Bad request. */
public class BadRequestException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(HttpURLConnection.HTTP_BAD_REQUEST, message);
    }
}
