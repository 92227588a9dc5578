/*
 * Serializable bean carrying a device description as plain fields, with a getter and a setter for
 * each and no logic of its own. Dates and periods are boxed Long values, so any of them stays null
 * until set. Nothing converts them or checks that lastSyncDate comes after installationDate.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Description of a device. installationDate and lastSyncDate are epoch seconds; initUsagePeriod
 * is the time since first use and rebootPeriod the time since the last reboot.
 */
public class DeviceInfoData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uuid;
    private String mac;
    private String name;
    private String compatibility;
    /**
     * The time zone is kept as text, and nothing here parses or checks it.
     */
    private String timezone;
    private String model;
    private String firmware;
    /**
     * This is held next to firmware as separate text, and the two are never compared here.
     */
    private String firmwareUpdate;
    private String mcuFirmware;
    /**
     * Both periods are durations, not instants, so unlike installationDate and lastSyncDate they
     * are not epoch timestamps.
     */
    private Long initUsagePeriod;
    private Long rebootPeriod;
    /**
     * The value is in epoch seconds, so multiply by 1000 before building a java.util.Date:
     * 1500000000 becomes 1500000000000 ms.
     */
    private Long installationDate;
    private Long lastSyncDate;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getCompatibility() { return compatibility; }
    public void setCompatibility(String compatibility) { this.compatibility = compatibility; }

    public String getTimezone() { return timezone; }
    public void setTimezone(String timezone) { this.timezone = timezone; }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    public String getFirmware() { return firmware; }
    public void setFirmware(String firmware) { this.firmware = firmware; }

    public String getFirmwareUpdate() { return firmwareUpdate; }
    public void setFirmwareUpdate(String firmwareUpdate) { this.firmwareUpdate = firmwareUpdate; }

    public String getMcuFirmware() { return mcuFirmware; }
    public void setMcuFirmware(String mcuFirmware) { this.mcuFirmware = mcuFirmware; }

    public Long getInitUsagePeriod() { return initUsagePeriod; }
    public void setInitUsagePeriod(Long initUsagePeriod) { this.initUsagePeriod = initUsagePeriod; }

    public Long getRebootPeriod() { return rebootPeriod; }
    public void setRebootPeriod(Long rebootPeriod) { this.rebootPeriod = rebootPeriod; }

    public Long getInstallationDate() { return installationDate; }
    public void setInstallationDate(Long installationDate) { this.installationDate = installationDate; }

    public Long getLastSyncDate() { return lastSyncDate; }
    public void setLastSyncDate(Long lastSyncDate) { this.lastSyncDate = lastSyncDate; }
}
