/*
 * Holds a lab client's login as a serializable bean. The no-argument constructor and setters let a
 * caller or JSON mapper fill it one field at a time, and the three-argument constructor sets every
 * field at once.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Credentials for a lab client: user name, password and an optional delegation. */
public class AuthData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;
    private String delegation;

    public AuthData() {
    }

    /**
     * Arguments are stored as given, nulls included, because nothing here validates them.
     */
    public AuthData(String username, String password, String delegation) {
        this.username = username;
        this.password = password;
        this.delegation = delegation;
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getDelegation() { return delegation; }
    public void setDelegation(String delegation) { this.delegation = delegation; }
}
