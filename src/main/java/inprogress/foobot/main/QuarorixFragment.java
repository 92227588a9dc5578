/*
 * Shows one device. An inner ViewPager holds the gauges page and, once a usable location is known,
 * an outdoor page; an indoor/outdoor radio group switches between them, and a device-name overlay
 * can be shown or faded out. The creation data (user auth, device info, STOMP info, thresholds) is
 * read from the arguments on first creation and from saved state afterwards, and the inner adapter
 * is built in onCreate so it exists before the view does. After the view is created, a geolocation
 * request goes out through the listener; its result is posted to the main thread, where an allowed
 * location reveals the radio group and adds the outdoor page. Outgoing events and requests all go
 * through IQuarorixFragmentListener and are dropped when none is set.
 */
package inprogress.foobot.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;

import inprogress.foobot.R;
import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.BreezoMeterHelper;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.UserAuthentication;

public class QuarorixFragment extends Fragment
        implements RadioGroup.OnCheckedChangeListener, OutdoorFragment.Listener
{
    private static final String TAG = QuarorixFragment.class.getSimpleName();

    /**
     * This key is used only in saved state and never in the creation arguments.
     */
    private static final String STATE_GEO_LOCATION = "GEO_LOCATION";

    // the fragment initialization parameters
    private static final String ARG_USER_AUTH = "USER_AUTH";
    private static final String ARG_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    private static final String ARG_STOMP_INFO = "STOMP_INFO";
    public static final String ARG_THRESHOLDS_MAP= "THRESHOLDS_MAP";

    private DeviceInfoData deviceInfoData;

    private IndoorOutdoorPagerAdapter indoorOutdoorAdapter;
    private StompEndPointInfo stompInfo;
    private GeoLocation geoLocation;

    private MapThresholds thresholdsMap ;
    private UserAuthentication userAuth;

    private RadioGroup indoorOutdoorRadioGroup;

    private ViewPager viewPager;

    /**
     * Bound to the main looper so request callbacks, which may arrive on another thread, update
     * views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TextView quarorixNameOverlay;

    private IQuarorixFragmentListener listener;

    public QuarorixFragment()
    { super();
    }

    /**
     * Everything is passed through the arguments bundle, so a fragment recreated by the framework
     * through the no-arg constructor still finds its data in onCreate.
     */
    public static QuarorixFragment newInstance(UserAuthentication userAuth,
                                             DeviceInfoData deviceInfoData,
                                             StompEndPointInfo stompInfo,
                                             MapThresholds thresholdsMap)
    {
        QuarorixFragment fragment = new QuarorixFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_USER_AUTH, userAuth);
        args.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
        args.putSerializable(ARG_STOMP_INFO, stompInfo);
        args.putSerializable(ARG_THRESHOLDS_MAP, thresholdsMap);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState);

        // A null saved state means first creation, so the data comes from the arguments; otherwise
        // it comes from the bundle written by onSaveInstanceState, which also holds the
        // geolocation.
        if(savedInstanceState==null)
        {   initData();
        }
        else
        {   restoreData(savedInstanceState);
        }

        indoorOutdoorAdapter = new IndoorOutdoorPagerAdapter(getChildFragmentManager(),
                userAuth, deviceInfoData, stompInfo, thresholdsMap);
        indoorOutdoorAdapter.setListener(this);
    }

    private void initData()
    {
        Bundle args = getArguments();
        // Without arguments every field stays null, while onCreateView reads deviceInfoData
        // directly, so arguments are expected here.
        if(args!=null)
        {   userAuth = (UserAuthentication) args.getSerializable(ARG_USER_AUTH);
            deviceInfoData = (DeviceInfoData) args.getSerializable(ARG_DEVICE_INFO_DATA);
            stompInfo = (StompEndPointInfo) args.getSerializable(ARG_STOMP_INFO);
            thresholdsMap = (MapThresholds) args.getSerializable(ARG_THRESHOLDS_MAP);
        }
    }

    private void restoreData(Bundle savedInstanceState)
    {
        userAuth = (UserAuthentication) savedInstanceState.getSerializable(ARG_USER_AUTH);
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable(ARG_DEVICE_INFO_DATA);
        stompInfo = (StompEndPointInfo) savedInstanceState.getSerializable(ARG_STOMP_INFO);

        // Thresholds are read through Utils.fixThreshold from the whole saved bundle, not by a
        // direct getSerializable cast like the other fields.
        thresholdsMap = Utils.fixThreshold(savedInstanceState);

        // The location is restored into the field, but the outdoor page is only created when
        // onGeoLocationRetrieved runs again after the new request made in onViewCreated.
        geoLocation = (GeoLocation) savedInstanceState.getSerializable(STATE_GEO_LOCATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    { View view = inflater.inflate(R.layout.fragment_quarorix, container, false);

        indoorOutdoorRadioGroup = (RadioGroup) view.findViewById(R.id.indoor_outdoor_radio_group);
        // Hidden until an allowed location arrives; INVISIBLE keeps its layout space so nothing
        // shifts when it appears.
        indoorOutdoorRadioGroup.setVisibility(View.INVISIBLE);

        ((RadioButton)view.findViewById(R.id.indoor_tab)).setChecked(true);

        quarorixNameOverlay = ((TextView)view.findViewById(R.id.quarorix_name_overlay));
        quarorixNameOverlay.setText(deviceInfoData.getName());

        viewPager = (ViewPager) view.findViewById(R.id.indoor_outdoor_view_pager);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {   super.onViewCreated(view, savedInstanceState);

        // The adapter from onCreate is attached here because viewPager is only found in
        // onCreateView.
        viewPager.setAdapter(indoorOutdoorAdapter);

        indoorOutdoorRadioGroup.setOnCheckedChangeListener(this);

        if(listener!=null)
        {
            // The request is sent only if a listener is already set, so setListener must run
            // before the view is created, as FoobotsPagerAdapter does in its constructor. Failures
            // are ignored, which leaves the radio group hidden and only the gauges page shown.
            listener.performGeoLocationRequest(deviceInfoData.getUuid(), new Request.RequestListener()
            {
                @Override
                public void onSuccess(final Object... response)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Only the first response element is used, cast to GeoLocation.
                            onGeoLocationRetrieved((GeoLocation) response[0]);
                        }
                    });
                }

                @Override
                public void onFailure(Object... errors)
                {
                }
            });
        }
    }

    private void onGeoLocationRetrieved(GeoLocation geoLocation)
    {
        this.geoLocation = geoLocation;

        // A null location, or one BreezoMeterHelper does not allow, keeps the outdoor tab hidden;
        // the field still records the value, null included, for saved state.
        if(this.geoLocation!=null && BreezoMeterHelper.isGeoLocationAllowed(geoLocation))
        {   indoorOutdoorRadioGroup.setVisibility(View.VISIBLE);
            indoorOutdoorAdapter.createOutdoorFragment(geoLocation);
        }
        else
        {   indoorOutdoorRadioGroup.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void performGetBreezoMeterAQIRequest(GeoLocation geoLocation, String breezoMeterAPIKey,
                                                Request.RequestListener listener)
    {
        if(this.listener!=null)
        {   this.listener.performGetBreezoMeterAQIRequest(geoLocation, breezoMeterAPIKey, listener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {   super.onSaveInstanceState(outState);

        outState.putSerializable(ARG_USER_AUTH, userAuth);
        outState.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
        outState.putSerializable(ARG_STOMP_INFO, stompInfo);
        outState.putSerializable(ARG_THRESHOLDS_MAP, thresholdsMap);
        outState.putSerializable(STATE_GEO_LOCATION, geoLocation);
    }

    //region animation interface

    public void showQuarorixName()
    {
        // Both name methods do nothing before onCreateView has run, since the overlay is only
        // found there.
        if(quarorixNameOverlay!=null)
        {
            // clearAnimation cancels any pending fade from hideQuarorixName, including its
            // fill-after state, before full opacity is forced.
            indoorOutdoorRadioGroup.clearAnimation();
            indoorOutdoorRadioGroup.setVisibility(View.INVISIBLE);

            quarorixNameOverlay.clearAnimation();
            quarorixNameOverlay.setVisibility(View.VISIBLE);
            quarorixNameOverlay.setAlpha(1f);
        }
    }

    public void hideQuarorixName()
    {
        if(quarorixNameOverlay!=null)
        {
            // The name stays for 800 ms and then fades over 500 ms, ending at 1300 ms;
            // setFillAfter keeps it transparent afterwards even though its visibility stays
            // VISIBLE.
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(500);
            fadeOut.setStartOffset(800);
            fadeOut.setFillAfter(true);
            quarorixNameOverlay.startAnimation(fadeOut);

            // The radio group fades back in only when an outdoor page exists; the fade-in starts
            // at 1100 ms, 300 ms into the name's fade, and its 200 ms ends at 1300 ms, together
            // with the name's fade.
            if(indoorOutdoorAdapter.getOutdoorFragment()!=null)
            {   AnimationSet animationSet = new AnimationSet(false);

                // set hidden the constant animation to give time to show it
                AlphaAnimation visibilityConst = new AlphaAnimation(1f, 0f);
                visibilityConst.setDuration(0);

                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(200);
                // start fade in while the quarorix name is fading out
                fadeIn.setStartOffset(1100);
                fadeIn.setFillAfter(true);

                animationSet.addAnimation(visibilityConst);
                animationSet.addAnimation(fadeIn);

                indoorOutdoorRadioGroup.setVisibility(View.VISIBLE);
                indoorOutdoorRadioGroup.startAnimation(fadeIn);
            }
        }
    }

    public boolean closeHelp()
    {
        GaugesFragment gaugesFragment = getGaugesFragment();
        // False when the gauges fragment is not available or had no help to close.
        return gaugesFragment!=null && gaugesFragment.closeHelp();
    }
    //endregion


    public void setListener(IQuarorixFragmentListener listener)
    {   this.listener = listener;
    }

    public Datapoint getCurrentDatapoint()
    {   GaugesFragment gaugesFragment = getGaugesFragment();
        // Falls back to a new empty Datapoint, so this never returns null, whereas
        // getDeviceInfoData returns null in the same case.
        return gaugesFragment!=null ? gaugesFragment.getCurrentDatapoint() : new Datapoint();
    }

    public DeviceInfoData getDeviceInfoData()
    {   GaugesFragment gaugesFragment = getGaugesFragment();
        return gaugesFragment!=null ? gaugesFragment.getDeviceInfoData() : null;
    }

    public void pullToRefresh()
    {   GaugesFragment gaugesFragment = getGaugesFragment();
        if(gaugesFragment!=null)
        {   gaugesFragment.pullToRefresh();
        }
    }

    public GaugesFragment getGaugesFragment()
    {
        // Null before onCreate has built the adapter, which makes every gauges helper here a
        // no-op.
        return indoorOutdoorAdapter!=null ? indoorOutdoorAdapter.getGaugesFragment() : null;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {   switch (checkedId)
        {   case R.id.indoor_tab:
                // change tab
                if(listener!=null)
                {   listener.onIndoorOutdoorChanged(true);
                }

                // Indoor is page 0 (gauges) and outdoor is page 1, matching
                // IndoorOutdoorPagerAdapter; the listener is told first, and false skips the
                // smooth scroll.
                viewPager.setCurrentItem(0, false);
                break;

            case R.id.outdoor_tab:
                // change tab
                if(listener!=null)
                {   listener.onIndoorOutdoorChanged(false);
                }

                viewPager.setCurrentItem(1, false);
                break;
        }
    }

    public boolean resetDisplay()
    {
        boolean changed = false;

        // Both steps always run, so help can be closed and the tab reset in one call; checking
        // indoor_tab fires onCheckedChanged, which moves the pager to page 0 and notifies the
        // listener.
        if(closeHelp())
        {   changed = true;
        }

        if(indoorOutdoorRadioGroup!=null && // maybe not done when scrolling quickly the view
                indoorOutdoorRadioGroup.getCheckedRadioButtonId()!=R.id.indoor_tab)
        {   indoorOutdoorRadioGroup.check(R.id.indoor_tab);
            changed = true;
        }

        return changed;
    }

    /**
     * Implemented by FoobotsPagerAdapter, which passes each call on to its own outer listener.
     */
    public interface IQuarorixFragmentListener
    {
        void onIndoorOutdoorChanged(boolean showIndoor);
        void performGeoLocationRequest(String uuid, Request.RequestListener requestListener);
        void performGetBreezoMeterAQIRequest(GeoLocation geoLocation,
                String breezometerAPIKey, Request.RequestListener listener);
    }
}
