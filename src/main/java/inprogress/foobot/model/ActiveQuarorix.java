/*
 * Keeps the one device the app currently treats as active in a static field, built from a
 * DeviceInfoData received from the lab client library. setInstance(Context, DeviceInfoData)
 * creates the object, converts the epoch-second dates to Calendar values and saves the device uuid
 * in preferences. getInstance then hands the same object to every caller until it is replaced or
 * cleared. A separate static slot holds a temporary uuid that the instance logic never reads or
 * writes. Two objects count as equal when their uuids match, whatever their other fields hold.
 */
package inprogress.foobot.model;

import android.content.Context;
import android.util.Log;

import com.quarorix.liblabclient.domain.DeviceInfoData;

import inprogress.foobot.helpers.Preferences;

import java.io.Serializable;
import java.util.Calendar;

public class ActiveQuarorix implements Serializable {

    private static final String TAG = ActiveQuarorix.class.getSimpleName();
    /**
     * Shared by the whole process; it is null until a setInstance overload stores a value, and
     * null again after setInstance(context, null).
     */
    private static ActiveQuarorix instance = null;
    /**
     * Set and read only through the static accessors; setting or clearing the active instance
     * leaves it as it is.
     */
    private static String tmpUuid = null;

    private String ipAddress;
    private String uuid;
    private String name;
    private String mac;
    private String compatibility;
    private String firmware;
    private String firmwareUpdate;
    private String mcuFirmware;
    private String timeZone;
    private String model;
    private Calendar installationDate;
    private Calendar lastSyncDate;
    private long initUsagePeriod;
    private DeviceInfoData deviceInfoData;

    /**
     * Copies each field out of the device info, so later edits through the setters change this
     * object only; the info object itself is also kept for getDeviceInfoData.
     */
    private ActiveQuarorix(DeviceInfoData deviceInfoData) {
        Log.w("BIGINT INSTANCE ACTIVE", "New active quarorix (NAME: " + deviceInfoData.getName() + ", uuid: " + deviceInfoData.getUuid() + ")");

        this.uuid = deviceInfoData.getUuid();
        this.name = deviceInfoData.getName();
        this.mac = deviceInfoData.getMac();
        this.name = deviceInfoData.getName();
        this.compatibility = deviceInfoData.getCompatibility();
        this.firmware = deviceInfoData.getFirmware();
        this.firmwareUpdate = deviceInfoData.getFirmwareUpdate();
        this.mcuFirmware = deviceInfoData.getMcuFirmware();
        this.mac = deviceInfoData.getMac();
        this.timeZone = deviceInfoData.getTimezone();
        this.model = deviceInfoData.getModel();
        // A missing period becomes 0, so getInitUsagePeriod never has to handle null.
        this.initUsagePeriod = deviceInfoData.getInitUsagePeriod() == null ? 0 : deviceInfoData.getInitUsagePeriod();
        if (deviceInfoData.getInstallationDate() != null) {
            this.installationDate = Calendar.getInstance();
            // The device reports seconds since the epoch; multiplying by 1000 gives the
            // milliseconds Calendar expects, so 1500000000 becomes 1500000000000.
            this.installationDate.setTimeInMillis(deviceInfoData.getInstallationDate() * 1000);
        } else
            this.installationDate = null;
        // Same conversion as the installation date; a missing value leaves the field null rather
        // than set to the current time.
        if (deviceInfoData.getLastSyncDate() != null) {
            this.lastSyncDate = Calendar.getInstance();
            this.lastSyncDate.setTimeInMillis(deviceInfoData.getLastSyncDate() * 1000);
        } else
            this.lastSyncDate = null;
        // Setters on this class do not write back to this object, so it can differ from the copied
        // fields after they change.
        this.deviceInfoData = deviceInfoData;
    }

    public static String getTmpUuid() {
        return tmpUuid;
    }

    public static void setTmpUuid(String uuid) {
        tmpUuid = uuid;
    }

    /**
     * A non-null device becomes the active one and its uuid is persisted under
     * "active_quarorix_uuid"; null only clears the in-memory instance and leaves the stored
     * preference untouched.
     */
    public static void setInstance(Context context, DeviceInfoData deviceInfoData) {
        if (deviceInfoData != null) {
            Log.w("BIGINT INSTANCE SET", deviceInfoData.toString());
            instance = new ActiveQuarorix(deviceInfoData);
            Preferences.setPreference(context, "active_quarorix_uuid", deviceInfoData.getUuid());
        } else
            instance = null;
    }

    public static ActiveQuarorix getInstance() {
        return instance;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setCompatibility(String compatibility) {
        this.compatibility = compatibility;
    }

    public String getCompatibility() {
        return compatibility;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Accepts an int and widens it to the long field.
     */
    public void setInitUsagePeriod(int initUsagePeriod) {
        this.initUsagePeriod = initUsagePeriod;
    }

    public long getInitUsagePeriod() {
        return initUsagePeriod;
    }

    /**
     * Takes epoch seconds like the constructor; the value is unboxed, so null is not accepted
     * here, unlike with the Calendar overload.
     */
    public void setInstallationDate(Long installationDate) {
        this.installationDate = Calendar.getInstance();
        this.installationDate.setTimeInMillis(installationDate * 1000);
    }

    public Calendar getInstallationDate() {
        return installationDate;
    }

    /**
     * Replaces the shared instance directly, with no Context, so unlike setInstance(Context,
     * DeviceInfoData) nothing is written to preferences.
     */
    public static void setInstance(ActiveQuarorix instance) {
        ActiveQuarorix.instance = instance;
    }


    /**
     * Stores the Calendar as given, so later changes to that Calendar show up here.
     */
    public void setInstallationDate(Calendar installationDate) {
        this.installationDate = installationDate;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getFirmwareUpdate() {
        return firmwareUpdate;
    }

    public void setFirmwareUpdate(String firmwareUpdate) {
        this.firmwareUpdate = firmwareUpdate;
    }

    public String getMcuFirmware() {
        return mcuFirmware;
    }

    public void setMcuFirmware(String mcuFirmware) {
        this.mcuFirmware = mcuFirmware;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Calendar getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Calendar lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public DeviceInfoData getDeviceInfoData() {
        return deviceInfoData;
    }

    @Override
    public String toString() {
        // Lists the copied fields only; the kept DeviceInfoData is left out.
        return "ActiveQuarorix{" +
                "uuid='" + uuid + '\'' +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", installationDate=" + installationDate +
                ", initUsagePeriod=" + initUsagePeriod +
                ", timeZone='" + timeZone + '\'' +
                ", compatibility='" + compatibility + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", firmware='" + firmware + '\'' +
                ", firmwareUpdate='" + firmwareUpdate + '\'' +
                ", mcuFirmware='" + mcuFirmware + '\'' +
                ", model='" + model + '\'' +
                ", lastSyncDate=" + lastSyncDate +
                '}';
    }

    /**
     * Only the uuid decides equality, so two snapshots of one device with different names or
     * firmware are equal. Two objects with null uuids are also equal, and an object of a different
     * class never is.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (!(o == null || getClass() != o.getClass())) {
            ActiveQuarorix that = (ActiveQuarorix) o;

            if (uuid != null ? uuid.equals(that.uuid) : that.uuid == null) {
                result = true;
            }
        }
        return result;
    }
}
