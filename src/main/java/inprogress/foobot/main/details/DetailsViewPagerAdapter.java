/*
 * Flattens the panel adapter's groups into one list of pager positions. When there is more than
 * one real page, it adds a fake page at each end: position 0 shows the copy of the last page and
 * the final position shows the copy of the first, which lets DetailsPanel wrap around.
 * getItemIndex and getGroupIndex convert between tab indices and pager positions with this offset
 * counted.
 */
package inprogress.foobot.main.details;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

class DetailsViewPagerAdapter extends FragmentStatePagerAdapter {

	private DetailsPanelAdapter panelAdapter;

	public DetailsViewPagerAdapter(DetailsPanelAdapter panelAdapter) {
		super(panelAdapter.getSupportFragmentManager());
		this.panelAdapter = panelAdapter;
	}

	/**
	 * Get viewpager index from tab index
	 *
	 * @param tabIndex Tab index
	 * @return Viewpager index
	 */
	public int getItemIndex(int tabIndex) {
		// Starts at 1 to skip the fake page at position 0, then adds the page count of each
		// earlier group.
		int currentIndex = 1;
		for (int i = 0; i < tabIndex; i++) {
			currentIndex += panelAdapter.getGroupItemCount(i);
		}
		return currentIndex;
	}

	/**
	 * Get tab index from viewpager index
	 *
	 * @param position Viewpager index
	 * @return Tab index
	 */
	public int getGroupIndex(int position) {
		int currentIndex = 0;
		// Maps the fake ends to their real indices. With groups of 1, 1 and 3 pages, the count is
		// 7, so position 0 becomes index 4 (tips group 2) and position 6 becomes index 0 (group
		// 0).
		int index = position == 0 ? getCount() - 3 : (position == getCount() - 1 ? 0 : position - 1);

		for(int i = 0; i < panelAdapter.getGroupCount(); i++) {
			currentIndex += panelAdapter.getGroupItemCount(i);
			if(index < currentIndex) {
				return i;
			}
		}

		// Reached only if the index lies past every group.
		return 0;
	}

	@Override
	public Fragment getItem(int position) {
		int currentIndex = 0;
		int count = getCount();
		if(position == 0) {
			// A single page gets no fake pages, so position 0 is the real page itself.
			if (count == 1) {
				return panelAdapter.getItem(0, 0);
			} else {
				return panelAdapter.getFakeLastItem();
			}
		} else if(position == count - 1) {
			return panelAdapter.getFakeFirstItem();
		} else {
			// Walks the groups in order, counting pages until it reaches the real index.
			int realPos = position - 1;
			for(int i = 0; i < panelAdapter.getGroupCount(); i++){
				for(int j = 0; j < panelAdapter.getGroupItemCount(i); j++){
					if(realPos == currentIndex){
						return panelAdapter.getItem(i, j);
					} else {
						currentIndex++;
					}
				}
			}
		}
		// Reached only for a position past all the pages.
		return null;
	}

	@Override
	public int getCount() {
		// Recounted on every call by summing the group sizes, so it reflects the panel adapter's
		// current sizes.
		int count = 0;
		for(int i = 0; i < panelAdapter.getGroupCount(); i++){
			for(int j = 0; j < panelAdapter.getGroupItemCount(i); j++){
				count++;
			}
		}
		// Add fake first and last pages for circular scrolling
		if(count > 1) {
			count += 2;
		}
		return count;
	}
}
