package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Address of the STOMP broker and whether it uses TLS. */
public class StompEndPointInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String ip;
    /**
     * Primitive, so an unset port reads 0.
     */
    public int port;
    public boolean useSsl;

    public String getIp() { return ip; }

    public int getPort() { return port; }
}
