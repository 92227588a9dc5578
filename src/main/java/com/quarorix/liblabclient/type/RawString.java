package com.quarorix.liblabclient.type;

/** A response body kept as received, without JSON parsing. */
public class RawString {

    private final String value;

    public RawString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns the body unchanged, or null if built with null.
        return value;
    }
}
