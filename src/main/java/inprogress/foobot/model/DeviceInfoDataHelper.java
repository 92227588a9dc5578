/*
 * Compares and copies DeviceInfoData objects and answers whether a device supports certain
 * features. copyTo is the single place that lists the copied fields, and clone reuses it on a
 * fresh object. The support checks return true for every device, whatever its model or firmware.
 */
package inprogress.foobot.model;

import com.quarorix.liblabclient.domain.DeviceInfoData;

public class DeviceInfoDataHelper {

    private static final String STOMP_MIN_MODEL_VERSION = "0";

    private static final String PTR_MIN_MODEL_VERSION = "3.2.0";
    private static final String PTR_MIN_FIRMWARE_VERSION = "1.1.19";

    private static final String PATATE_MIN_MODEL_VERSION = "3.2.0";
    private static final String PATATE_MIN_FIRMWARE_VERSION = "1.1.24";
    private static final String PATATE_MIN_MCU_FIRMWARE_VERSION = "1.1.16";

    /**
     * Compares name, MAC, compatibility, timezone, firmware, pending firmware update, MCU
     * firmware, initial usage period, installation date, model, reboot period and last sync date,
     * each null-safe. The uuid is not among them, so two infos that differ only in uuid compare
     * equal. Both arguments must be non-null.
     */
    public static boolean equals(DeviceInfoData lhs, DeviceInfoData rhs) {
        return ((lhs.getName() == null && rhs.getName() == null) || (lhs.getName() != null && rhs.getName() != null && lhs.getName().equals(rhs.getName())))
                && ((lhs.getMac() == null && rhs.getMac() == null) || (lhs.getMac() != null && rhs.getMac() != null && lhs.getMac().equals(rhs.getMac())))
                && ((lhs.getCompatibility() == null && rhs.getCompatibility() == null) || (lhs.getCompatibility() != null && rhs.getCompatibility() != null && lhs.getCompatibility().equals(rhs.getCompatibility())))
                && ((lhs.getTimezone() == null && rhs.getTimezone() == null) || (lhs.getTimezone() != null && rhs.getTimezone() != null && lhs.getTimezone().equals(rhs.getTimezone())))
                && ((lhs.getFirmware() == null && rhs.getFirmware() == null) || (lhs.getFirmware() != null && rhs.getFirmware() != null && lhs.getFirmware().equals(rhs.getFirmware())))
                && ((lhs.getFirmwareUpdate() == null && rhs.getFirmwareUpdate() == null) || (lhs.getFirmwareUpdate() != null && rhs.getFirmwareUpdate() != null && lhs.getFirmwareUpdate().equals(rhs.getFirmwareUpdate())))
                && ((lhs.getMcuFirmware() == null && rhs.getMcuFirmware() == null) || (lhs.getMcuFirmware() != null && rhs.getMcuFirmware() != null && lhs.getMcuFirmware().equals(rhs.getMcuFirmware())))
                && ((lhs.getInitUsagePeriod() == null && rhs.getInitUsagePeriod() == null) || (lhs.getInitUsagePeriod() != null && rhs.getInitUsagePeriod() != null && lhs.getInitUsagePeriod().equals(rhs.getInitUsagePeriod())))
                && ((lhs.getInstallationDate() == null && rhs.getInstallationDate() == null) || (lhs.getInstallationDate() != null && rhs.getInstallationDate() != null && lhs.getInstallationDate().equals(rhs.getInstallationDate())))
                && ((lhs.getModel() == null && rhs.getModel() == null) || (lhs.getModel() != null && rhs.getModel() != null && lhs.getModel().equals(rhs.getModel())))
                && ((lhs.getRebootPeriod() == null && rhs.getRebootPeriod() == null) || (lhs.getRebootPeriod() != null && rhs.getRebootPeriod() != null && lhs.getRebootPeriod().equals(rhs.getRebootPeriod())))
                && ((lhs.getLastSyncDate() == null && rhs.getLastSyncDate() == null) || (lhs.getLastSyncDate() != null && rhs.getLastSyncDate() != null && lhs.getLastSyncDate().equals(rhs.getLastSyncDate())));
    }

    /**
     * Allocates a new object and fills it through copyTo, so it carries exactly the fields copyTo
     * lists.
     */
    public static DeviceInfoData clone(DeviceInfoData deviceInfoData) {
        DeviceInfoData clonedDeviceInfoData = new DeviceInfoData();

        return copyTo(deviceInfoData, clonedDeviceInfoData);
    }

    /**
     * Writes each listed field of from onto to, uuid included, overwriting what to held, and
     * returns to so calls can be chained; both arguments must be non-null.
     */
    public static DeviceInfoData copyTo(DeviceInfoData from, DeviceInfoData to) {
        to.setMac(from.getMac());
        to.setName(from.getName());
        to.setUuid(from.getUuid());
        to.setCompatibility(from.getCompatibility());
        to.setTimezone(from.getTimezone());
        to.setFirmware(from.getFirmware());
        to.setFirmwareUpdate(from.getFirmwareUpdate());
        to.setMcuFirmware(from.getMcuFirmware());
        to.setInitUsagePeriod(from.getInitUsagePeriod());
        to.setInstallationDate(from.getInstallationDate());
        to.setModel(from.getModel());
        to.setRebootPeriod(from.getRebootPeriod());
        to.setLastSyncDate(from.getLastSyncDate());
        return to;
    }

    /**
     * Always true; the argument is not read, so even null gives true.
     */
    public static boolean hasStompSupport(DeviceInfoData deviceInfoData) {
        return true;
    }

    /**
     * Like hasStompSupport, true for any argument.
     */
    public static boolean hasPullToRefreshSupport(DeviceInfoData deviceInfoData) {
        return true;
    }

    /**
     * Also true for any argument.
     */
    public static boolean hasPatateModeSupport(DeviceInfoData deviceInfoData) {
        return true;
    }
}
