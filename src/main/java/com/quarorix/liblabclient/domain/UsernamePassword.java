package com.quarorix.liblabclient.domain;

/** New user name and/or password; a null field is left unchanged. */
public class UsernamePassword {

    /**
     * Either field may be null; per the class comment, a null field is left unchanged.
     */
    private String username;
    private String password;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
