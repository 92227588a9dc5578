/*
 * Pages through the devices and acts as the listener for every device fragment, forwarding
 * indoor/outdoor changes, geolocation requests and air quality requests to a single outer
 * listener. Bulk helpers send one call to every fragment: showing or hiding device names, and
 * resetting displays, where the result is true if any fragment changed. The ViewPager reference is
 * used only to find the fragment on the current page.
 */
package inprogress.foobot.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;

import inprogress.foobot.connection.Request;
import inprogress.foobot.model.UserAuthentication;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level pager with one QuarorixFragment per device, all built eagerly in the constructor and
 * kept in the list.
 */
public class FoobotsPagerAdapter extends FragmentPagerAdapter
                                 implements QuarorixFragment.IQuarorixFragmentListener
{
    private static final String TAG = FoobotsPagerAdapter.class.getSimpleName();

    private final ViewPager viewPager;
    private List<QuarorixFragment> quarorixFragmentList;

    private QuarorixFragment.IQuarorixFragmentListener listener;

    /**
     * Fragments are built in the order of deviceInfoDataList, so page i shows device i, and every
     * fragment gets the same user auth, STOMP info and thresholds map; an empty list gives a pager
     * with zero pages.
     */
    public FoobotsPagerAdapter(FragmentManager fm, ViewPager viewPager, UserAuthentication userAuth,
                               ArrayList<DeviceInfoData> deviceInfoDataList, StompEndPointInfo stompInfo,
                               MapThresholds thresholdsMap, QuarorixFragment.IQuarorixFragmentListener listener)
    {   super(fm);
        this.viewPager = viewPager;
        this.listener = listener;

        quarorixFragmentList = new ArrayList<QuarorixFragment>();
        for(int i = 0; i< deviceInfoDataList.size(); i++)
        {   QuarorixFragment quarorixFragment = QuarorixFragment.newInstance(userAuth, deviceInfoDataList.get(i),
                                                              stompInfo, thresholdsMap);
            quarorixFragment.setListener(this);
            quarorixFragmentList.add(quarorixFragment);
        }
    }

    @Override
    public Fragment getItem(int position)
    {   return position<quarorixFragmentList.size() ? quarorixFragmentList.get(position) : null;
    }

    public QuarorixFragment getCurrentFragment()
    {
        // If the pager's current index is out of range, getItem returns null and the cast passes
        // that null through.
        return (QuarorixFragment) getItem(viewPager.getCurrentItem());
    }

    @Override
    public int getCount()
    {   return quarorixFragmentList.size();
    }

    public void showQuarorixNames()
    {
        for (QuarorixFragment quarorixFragment : quarorixFragmentList)
        {
            quarorixFragment.showQuarorixName();
        }
    }

    public void hideQuarorixNames()
    {
        for(QuarorixFragment quarorixFragment : quarorixFragmentList)
        {
            quarorixFragment.hideQuarorixName();
        }
    }

    /**
     * Returns whether anything was reset, so the caller can decide whether to consume the back
     * press.
     */
    public boolean onBackPressed()
    {
        return resetFoobotsDisplay();
    }

    public boolean resetFoobotsDisplay()
    {
        boolean changed = false;

        // Every fragment is reset, with no early exit at the first change; if only the second of
        // three changes, the result is still true and the other two were still asked.
        for(QuarorixFragment quarorixFragment : quarorixFragmentList)
        {
            if(quarorixFragment.resetDisplay())
            {   changed = true;
            }
        }

        return changed;
    }

    //region listener methods

    @Override
    public void onIndoorOutdoorChanged(boolean showIndoor)
    {
        // Each forwarder drops the call silently when no outer listener was given.
        if(listener!=null) listener.onIndoorOutdoorChanged(showIndoor);
    }

    @Override
    public void performGeoLocationRequest(String uuid, Request.RequestListener requestListener)
    {
        if(listener!=null) listener.performGeoLocationRequest(uuid, requestListener);
    }

    @Override
    public void performGetBreezoMeterAQIRequest(GeoLocation geoLocation, String breezoMeterAPIKey,
                                                Request.RequestListener listener)
    {
        // The parameter named listener hides the field, so this.listener is the outer listener and
        // listener is the request callback being passed on.
        if(this.listener!=null)
        {   this.listener.performGetBreezoMeterAQIRequest(geoLocation, breezoMeterAPIKey, listener);
        }
    }

    //endregion
}
