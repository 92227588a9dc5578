package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Progress of a device warm-up: periodType "init" or "reboot", and the step reached. */
public class DeviceInitPeriod implements Serializable {

    /**
     * Fixed explicitly for serialization.
     */
    private static final long serialVersionUID = 1L;

    public String uuid;
    /**
     * Plain text, so values other than "init" and "reboot" are not rejected.
     */
    public String periodType;
    public long stepReached;
}
