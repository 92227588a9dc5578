package com.quarorix.liblabclient.domain;

/** Body of an account creation or password change. */
public class UserCreate {

    /**
     * Plain body object, not Serializable like most classes in this package.
     */
    private String password;

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
