/*
 * Static helpers for the lab clients' HTTP calls. One builds a Basic Authorization header from a
 * user name and a password. The other turns a status into the matching unchecked ExceptionLab
 * subclass. They share no state, and the private constructor prevents instances.
 */
package com.quarorix.liblabclient.misc;

import com.quarorix.liblabclient.exception.BadRequestException;
import com.quarorix.liblabclient.exception.ForbiddenException;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.exception.core.ExceptionLab;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

/** HTTP helpers shared by the lab clients. */
public final class HttpTools {

    private HttpTools() {
    }

    /**
     * Value of the Authorization header for HTTP Basic auth: "Basic " + base64("user:password").
     */
    public static String GetBasicAuth(String sUserName, String sPassword) {
        // A null name or password turns into the text "null" through concatenation. The pair is
        // UTF-8 encoded, so "u:p" gives "Basic dTpw".
        String sCredentials = sUserName + ":" + sPassword;
        return "Basic " + new String(Base64.encodeBase64(sCredentials.getBytes(Charset.forName("UTF-8"))), Charset.forName("US-ASCII"));
    }

    /**
     * Throws the exception matching an error status; the message holds the url, status and body.
     */
    public static void ThrowsHttpException(String sUrl, int iStatus, String sBody) {
        // With a null body, status 404 on the url /x gives the message "HTTP 404 on /x". A
        // non-null body is appended after " : ".
        String sMessage = "HTTP " + iStatus + " on " + sUrl + (sBody == null ? "" : " : " + sBody);
        switch (iStatus) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                throw new BadRequestException(sMessage);
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw new UnauthorizedException(sMessage);
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new ForbiddenException(sMessage);
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                throw new InternalServerErrorException(sMessage);
            // Any other status, success codes included, still throws a plain ExceptionLab carrying
            // that status, so this method never returns normally.
            default:
                throw new ExceptionLab(iStatus, sMessage);
        }
    }
}
