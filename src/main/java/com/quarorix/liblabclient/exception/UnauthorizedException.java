/*
 * Unchecked lab error with its status fixed to 401. HttpTools.ThrowsHttpException throws it, and
 * callers pass only the message.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

import java.net.HttpURLConnection;

/** HTTP 401: Unauthorized. */
public class UnauthorizedException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(HttpURLConnection.HTTP_UNAUTHORIZED, message);
    }
}
