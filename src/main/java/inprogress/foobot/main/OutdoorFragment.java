/*
 * Shows outdoor air quality for a location. The user auth, device data and location come from the
 * arguments on first creation, or from saved state after recreation. Once the view exists, the
 * fragment shows the city name and asks its parent fragment, through Listener, to fetch an AQI.
 * The reply is posted to the main thread, inverted and mapped to a SensorState, and then fills the
 * gauge and the details panel. onAttach must find a Listener parent before onViewCreated sends the
 * request.
 */
package inprogress.foobot.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;

import inprogress.foobot.FoobotApplication;
import inprogress.foobot.R;
import inprogress.foobot.connection.Request;
import inprogress.foobot.main.details.DetailsPanel;
import inprogress.foobot.main.details.OutdoorDetailsPanelAdapter;
import inprogress.foobot.main.gauge.RoundedGauge;
import inprogress.foobot.model.UserAuthentication;

public class OutdoorFragment extends Fragment {

  private static final String TAG = OutdoorFragment.class.getSimpleName();

  private static final String ARG_USER_AUTH = "USER_AUTH";
  private static final String ARG_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
  private static final String ARG_GEO_LOCATION = "GEO_LOCATION";


  /** UI elements */
  private TextView cityTextView;
  private RoundedGauge roundedGauge;
  private DetailsPanel detailsPanel;

  /** Data */
  private UserAuthentication userAuth;
  private DeviceInfoData deviceInfoData;
  private GeoLocation geoLocation;
  /**
   * Bound to the main looper so an AQI reply, whatever thread delivers it, updates views on the UI
   * thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  /** Listener */
  private Listener listener;


  /**
   * Implemented by the parent fragment, as onAttach checks; it performs the request and reports
   * back through the given RequestListener.
   */
  public interface Listener {
    void performGetBreezoMeterAQIRequest(GeoLocation geoLocation, String apiKey,
                                         Request.RequestListener requestListener);
  }


  // NEW INSTANCE(S)

  public static OutdoorFragment newInstance(UserAuthentication userAuth,
                                            DeviceInfoData deviceInfoData,
                                            GeoLocation geoLocation) {
    // All three values go into the arguments bundle with putSerializable, so they must be
    // Serializable.
    OutdoorFragment fragment = new OutdoorFragment();
    Bundle args = new Bundle();
    args.putSerializable(ARG_USER_AUTH, userAuth);
    args.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
    args.putSerializable(ARG_GEO_LOCATION, geoLocation);
    fragment.setArguments(args);
    return fragment;
  }


  // LIFECYCLE

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Recreation reads the keys that onSaveInstanceState wrote under the same names as the
    // arguments.
    if (savedInstanceState == null) initData();
    else                            restoreData(savedInstanceState);
  }

  private void initData() {
    // Without arguments all three fields stay null, yet onViewCreated reads geoLocation.
    if (getArguments() != null) {
      Bundle args     = getArguments();
      userAuth        = (UserAuthentication) args.getSerializable(ARG_USER_AUTH);
      deviceInfoData  = (DeviceInfoData) args.getSerializable(ARG_DEVICE_INFO_DATA);
      geoLocation     = (GeoLocation) args.getSerializable(ARG_GEO_LOCATION);
    }
  }

  private void restoreData(Bundle savedInstanceState) {
    userAuth        = (UserAuthentication) savedInstanceState.getSerializable(ARG_USER_AUTH);
    deviceInfoData  = (DeviceInfoData) savedInstanceState.getSerializable(ARG_DEVICE_INFO_DATA);
    geoLocation     = (GeoLocation) savedInstanceState.getSerializable(ARG_GEO_LOCATION);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_outdoor, container, false);
    cityTextView          = (TextView) view.findViewById(R.id.outdoor_city_text_view);
    detailsPanel          = (DetailsPanel) view.findViewById(R.id.outdoor_details_panel);
    // Kept invisible until an AQI arrives and onBreezoMeterAQIRetrieved sets its adapter and shows
    // it.
    detailsPanel.setVisibility(View.INVISIBLE);
    roundedGauge          = (RoundedGauge) view.findViewById(R.id.outdoor_rounded_gauge);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    cityTextView.setText(geoLocation.getCity());
    // Runs each time the view is created, so a recreated view issues a new request.
    retrieveBreezoMeterAQI();
  }

  private void retrieveBreezoMeterAQI() {
    listener.performGetBreezoMeterAQIRequest(geoLocation,
                                             FoobotApplication.getBreezoMeterApiKey(),
                                             new Request.RequestListener() {

      @Override
      public void onSuccess(Object... response) {
        // The first response element must be an Integer, otherwise the cast throws.
        final Integer aqi = (Integer) response[0];
        handler.post(new Runnable() {
          @Override
          public void run() {
            onBreezoMeterAQIRetrieved(aqi);
          }
        });
      }

      @Override
      public void onFailure(Object... errors) {
        // Failures are only logged, so the panel stays hidden and the gauge stays unset.
        Exception error = (Exception) errors[0];
        Log.e(TAG, "Error retrieving BreezoMeter aqi: " + error.getMessage());
      }

    });
  }

  private void onBreezoMeterAQIRetrieved(Integer receivedAqi) {
    // The received value is flipped so higher means better: a received 30 becomes 70, which the
    // BREEZOMETER thresholds of 25/50/75 map to FAIR.
    Integer aqi = 100 - receivedAqi; // invert the BreezoMeter scale
    // The posted callback may run after the fragment has left its activity, when the child
    // fragment manager, context and string resources can no longer be used, so the update is
    // skipped.
    if (isAdded() && !isDetached() && !isRemoving()) {
      detailsPanel.setAdapter(new OutdoorDetailsPanelAdapter(getChildFragmentManager(),
                                                             getContext(), aqi));

      SensorState state = SensorThresholds.BREEZOMETER.getSensorState(aqi);
      // The switch covers all four SensorState constants, so 0 is never passed on to getString.
      int stringId = 0;

      switch (state) {
        case GREAT:
          stringId = R.string.sensor_status_great;
          break;
        case GOOD:
          stringId = R.string.sensor_status_good;
          break;
        case FAIR:
          stringId = R.string.sensor_status_fair;
          break;
        case POOR:
          stringId = R.string.sensor_status_poor;
          break;
      }

      roundedGauge.setValue(aqi, aqi.toString(), getString(stringId));

      detailsPanel.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored under the argument keys so restoreData can read them back after recreation.
    outState.putSerializable(ARG_USER_AUTH, userAuth);
    outState.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
    outState.putSerializable(ARG_GEO_LOCATION, geoLocation);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Must be the parent fragment, not the activity; with no parent the check fails and the
    // message begins with "null".
    Fragment fragment = getParentFragment();
    if (! (fragment instanceof Listener))
      throw new RuntimeException(fragment + " must implement OutdoorFragment.Listener");
    listener = (Listener) fragment;
  }

}
