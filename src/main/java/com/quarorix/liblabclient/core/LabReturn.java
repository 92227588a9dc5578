package com.quarorix.liblabclient.core;

import java.net.HttpURLConnection;

/**
 * HTTP return status.
 */
public class LabReturn {

    /**
     * This is a public mutable field. It holds whatever int the caller passes, with no check that
     * it is a real HTTP code.
     */
    public int state; // HTTP return code
    public String message; // HTTP return request content

    /**
     * LabReturn constructor.
     */
    public LabReturn() {
        // The no-argument form means success: state 200 with no body text.
        this.state = HttpURLConnection.HTTP_OK;
        this.message = null;
    }

    /**
     * LabReturn with given state constructor.
     *
     * @param iState int corresponding to the returned HTTPReturnStatus
     */
    public LabReturn(final int iState) {
        this.state = iState;
        this.message = null;
    }

    /**
     * Constructor for HTTP return.
     *
     * @param iState   int corresponding to the returned HTTPReturnStatus
     * @param sMessage String returned by HTTP
     */
    public LabReturn(int iState, String sMessage) {
        this.state = iState;
        this.message = sMessage;
    }

    /**
     * Constructor for HTTP return.
     *
     * @param iReturn int corresponding to the returned HTTPReturnStatus
     * @return LabReturn corresponding to the returned HTTPReturnStatus
     */
    public static LabReturn http(final int iReturn) {
        // This delegates to the two-argument overload, so both http factories build the object the
        // same way, with a null message here.
        return LabReturn.http(iReturn, null);
    }

    /**
     * Constructor for HTTP return.
     *
     * @param iReturn   int corresponding to the returned HTTPReturnStatus
     * @param sResponse String returned by HTTP
     * @return LabReturn corresponding to the returned HTTPReturnStatus
     */
    public static LabReturn http(final int iReturn, String sResponse) {
        return new LabReturn(iReturn, sResponse);
    }

    /**
     * Constructor for http 200 OK return.
     *
     * @return LabReturn corresponding to the returned HTTPReturnStatus 200 OK
     */
    public static LabReturn http200() {
        // This is the same as http200(null): state 200 and a null message.
        return LabReturn.http200(null);
    }

    /**
     * Constructor for http 200 OK return.
     *
     * @param sResponse String returned by HTTP
     * @return LabReturn corresponding to the returned HTTPReturnStatus 200 OK
     */
    public static LabReturn http200(String sResponse) {
        // This is equivalent to http(200, sResponse) and to new LabReturn(200, sResponse).
        return new LabReturn(HttpURLConnection.HTTP_OK, sResponse);
    }
}
