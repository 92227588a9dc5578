/*
 * Compound view that shows a title, a subtitle, a tab bar and a paged set of fragments, all taken
 * from a DetailsPanelAdapter. The constructor only inflates the layout and finds the header views;
 * the pager and its adapter exist only after setAdapter, which fills the header, wraps the panel
 * adapter in a DetailsViewPagerAdapter and links pager and tab bar both ways. Tapping a tab
 * scrolls to the first page of that tab's group. When a swipe settles, the panel leaves any fake
 * edge page for its real twin and highlights the tab of the page shown, and every page selection
 * sends an analytics event.
 */
package inprogress.foobot.main.details;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;

public class DetailsPanel extends LinearLayout {

	protected Tracker appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

	private final TabBar tabBar;
	private final TextView titleTextView;
	private final TextView subtitleTextView;

	private DetailsPanelAdapter adapter;

	private ViewPager viewPager;
	private DetailsViewPagerAdapter pagerAdapter;

	public DetailsPanel(Context context) {
		this(context, null);
	}

	public DetailsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_details_panel, this, true);

		tabBar = (TabBar) findViewById(R.id.details_tab_bar);
		titleTextView = (TextView) findViewById(R.id.details_panel_title);
		subtitleTextView = (TextView) findViewById(R.id.details_panel_subtitle);
	}

	public void setAdapter(DetailsPanelAdapter adapter) {
		this.adapter = adapter;
		initFromAdapter();
	}

	private void initFromAdapter() {
		titleTextView.setText(adapter.getTitle());
		subtitleTextView.setText(adapter.getSubtitle());

		// The pager is set up before the tab bar so that viewPager and pagerAdapter are assigned
		// by the time the tab listener can use them.
		initViewPager();

		initTabBar();
	}

	private void initTabBar() {
		tabBar.setTabs(adapter.getTabs(), 0);
		tabBar.setOnTabSelectedListener(new TabBar.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int tabIndex, TabCategory tabCategory) {
				// Converts the tab index to a pager position with the fake page at 0 counted: in
				// the global adapter, tab 1 (status) maps to 1 + 1 = 2.
				viewPager.setCurrentItem(pagerAdapter.getItemIndex(tabIndex), true);
			}
		});
	}

	private void initViewPager() {
		pagerAdapter = new DetailsViewPagerAdapter(adapter);
		viewPager = (ViewPager) findViewById(R.id.details_view_pager);
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		// Position 1 is the first real page, since position 0 holds the fake copy of the last
		// page.
		viewPager.setCurrentItem(1, false);

		// Clearing first keeps listeners from piling up when setAdapter is called more than once
		// on the same panel.
		viewPager.clearOnPageChangeListeners();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Starts at 1 to match the initial page set above, which was set before this listener
			// was attached and so was never reported to it.
			private int currentPage = 1;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				Log.i("Analytics", "Show Help Page " + position);
				// The event uses the raw pager position, so fake edge pages are reported under
				// their own positions.
				appTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Show")
						.setAction("Help Page " + position)
						.build());
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Jumping only once the scroll settles keeps the swap invisible. With six pages,
				// landing on 0 moves to 4 and landing on 5 moves to 1.
				if(state == ViewPager.SCROLL_STATE_IDLE) {
					// Jump from the fake edge pages to their real counterparts
					if(currentPage == 0) {
						// getCount() - 2 is the last real page, the one the fake page at 0 copies.
						viewPager.setCurrentItem(pagerAdapter.getCount() - 2, false);
					}else if(currentPage == pagerAdapter.getCount() - 1) {
						viewPager.setCurrentItem(1, false);
					}
					// getGroupIndex also maps the fake positions to the right groups, so the tab
					// is correct even if currentPage still holds a fake position here.
					tabBar.selectTab(pagerAdapter.getGroupIndex(currentPage));
				}
			}
		});
	}
}
