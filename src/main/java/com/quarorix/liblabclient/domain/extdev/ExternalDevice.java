/*
 * Describes a linked external device: its uuid, vendor and model, the username, authentication
 * values with their type, created and updated dates, and a credential validity value. Every setter
 * returns this so calls can be chained, for example new ExternalDevice().setUuid(u).setVendor(v).
 * The fields are also public, so they can be assigned directly without going through the setters.
 */
package com.quarorix.liblabclient.domain.extdev;

import java.io.Serializable;
import java.util.Date;

public class ExternalDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Unique identifier of the external device
     */
    public String uuid;

    /**
     * Starts as "oauth" on construction; setAuthType replaces it, including with null.
     */
    public String authType = "oauth";

    /**
     * Auth can be oauth or another kind of authentication
     */
    public String auth;

    public String vendor;

    public String model;

    public String username;

    /**
     * Date creation of the external device
     */
    public Date created;

    /**
     * Date last update of the external device
     */
    public Date updated;

    /**
     * Stored as an int that starts at 0; no particular values are interpreted here.
     */
    public int validCredentials;

    public String refreshAuth;

    public String getUuid() {
        return uuid;
    }

    public ExternalDevice setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getAuthType() {
        return authType;
    }

    public ExternalDevice setAuthType(final String authType) {
        this.authType = authType;
        return this;
    }

    public String getAuth() {
        return auth;
    }

    public ExternalDevice setAuth(final String auth) {
        this.auth = auth;
        return this;
    }

    public String getVendor() {
        return vendor;
    }

    public ExternalDevice setVendor(final String vendor) {
        this.vendor = vendor;
        return this;
    }

    public String getModel() {
        return model;
    }

    public ExternalDevice setModel(final String model) {
        this.model = model;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public ExternalDevice setUsername(final String username) {
        this.username = username;
        return this;
    }

    /**
     * Returns the stored Date object itself, so mutating the result changes this device's field
     * too.
     */
    public Date getCreated() {
        return created;
    }

    /**
     * Keeps a reference to the caller's Date rather than a copy, so later changes to that Date
     * show through getCreated.
     */
    public ExternalDevice setCreated(final Date created) {
        this.created = created;
        return this;
    }

    public Date getUpdated() {
        return updated;
    }

    public ExternalDevice setUpdated(final Date updated) {
        this.updated = updated;
        return this;
    }

    public int getValidCredentials() {
        return validCredentials;
    }

    public ExternalDevice setValidCredentials(final int validCredentials) {
        this.validCredentials = validCredentials;
        return this;
    }

    public String getRefreshAuth() {
        return refreshAuth;
    }

    public ExternalDevice setRefreshAuth(final String refreshAuth) {
        this.refreshAuth = refreshAuth;
        return this;
    }

}
