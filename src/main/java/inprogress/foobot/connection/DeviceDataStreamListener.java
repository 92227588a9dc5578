/*
 * Base class whose empty callbacks cover device stream events (status, new datapoint,
 * pull-to-refresh result or failure, warm-up period), so a subclass overrides only the events it
 * needs.
 */
package inprogress.foobot.connection;

import com.quarorix.liblabclient.domain.DeviceInitPeriod;
import com.quarorix.liblabclient.domain.DeviceStatus;

import inprogress.foobot.model.Datapoint;

public class DeviceDataStreamListener {
    public void onDeviceStatus(DeviceStatus deviceStatus) {
    }

    public void onDeviceDatapoint(Datapoint datapoint) {
    }

    public void onDevicePullToRefresh(Datapoint datapoint) {
    }

    public void onDevicePullToRefreshFail(Error e) {
    }

    public void onDeviceWarmUpMessage(DeviceInitPeriod deviceInitPeriod) {
    }

}
