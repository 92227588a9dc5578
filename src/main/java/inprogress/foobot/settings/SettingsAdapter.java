/*
 * Feeds an ExpandableListView with one row per settings section, where each row is a SettingsGroup
 * that supplies its own label, icon, expandability and child view. The groups are built once in
 * the constructor: one per device in the list, then fixed sections for adding a device, language,
 * temperature, account, help and legal. Group row views are inflated and styled here, while each
 * group's single child view comes from the group itself. Device groups can later be refreshed or
 * reselected by MAC address, and either change redraws the list.
 */
package inprogress.foobot.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceInfoData;

import inprogress.foobot.R;
import inprogress.foobot.helpers.TemperatureUnit;
import inprogress.foobot.view.DangerousStyleableHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseExpandableListAdapter {

    /**
     * Passed to every group and used to style freshly inflated row views; it stays fixed for the
     * adapter's lifetime.
     */
    private final boolean isDangerous;

    private final ArrayList<DeviceInfoData> deviceInfoDataList;
    private final String selectedDeviceMac;

    private final String lang;
    private final TemperatureUnit temperatureUnit;
    private final String userName;
    private final String password;

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<SettingsGroup> groups;

    private final ExpandableListView expandableListView;
    private final QuarorixSettingsGroup.Listener quarorixSettingsListener;
    private final AddQuarorixSettingsGroup.OnAddQuarorixClickListener onAddQuarorixClickListener;
    private final LanguageSettingsGroup.OnLanguageChangeListener onLanguageChangeListener;
    private final TemperatureSettingsGroup.OnTemperatureChangeListener onTemperatureChangeListener;
    private final HelpSettingsGroup.Listener helpSettingsListener;
    private final LegalSettingsGroup.Listener legalSettingsListener;
    private final AccountSettingsGroup.OnAccountCredentialsChangeListener onAccountCredentialsChangeListener;

    public SettingsAdapter(ExpandableListView expandableListView, boolean isDangerous,
                           ArrayList<DeviceInfoData> deviceInfoDataList, String selectedDeviceMac,
                           String lang, TemperatureUnit temperatureUnit, String userName, String password,
                           LayoutInflater layoutInflater, Context context,
                           QuarorixSettingsGroup.Listener quarorixSettingsListener,
                           AddQuarorixSettingsGroup.OnAddQuarorixClickListener onAddQuarorixClickListener,
                           LanguageSettingsGroup.OnLanguageChangeListener onLanguageChangeListener,
                           TemperatureSettingsGroup.OnTemperatureChangeListener onTemperatureChangeListener,
                           HelpSettingsGroup.Listener helpSettingsListener,
                           LegalSettingsGroup.Listener legalSettingsListener,
                           AccountSettingsGroup.OnAccountCredentialsChangeListener onAccountCredentialsChangeListener) {
        this.isDangerous = isDangerous;
        this.deviceInfoDataList = deviceInfoDataList;
        this.selectedDeviceMac = selectedDeviceMac;
        this.lang = lang;
        this.temperatureUnit = temperatureUnit;
        this.userName = userName;
        this.password = password;
        this.groups = new ArrayList<SettingsGroup>();
        this.expandableListView = expandableListView;
        this.layoutInflater = layoutInflater;
        this.context = context;
        this.quarorixSettingsListener = quarorixSettingsListener;
        this.onAddQuarorixClickListener = onAddQuarorixClickListener;
        this.onLanguageChangeListener = onLanguageChangeListener;
        this.onTemperatureChangeListener = onTemperatureChangeListener;
        this.onAccountCredentialsChangeListener = onAccountCredentialsChangeListener;
        this.helpSettingsListener = helpSettingsListener;
        this.legalSettingsListener = legalSettingsListener;
        // Groups are built from the device list as it is at construction. Later changes to
        // deviceInfoDataList do not add or remove groups.
        initGroups();
    }

    private void initGroups() {
        for (int i = 0; i < deviceInfoDataList.size(); i++) {
            String mac = deviceInfoDataList.get(i).getMac();
            // A device is marked selected only when its MAC is non-null and equals
            // selectedDeviceMac, so a null selectedDeviceMac selects no device.
            boolean selected = mac != null && mac.equals(selectedDeviceMac);
            groups.add(new QuarorixSettingsGroup(deviceInfoDataList.get(i), selected, layoutInflater, context, isDangerous, quarorixSettingsListener));
        }
        // The fixed sections follow the devices. With two devices there are eight groups:
        // positions 0 and 1 are the devices, 2 is the add-device row, and 7 is legal.
        groups.add(new AddQuarorixSettingsGroup(layoutInflater, context, isDangerous, onAddQuarorixClickListener));
        // The language group is the only one that receives the adapter itself.
        groups.add(new LanguageSettingsGroup(this, layoutInflater, context, isDangerous, onLanguageChangeListener, lang));
        groups.add(new TemperatureSettingsGroup(layoutInflater, context, isDangerous, onTemperatureChangeListener, temperatureUnit));
        groups.add(new AccountSettingsGroup(layoutInflater, context, isDangerous, onAccountCredentialsChangeListener, userName, password));
        groups.add(new HelpSettingsGroup(layoutInflater, context, isDangerous, helpSettingsListener));
        groups.add(new LegalSettingsGroup(layoutInflater, context, isDangerous, legalSettingsListener));

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Each group decides how a click on its row is handled. Returning true consumes
                // the click, so the list does not expand or collapse the row; the base
                // SettingsGroup returns false.
                SettingsGroup group = (SettingsGroup) getGroup(groupPosition);
                return group.onGroupItemClick();
            }
        });
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An expandable group has exactly one child, which is the view the group builds itself;
        // any other group has none.
        return groups.get(groupPosition).isExpandable() ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There are no child data objects, because getChildView asks the group for its view
        // instead.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, and they stay stable because the group list is only filled in
        // initGroups and never reordered.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only child position 0 is used, so a child id is the group position times 100; for
        // example, group 3 gives 300.
        return groupPosition * 100 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SettingsGroup group = groups.get(groupPosition);
        // Row views are recycled, so the dangerous style is applied only on inflation. The icon,
        // label and indicator below are rebound on every call because a recycled row may have
        // shown another group.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.settings_group, null);

            DangerousStyleableHelper.updateViewDangerousStyleRecursive((ViewGroup) convertView, isDangerous);
        }

        ImageView groupExpandedIndicator = (ImageView) convertView.findViewById(R.id.settings_group_expanded_indicator);
        // A non-expandable group always shows the collapsed indicator, even if the list reports it
        // as expanded.
        groupExpandedIndicator.setBackgroundResource(group.isExpandable() && isExpanded ? R.drawable.settings_group_expanded_indicator : R.drawable.settings_group_not_expanded_indicator);
        ImageView groupIcon = (ImageView) convertView.findViewById(R.id.settings_group_icon);
        groupIcon.setBackgroundResource(group.getIcon());

        TextView groupLabel = (TextView) convertView.findViewById(R.id.settings_group_label);
        groupLabel.setText(group.getLabel());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SettingsGroup group = groups.get(groupPosition);

        // convertView is ignored and the group's own view is returned instead. A group that caches
        // its view, as TemperatureSettingsGroup does, therefore keeps its widget state across
        // redraws.
        return group.getChildView();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Finds the device group by MAC, hands it the new data and redraws the list. Data whose MAC
     * matches no group changes nothing.
     */
    public void updateQuarorix(DeviceInfoData deviceInfoData) {
        for (SettingsGroup group : groups) {
            if (group instanceof QuarorixSettingsGroup) {
                QuarorixSettingsGroup quarorixSettingsGroup = (QuarorixSettingsGroup) group;
                // A device whose MAC is null is never matched; only the first match is updated.
                String mac = quarorixSettingsGroup.getDeviceInfoData().getMac();
                if (mac != null && mac.equals(deviceInfoData.getMac())) {
                    quarorixSettingsGroup.updateQuarorixData(deviceInfoData);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Updates every device group's selection first and then redraws the list once.
     */
    public void updateSelectedQuarorix(DeviceInfoData selectedDeviceInfoData) {
        for (SettingsGroup group : groups) {
            if (group instanceof QuarorixSettingsGroup) {
                QuarorixSettingsGroup quarorixSettingsGroup = (QuarorixSettingsGroup) group;
                // Selection is exclusive: every device group is reset, and only MAC matches are
                // set to selected; as in initGroups, a device whose MAC is null is never selected.
                String mac = quarorixSettingsGroup.getDeviceInfoData().getMac();
                quarorixSettingsGroup.setSelected(mac != null && mac.equals(selectedDeviceInfoData.getMac()));
            }
        }

        notifyDataSetChanged();
    }

}
