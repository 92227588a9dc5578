/*
 * Sensor adapter for the global index with a live-readings group added in front of the status and
 * tips groups. Group 0 is a single live-status page, and every higher group index is shifted down
 * by one and passed to the parent. The fake first page becomes a second live-status fragment,
 * because live status is now the first real page. Both live-status fragments are registered for
 * data updates so they show the same readings.
 */
package inprogress.foobot.main.details;

import android.support.v4.app.Fragment;

import com.quarorix.liblabclient.domain.DeviceInfoData;

import inprogress.foobot.R;
import inprogress.foobot.main.GaugesFragment;
import inprogress.foobot.main.SensorThresholds;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.MeasureType;

import java.util.Arrays;

public class GlobalDetailsPanelAdapter extends SensorDetailsPanelAdapter {

	protected LiveStatusFragment liveStatusFragment;

	public GlobalDetailsPanelAdapter(GaugesFragment gaugesFragment, Datapoint lastDatapoint, DeviceInfoData deviceInfoData) {
		super(gaugesFragment,
				R.string.sensor_status_global_title,
				R.string.based_on_integrated_sensor,
				SensorThresholds.GLOBAL_INDEX,
				MeasureType.RAWL,
				lastDatapoint.getGlobalIndex().getValue().floatValue(),
				deviceInfoData,
				R.array.tips_global_index);

		liveStatusFragment = LiveStatusFragment.newInstance(lastDatapoint);
		// A separate instance fills the fake page after the last real page, so the same fragment
		// is not placed at two pager positions.
		LiveStatusFragment fakeLiveStatusFragment = LiveStatusFragment.newInstance(lastDatapoint);

		gaugesFragment.addOnLastDataLoadedListener(liveStatusFragment);
		gaugesFragment.addOnLastDataLoadedListener(fakeLiveStatusFragment);

		fakeFirstItem = fakeLiveStatusFragment;

		// The parent's getGroupCount returns tabs.size(), so replacing the list gives three
		// groups.
		tabs = Arrays.asList(TabCategory.LIVE, TabCategory.STATUS, TabCategory.TIPS);
	}

	@Override
	public int getGroupItemCount(int groupIndex) {
		if (groupIndex == 0) {
			return 1;
		} else {
			// For example, group 2 becomes parent group 1, the tips group.
			return super.getGroupItemCount(groupIndex - 1);
		}
	}

	@Override
	public Fragment getItem(int groupIndex, int itemIndex) {
		if (groupIndex == 0) {
			return liveStatusFragment;
		} else {
			return super.getItem(groupIndex - 1, itemIndex);
		}
	}
}
