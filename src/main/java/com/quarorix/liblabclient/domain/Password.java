/*
 * Wraps one password string in a public field, set directly or through the constructor.
 */
package com.quarorix.liblabclient.domain;

public class Password {

    public String password;

    public Password(){
    }

    public Password(String password) {
        this.password = password;
    }
}
