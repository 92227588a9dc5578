/*
 * Unchecked lab error with its status fixed to 403. HttpTools.ThrowsHttpException throws it, and
 * callers pass only the message.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

import java.net.HttpURLConnection;

/** HTTP 403: Forbidden. */
public class ForbiddenException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public ForbiddenException(String message) {
        super(HttpURLConnection.HTTP_FORBIDDEN, message);
    }
}
