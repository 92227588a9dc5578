/*
 * Abstract source of the panel's content: header text, the tab list, and pages arranged in groups,
 * one group per tab, addressed by group and item index. It also supplies two extra fragments for
 * the pager's wrap-around ends, plus the fragment manager that the pager adapter is built on.
 */
package inprogress.foobot.main.details;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public abstract class DetailsPanelAdapter {

	protected final FragmentManager fragmentManager;

	public DetailsPanelAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public FragmentManager getSupportFragmentManager() {
		return fragmentManager;
	}

	public abstract int getGroupCount();
	public abstract int getGroupItemCount(int groupIndex);
	public abstract String getTitle();
	public abstract String getSubtitle();

	/**
	 * The fake last item is shown before the first real page, and the fake first item after the
	 * last real page.
	 */
	public abstract Fragment getFakeLastItem();
	public abstract Fragment getFakeFirstItem();

	public abstract Fragment getItem(int groupIndex, int itemIndex);

	public abstract List<TabCategory> getTabs();
}
