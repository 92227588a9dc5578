/*
 * Single-page adapter for outdoor pollution: one status tab, holding one status fragment built
 * from the given index with SensorThresholds.BREEZOMETER and no measure type. The title and
 * subtitle are resolved once from resources. Since there is exactly one page, the pager adds no
 * fake ends.
 */
package inprogress.foobot.main.details;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import inprogress.foobot.R;
import inprogress.foobot.main.SensorThresholds;

import java.util.Collections;
import java.util.List;

public class OutdoorDetailsPanelAdapter extends DetailsPanelAdapter {

	protected Context context;
	protected String title;
	protected String subtitle;
	protected SensorStatusFragment statusFragment;
	protected List<TabCategory> tabs;

	public OutdoorDetailsPanelAdapter(FragmentManager fm,
									  Context context,
									  int breezometerIndex) {
		super(fm);

		title = context.getString(R.string.localized_outdoor_pollution);
		subtitle = context.getString(R.string.powered_by_breezometer);

		statusFragment = SensorStatusFragment.newInstance(SensorThresholds.BREEZOMETER, null, breezometerIndex);

		tabs = Collections.singletonList(TabCategory.STATUS);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public int getGroupCount() {
		return tabs.size();
	}

	@Override
	public int getGroupItemCount(int groupIndex) {
		// With one tab of one page, the pager count is 1.
		return 1;
	}

	@Override
	public List<TabCategory> getTabs() {
		return tabs;
	}

	@Override
	public Fragment getItem(int groupIndex, int itemIndex) {
		// Returns the one status fragment whatever indices are passed.
		return statusFragment;
	}

	@Override
	public Fragment getFakeFirstItem() {
		// Not requested by DetailsViewPagerAdapter when there is a single page, because it then
		// returns getItem(0, 0) for position 0.
		return null;
	}

	@Override
	public Fragment getFakeLastItem() {
		return null;
	}
}
