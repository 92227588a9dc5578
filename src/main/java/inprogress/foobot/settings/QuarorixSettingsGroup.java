/*
 * Builds one expandable settings row for a device, with a label and icon taken from the current
 * device data and selection flag. The child view is inflated on the first getChildView call and
 * then reused; each of its four entries forwards a click to the listener together with the device
 * data held at that moment. The switch entry's visibility follows the selected flag: getChildView
 * and setSelected both refresh it, and it is left alone while no view exists.
 */
package inprogress.foobot.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.quarorix.liblabclient.domain.DeviceInfoData;

import inprogress.foobot.R;
import inprogress.foobot.view.DangerousStyleableHelper;

/**
 * One settings row per device, labelled with its name; the icon marks the active device. It
 * expands into entries to switch to the device, edit its settings, its notifications and its
 * connected devices.
 */
public class QuarorixSettingsGroup extends SettingsGroup {

    /**
     * Replaced by updateQuarorixData; the click handlers read this field when clicked, so they
     * pass the latest data.
     */
    private DeviceInfoData deviceInfoData;
    private boolean selected;
    private final Listener listener;
    /**
     * Null until the first getChildView call, then reused so the listeners and styling are set up
     * only once.
     */
    private View view;

    public QuarorixSettingsGroup(DeviceInfoData deviceInfoData, boolean selected, LayoutInflater layoutInflater,
                                 Context context, boolean isDangerous, Listener listener) {
        super(layoutInflater, context, isDangerous);
        this.deviceInfoData = deviceInfoData;
        this.selected = selected;
        this.listener = listener;
    }

    @Override
    public String getLabel() {
        // A missing name gives an empty label rather than null.
        return deviceInfoData.getName() != null ? deviceInfoData.getName() : "";
    }

    @Override
    public int getIcon() {
        return selected ? R.drawable.settings_ic_quarorix_selected : R.drawable.settings_ic_quarorix;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public View getChildView() {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.settings_group_quarorix, null);
            view.findViewById(R.id.settings_quarorix_switch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, a click on any entry does nothing.
                    if (listener != null) {
                        listener.onSwitchToQuarorix(deviceInfoData);
                    }
                }
            });
            view.findViewById(R.id.settings_quarorix_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGoToQuarorixSettings(deviceInfoData);
                    }
                }
            });
            view.findViewById(R.id.settings_quarorix_notifications).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGoToQuarorixNotifications(deviceInfoData);
                    }
                }
            });
            view.findViewById(R.id.settings_quarorix_connected_devices).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGoToQuarorixConnectedDevices(deviceInfoData);
                    }
                }
            });
            // Runs only once, when the view is created, and walks the whole inflated tree.
            DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
        }
        // Runs on every call, so a selection change made before the view existed still shows.
        updateSwitchEntry();
        return view;
    }

    /**
     * The active device has nothing to switch to.
     */
    private void updateSwitchEntry() {
        // Before inflation there is nothing to hide; getChildView applies the flag later.
        if (view != null) {
            view.findViewById(R.id.settings_quarorix_switch).setVisibility(selected ? View.GONE : View.VISIBLE);
        }
    }

    public DeviceInfoData getDeviceInfoData() {
        return deviceInfoData;
    }

    public void updateQuarorixData(DeviceInfoData deviceInfoData) {
        // The inflated view is not refreshed here; only later reads of the field see the new data.
        this.deviceInfoData = deviceInfoData;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // Updates an already inflated view at once.
        updateSwitchEntry();
    }

    public interface Listener {
        void onSwitchToQuarorix(DeviceInfoData deviceInfoData);

        void onGoToQuarorixSettings(DeviceInfoData deviceInfoData);

        void onGoToQuarorixNotifications(DeviceInfoData deviceInfoData);

        void onGoToQuarorixConnectedDevices(DeviceInfoData deviceInfoData);
    }
}
