/*
 * Serializable bean for one user account, filled field by field through its setters.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** A user account: id, user name (e-mail), password and preferred language. */
public class UserData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is a primitive int, so an account whose id was never set reads 0.
     */
    private int id;
    private String username;
    private String password;
    /**
     * The language is stored as plain text, and no language code is checked here.
     */
    private String acceptLanguage;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getAcceptLanguage() { return acceptLanguage; }
    public void setAcceptLanguage(String acceptLanguage) { this.acceptLanguage = acceptLanguage; }
}
