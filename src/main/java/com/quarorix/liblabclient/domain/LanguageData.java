package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Language of a user (en, fr, ...). */
public class LanguageData implements Serializable {

    /**
     * Fixed so serialized copies still load after fields are added.
     */
    private static final long serialVersionUID = 1L;
}
