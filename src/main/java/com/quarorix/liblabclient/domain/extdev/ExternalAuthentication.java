package com.quarorix.liblabclient.domain.extdev;

import java.io.Serializable;

/** Vendor credentials of a user, applied to all of the user's devices of that vendor. */
public class ExternalAuthentication implements Serializable {
    /**
     * Fixed explicitly. The auth values are serialized with the rest.
     */
    private static final long serialVersionUID = 1L;

    public String username;

    public String vendor;

    public String authType;

    public String auth;

    public String refreshAuth;

    public ExternalAuthentication() {
    }

    /**
     * Stores all five as given. Any of them may be null, and nothing is checked.
     */
    public ExternalAuthentication(String username, String vendor, String authType, String auth, String refreshAuth) {
        this.username = username;
        this.vendor = vendor;
        this.authType = authType;
        this.auth = auth;
        this.refreshAuth = refreshAuth;
    }
}
