/*
 * Compares and copies DeviceData objects using only their name, uuid, user id and MAC address.
 */
package inprogress.foobot.model;

import com.quarorix.liblabclient.domain.DeviceData;

public class DeviceDataHelper {
    /**
     * Each of the four fields matches when both are null or both are equal; both arguments must be
     * non-null.
     */
    public static boolean equals(DeviceData lhs, DeviceData rhs) {
        return ((lhs.getName() == null && rhs.getName() == null) || (lhs.getName() != null && rhs.getName() != null && lhs.getName().equals(rhs.getName())))
                && ((lhs.getUuid() == null && rhs.getUuid() == null) || (lhs.getUuid() != null && rhs.getUuid() != null && lhs.getUuid().equals(rhs.getUuid())))
                && ((lhs.getUserId() == null && rhs.getUserId() == null) || (lhs.getUserId() != null && rhs.getUserId() != null && lhs.getUserId().equals(rhs.getUserId())))
                && ((lhs.getMac() == null && rhs.getMac() == null) || (lhs.getMac() != null && rhs.getMac() != null && lhs.getMac().equals(rhs.getMac())));
    }

    /**
     * Returns a new DeviceData holding the same four values, so setters on the copy leave the
     * source unchanged; its other fields hold whatever a new DeviceData starts with.
     */
    public static DeviceData clone(DeviceData deviceData) {
        DeviceData clonedDeviceData = new DeviceData();
        clonedDeviceData.setMac(deviceData.getMac());
        clonedDeviceData.setUuid(deviceData.getUuid());
        clonedDeviceData.setUserId(deviceData.getUserId());
        clonedDeviceData.setName(deviceData.getName());
        return clonedDeviceData;
    }

}
