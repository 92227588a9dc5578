/*
 * Feeds the chart ViewPager one ChartFragment for each entry of a fixed measure list. The list has
 * a copy of the last measure at the front and a copy of the first at the end, so swiping wraps
 * around. It listens to the pager's page events and to every fragment's scroll events. On a page
 * change it copies the old page's list position onto the new one and reports the new measure. When
 * the pager settles on a copy page, it jumps without animation to the matching real page.
 * Fast-scroll events from the fragments are passed on to one listener set on the adapter.
 */
package inprogress.foobot.charts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.quarorix.liblabclient.domain.MapThresholds;

import inprogress.foobot.model.MeasureType;
import inprogress.foobot.view.ZoomOutPageTransformer;

import java.util.ArrayList;

public class ChartPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ChartFragment.OnFastScrollListener {

    /**
     * Real pages are positions 1 to 6. Position 0 repeats TMP from position 6, and position 7
     * repeats RAWL from position 1.
     */
    private static final ArrayList<MeasureType> sortedMeasures = new ArrayList<MeasureType>();

    static {
        sortedMeasures.add(MeasureType.TMP); // first fake item to display last correctly
        sortedMeasures.add(MeasureType.RAWL);
        sortedMeasures.add(MeasureType.VOC);
        sortedMeasures.add(MeasureType.PM);
        sortedMeasures.add(MeasureType.CO2);
        sortedMeasures.add(MeasureType.HUM);
        sortedMeasures.add(MeasureType.TMP);
        sortedMeasures.add(MeasureType.RAWL);  // last fake item to display first correctly
    }

    private ChartActivity activity;
    private ViewPager viewPager;
    /**
     * Starts at 1, the first real page; onPageSelected reads it as the page being left.
     */
    private int currentFragmentIndex = 1;
    private ArrayList<ChartFragment> fragmentList;
    private OnMeasureChangeListener onMeasureChangeListener;
    private ChartFragment.OnFastScrollListener onFastScrollListener;

    public ChartPagerAdapter(FragmentManager supportFragmentManager, ChartActivity activity, ViewPager viewPager, boolean isDangerous, MapThresholds mapThresholds) {
        super(supportFragmentManager);

        this.activity = activity;
        this.viewPager = viewPager;
        this.viewPager.setOnPageChangeListener(this);
        // A limit of 10 covers all 8 pages, so every fragment keeps its view. That keeps isCreated
        // true and the list present for scroll synchronisation.
        this.viewPager.setOffscreenPageLimit(10);
        this.viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        createFragments(isDangerous, mapThresholds);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    private void createFragments(boolean isDangerous, MapThresholds mapThresholds) {
        fragmentList = new ArrayList<ChartFragment>();
        for (final MeasureType measureType : sortedMeasures) {
            ChartFragment fragment = ChartFragment.newInstance(isDangerous, mapThresholds);
            fragment.setMeasureType(measureType);
            fragment.setOnFastScrollListener(this);
            fragmentList.add(fragment);
        }
        // The two copy pages are given no chart data.
        fragmentList.get(0).setDataLoadingEnabled(false); // Do not load data for fake item
        fragmentList.get(fragmentList.size() - 1).setDataLoadingEnabled(false); // Do not load data for fake item
    }

    public void updateThemeColor(boolean isDangerous) {
        for (ChartFragment fragment : fragmentList) {
            if (fragment.isCreated())
                fragment.updateThemeColor(isDangerous);
        }
    }

    public void refreshCharts() {
        for (ChartFragment fragment : fragmentList) {
            if (fragment.isCreated())
                fragment.notifyDataSetChanged();
        }
    }

    public boolean isListAtTop() {
        return getCurrentFragment().isListAtTop();
    }

    public ChartFragment getCurrentFragment() {
        // Uses the pager's own current item, which can differ from currentFragmentIndex while a
        // page change is being handled.
        int currentItem = viewPager.getCurrentItem();
        return fragmentList.get(currentItem);
    }

    // region ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        ChartFragment oldFragment = fragmentList.get(currentFragmentIndex);
        ChartFragment newFragment = fragmentList.get(position);
        // Runs before currentFragmentIndex is updated, so the page being left is still known.
        oldFragment.synchronizeOtherScrolling(newFragment);
        currentFragmentIndex = position;

        notifyOnMeasureChangeListener(newFragment.getMeasureType());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // On settling at 7 (the RAWL copy) it jumps to 1, and at 0 (the TMP copy) it jumps to 6.
        // The jump itself goes through onPageSelected, which carries the copy's scroll position
        // onto the real page. Any other state hides the activity menu.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int lastPosition = fragmentList.size() - 1;
            if (currentFragmentIndex == lastPosition)
                viewPager.setCurrentItem(1, false);
            else if (currentFragmentIndex == 0)
                viewPager.setCurrentItem(lastPosition - 1, false);
        } else
            activity.hideMenu();
    }

    // endregion

    public void goToLeft() {
        // From position 1 this moves onto copy page 0; the settle handler then wraps to 6.
        viewPager.setCurrentItem(currentFragmentIndex - 1);
    }

    public void goToRight() {
        viewPager.setCurrentItem(currentFragmentIndex + 1);
    }

    public void selectMeasure(MeasureType measureType, boolean smoothScroll) {
        // Searches only positions 1 to size-2, so a copy page is never chosen. A measure that is
        // not found leaves the pager unchanged.
        for (int i = 1; i < fragmentList.size() - 1; i++) { // do not select fake items
            if (fragmentList.get(i).getMeasureType() == measureType) {
                viewPager.setCurrentItem(i, smoothScroll);
                break;
            }
        }
    }

    public void scrollToTop() {
        getCurrentFragment().scrollToTop();
    }

    public void notifyOnMeasureChangeListener(MeasureType measureType) {
        if (onMeasureChangeListener != null) {
            onMeasureChangeListener.onMeasureChange(measureType);
        }
    }

    public int getFirstVisiblePosition() {
        // Returns 0 while the current page's list does not exist yet.
        return getCurrentFragment().getListView() != null ? getCurrentFragment().getListView().getFirstVisiblePosition() : 0;
    }

    public int getLastVisiblePosition() {
        return getCurrentFragment().getListView() != null ? getCurrentFragment().getListView().getLastVisiblePosition() : 0;
    }

    public void setOnMeasureChangeListener(OnMeasureChangeListener onMeasureChangeListener) {
        this.onMeasureChangeListener = onMeasureChangeListener;
    }

    // region ChartFragment.OnFastScrollListener

    @Override
    public void onFastScrollBegin() {
        // Forwards a fragment's event to the listener set on this adapter, if there is one.
        notifyFastScrollBegin();
    }

    @Override
    public void onScrollEnd() {
        notifyScrollEnd();
    }

    public void notifyFastScrollBegin() {
        if (onFastScrollListener != null) {
            onFastScrollListener.onFastScrollBegin();
        }
    }

    public void notifyScrollEnd() {
        if (onFastScrollListener != null)
            onFastScrollListener.onScrollEnd();
    }

    // endregion

    public void setOnFastScrollListener(ChartFragment.OnFastScrollListener onFastScrollListener) {
        this.onFastScrollListener = onFastScrollListener;
    }

    public static interface OnMeasureChangeListener {
        void onMeasureChange(MeasureType measureType);
    }


}
