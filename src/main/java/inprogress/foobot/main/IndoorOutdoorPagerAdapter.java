/*
 * Inner pager for one device page. The gauges fragment, built in the constructor, is always page
 * 0, and an outdoor fragment becomes page 1 only after createOutdoorFragment is called with a
 * location. The page count follows whether the outdoor fragment exists, and air quality requests
 * from the outdoor side go to the listener set with setListener, if any.
 */
package inprogress.foobot.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;

import inprogress.foobot.connection.Request;
import inprogress.foobot.model.UserAuthentication;

public class IndoorOutdoorPagerAdapter extends FragmentPagerAdapter
                                       implements OutdoorFragment.Listener
{
    GaugesFragment gaugesFragment;
    OutdoorFragment outdoorFragment;
    private final UserAuthentication userAuth;
    private final DeviceInfoData deviceInfoData;
    private OutdoorFragment.Listener listener;

    public IndoorOutdoorPagerAdapter(FragmentManager childFragmentManager, UserAuthentication userAuth,
                                     DeviceInfoData deviceInfoData, StompEndPointInfo stompInfo,
                                     MapThresholds thresholdsMap)
    {   super(childFragmentManager);
        gaugesFragment = GaugesFragment.newInstance(userAuth, deviceInfoData, stompInfo, thresholdsMap);
        this.userAuth = userAuth;
        this.deviceInfoData = deviceInfoData;
    }

    public void createOutdoorFragment(GeoLocation geoLocation)
    {
        this.outdoorFragment = OutdoorFragment.newInstance(userAuth, deviceInfoData, geoLocation);
        // notifyDataSetChanged makes the pager read getCount again, which now reports 2, so the
        // outdoor page appears; a second call reassigns the field with a new fragment.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position)
    {
        // Any position other than 0 returns the outdoor fragment, which is null until
        // createOutdoorFragment runs; getCount keeps the pager from asking for position 1 before
        // then.
        return position==0 ? gaugesFragment : outdoorFragment;
    }

    @Override
    public void performGetBreezoMeterAQIRequest(GeoLocation geoLocation, String breezoMeterAPIKey,
                                                Request.RequestListener listener)
    {
        // Dropped when no listener has been set.
        if(this.listener!=null)
        {   this.listener.performGetBreezoMeterAQIRequest(geoLocation, breezoMeterAPIKey, listener);
        }
    }

    public interface OutdoorFragmentListener
    {
        void performGetBreezoMeterAqiRequest(GeoLocation geoLocation, String breezoMeterAPIKey,
                                             Request.RequestListener listener);
    }

    public OutdoorFragment.Listener getListener()
    {   return listener;
    }

    public void setListener(OutdoorFragment.Listener listener)
    {   this.listener = listener;
    }

    @Override
    public int getCount()
    {   return outdoorFragment==null ? 1 : 2;
    }

    public GaugesFragment getGaugesFragment()
    {   return gaugesFragment;
    }

    public OutdoorFragment getOutdoorFragment()
    {
        return outdoorFragment;
    }
}
