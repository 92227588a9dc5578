package com.quarorix.liblabclient.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Encoding helpers. */
public final class Cypher {

    private Cypher() {
    }

    /**
     * Form-encodes the text as UTF-8: "a b@c.com" gives "a+b%40c.com". Null stays null.
     */
    public static String UrlEncodeUTF8(String sText) {
        // Null passes through instead of failing, so optional values need no check.
        if (sText == null) {
            return null;
        }
        try {
            return URLEncoder.encode(sText, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every JVM must support UTF-8, so this cannot happen.
            throw new IllegalStateException(ex);
        }
    }
}
