/*
 * Shows live air-quality readings for one device on a main gauge with left, right and bottom
 * zones, a rounded gauge, and two small gauges with pop-up bubbles. Device info, stomp info and
 * thresholds come from the arguments or from saved state. onCreate binds RequestService; once it
 * connects, onUserInfo loads the home task and registers a device data stream. The stream's
 * callbacks update deviceStatus and currentDatapoint, and refreshSensorValues redraws from them.
 * Touching a gauge zone selects a sensor, which swaps the small gauges for a details panel. The
 * host context must implement StompService.Listener, which hears about new data, reloaded device
 * info and the end of a pull-to-refresh.
 */
package inprogress.foobot.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.DeviceInitPeriod;
import com.quarorix.liblabclient.domain.DeviceStatus;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.DeviceDataStreamListener;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.quarorix.LoadHomeTaskRequest;
import inprogress.foobot.connection.requests.main.GetDeviceInfoDataRequest;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.main.details.DetailsPanel;
import inprogress.foobot.main.details.SensorDetailsPanelAdapter;
import inprogress.foobot.main.gauge.GaugeOnTouchListener;
import inprogress.foobot.main.gauge.GaugeZone;
import inprogress.foobot.main.gauge.MainGauge;
import inprogress.foobot.main.gauge.RoundedGauge;
import inprogress.foobot.main.gauge.SmallGauge;
import inprogress.foobot.model.CarbonDioxide;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.Humidity;
import inprogress.foobot.model.MeasureType;
import inprogress.foobot.model.ParticulateMatter;
import inprogress.foobot.model.Temperature;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.model.VolatileCompound;
import inprogress.foobot.model.WarmUpPeriod;
import inprogress.foobot.view.TextViewDangerous;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class GaugesFragment extends Fragment {
    private static final String TAG = GaugesFragment.class.getSimpleName();

    /**
     * Bundle keys shared by newInstance and onSaveInstanceState, so restoreData can read a fresh
     * argument bundle and a saved-state bundle the same way.
     */
    private static final String ARG_USER_AUTH = "USER_AUTH";
    private static final String ARG_DEVICE_DATA = "DEVICE_DATA";
    private static final String ARG_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    private static final String ARG_STOMP_INFO = "STOMP_INFO";
    public static final String ARG_THRESHOLDS_MAP = "THRESHOLDS_MAP";

    /**
     * True while the temperature and humidity bubbles are animated open; initStateSensor reads it
     * to decide whether a close animation is due.
     */
    private boolean bubbleDisplayed;
    private MainGauge mainGauge;
    private RoundedGauge roundedGauge;
    private SmallGauge leftSmallGauge;
    private SmallGauge rightSmallGauge;
    private LinearLayout humidityBubble;
    private TextView humidityBubbleText;
    private LinearLayout temperatureBubble;
    private TextView temperatureBubbleText;
    /**
     * Currently selected sensor, or null when none is; the details panel is shown only while this
     * is non-null.
     */
    private Sensor activeSensor;
    private DetailsPanel detailsPanel;
    /**
     * Non-null only while a device info request is queued, so updateDeviceInfoData never queues a
     * second one at the same time.
     */
    private GetDeviceInfoDataRequest getDeviceInfoDataRequest;
    private DeviceInfoData deviceInfoData;
    private StompEndPointInfo stompInfo;
    /**
     * Starts with a null referent and is replaced in onServiceConnected; pullToRefresh reads it,
     * so the call does nothing until the service is bound.
     */
    private WeakReference<RequestService> weakRequestService = new WeakReference<>(null);
    /**
     * Bound to the main looper, so runnables posted through runOnUiThread run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The host context, set in onAttach; the initial empty reference lets every get() check work
     * before attach.
     */
    private WeakReference<StompService.Listener> listener = new WeakReference<>(null);
    private TextView errorPanel;
    protected Tracker appTracker;
    /**
     * Strong reference set in onServiceConnected and cleared in onServiceDisconnected; lifecycle
     * methods check it for null before using the service.
     */
    private RequestService requestService;
    
    /**
     * Replaced by each non-null datapoint from the stream; onCreate seeds it with zero values so
     * gauges have something to read before data arrives.
     */
    private Datapoint currentDatapoint;
    private MapThresholds thresholdsMap;
    /**
     * Null until the stream reports a status; the gauge setters treat null the same as
     * DISCONNECTED and show placeholders.
     */
    private DeviceStatus deviceStatus;
    /**
     * Extra observers told after each data load; being a set, adding the same listener twice keeps
     * one entry.
     */
    private Set<StompService.OnLastDataLoadedListener> onLastDataLoadedListeners = new HashSet<>();

    /**
     * Packs the four values into serializable arguments under the shared keys, so they survive
     * recreation and reach restoreData through initData.
     */
    public static GaugesFragment newInstance(UserAuthentication userAuth, DeviceInfoData deviceInfoData,
                                             StompEndPointInfo stompInfo, MapThresholds thresholdsMap) {
        GaugesFragment fragment = new GaugesFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER_AUTH, userAuth);
        args.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
        args.putSerializable(ARG_STOMP_INFO, stompInfo);
        args.putSerializable(ARG_THRESHOLDS_MAP, thresholdsMap);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Seeds a zero datapoint first so later drawing never meets a null, then restores fields from
     * saved state when recreated or from the arguments otherwise. Binding comes last with
     * BIND_AUTO_CREATE, and the connection callback drives the first drawing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        currentDatapoint = new Datapoint(Calendar.getInstance(), 0, 0f, 0, 0f, 0, 0);
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }
        getContext().bindService(new Intent(getContext(), RequestService.class), mRequestServiceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * With no arguments, deviceInfoData, stompInfo and thresholdsMap are left as they were.
     */
    private void initData() {
        if (getArguments() != null) {
            Bundle args = getArguments();
            restoreData(args);
        }
    }


    /**
     * Reads the keys written by both newInstance and onSaveInstanceState; the thresholds are taken
     * through Utils.fixThreshold rather than read directly.
     */
    private void restoreData(Bundle savedInstanceState) {
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable(ARG_DEVICE_INFO_DATA);
        stompInfo  = (StompEndPointInfo) savedInstanceState.getSerializable(ARG_STOMP_INFO);
        thresholdsMap = Utils.fixThreshold(savedInstanceState);
    }


    /**
     * Caches every view the fragment updates; the bubble texts are looked up inside their own
     * bubble layouts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gauges, container, false);

        mainGauge = (MainGauge) view.findViewById(R.id.main_gauge);
        mainGauge.setAdvancedMode(true);
        roundedGauge = (RoundedGauge) view.findViewById(R.id.rounded_gauge);
        leftSmallGauge = (SmallGauge) view.findViewById(R.id.small_gauge_temperature);
        rightSmallGauge = (SmallGauge) view.findViewById(R.id.small_gauge_humidity);
        errorPanel = (TextView) view.findViewById(R.id.disconnection_error_panel);
        detailsPanel = (DetailsPanel) view.findViewById(R.id.indoor_details_panel);
        temperatureBubble = (LinearLayout) view.findViewById(R.id.temperature_bubble);
        temperatureBubbleText = (TextView) temperatureBubble.findViewById(R.id.temperature_bubble_text);
        humidityBubble = (LinearLayout) view.findViewById(R.id.humidity_bubble);
        humidityBubbleText = (TextView) humidityBubble.findViewById(R.id.humidity_bubble_text);
        return view;
    }


    /**
     * Fails fast with a RuntimeException if the host does not implement StompService.Listener; the
     * host is held weakly so the fragment does not keep it alive.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach( context );
        if (context instanceof StompService.Listener) {
            listener = new WeakReference<>((StompService.Listener) context);
        } else {
            throw new RuntimeException( context.toString() + " must implement GaugesFragment.Listener" );
        }
    }


    /**
     * Converts the reading to a percentage of the "pm" threshold maximum: 12.5 with a maximum of
     * 25 gives 12.5 / 25 * 100 = 50. Without a map or a "pm" entry it divides by 1, so the raw
     * value times 100 is used. While the status is null or disconnected it shows 0 with "...".
     */
    private void setParticulateMatterValueToRoundedGauge() {
        ParticulateMatter pm = currentDatapoint.getParticulateMatter();
        if (deviceStatus== null || deviceStatus ==DeviceStatus.DISCONNECTED) {
            roundedGauge.setValue(0, "...", getResources().getString(pm.getUnitTextId()));
        } else {
            float value = pm.getValue().floatValue() / (thresholdsMap != null && thresholdsMap.get("pm") != null ? thresholdsMap.get("pm").getMaximum(): 1) * 100;
            roundedGauge.setValue(value, pm.toString(), this.getResources().getString(pm.getUnitTextId()));
        }
    }


    /**
     * Same scaling as for particulate matter, using the "voc" threshold maximum, or 1 when no
     * entry exists.
     */
    private void setVolatileCompoundsValueToRoundedGauge() {
        VolatileCompound vc = currentDatapoint.getVolatileCompound();
        if (deviceStatus== null || deviceStatus ==DeviceStatus.DISCONNECTED) {
            roundedGauge.setValue(0, "...", this.getResources().getString(vc.getUnitTextId()));
        } else {
            float value = vc.getValue() / (thresholdsMap != null && thresholdsMap.get("voc") != null ? thresholdsMap.get("voc").getMaximum(): 1) * 100;
            roundedGauge.setValue(value, vc.toString(), this.getResources().getString(vc.getUnitTextId()));
        }
    }

    /**
     * Same scaling as for particulate matter, using the "co2" threshold maximum, or 1 when no
     * entry exists.
     */
    private void setCarbonDioxideValueToRoundedGauge() {
        CarbonDioxide co2 = currentDatapoint.getCarbonDioxide();
        if (deviceStatus== null || deviceStatus ==DeviceStatus.DISCONNECTED) {
            roundedGauge.setValue(0, "...", this.getResources().getString(co2.getUnitTextId()));
        } else {
            float value = co2.getValue() / (thresholdsMap != null && thresholdsMap.get("co2") != null ? thresholdsMap.get("co2").getMaximum(): 1) * 100;
            roundedGauge.setValue(value, co2.toString(), this.getResources().getString(co2.getUnitTextId()));
        }
    }


    /**
     * One touch listener serves both the main and the rounded gauge. Each zone first puts its
     * value on the rounded gauge, then selects the matching sensor; this zone-to-sensor mapping
     * mirrors getMainGaugeZone.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GaugeOnTouchListener onTouchListener = new GaugeOnTouchListener();
        onTouchListener.setListener(new GaugeOnTouchListener.OnZoneSelectedListener() {
            @Override
            public void onZoneSelected(GaugeZone zone) {
                if (zone == GaugeZone.LEFT) {
                    setParticulateMatterValueToRoundedGauge();
                    selectSensor(Sensor.PARTICULATE_MATTER);
                } else if (zone == GaugeZone.RIGHT) {
                    setVolatileCompoundsValueToRoundedGauge();
                    selectSensor(Sensor.VOLATILE_COMPOUNDS);
                } else if (zone == GaugeZone.BOTTOM) {
                    setCarbonDioxideValueToRoundedGauge();
                    selectSensor(Sensor.CARBON_DIOXIDE);
                } else if (zone == GaugeZone.CENTER) {
                    updateGaugeGlobalIndex();
                    selectSensor(Sensor.GLOBAL_INDEX);
                } else {
                    Log.i(TAG, "click on nowhere");
                    updateGaugeGlobalIndex();
                    selectSensor(null);
                }
            }
        });

        mainGauge.setOnTouchListener(onTouchListener);
        roundedGauge.setOnTouchListener(onTouchListener);

        view.setClickable( false );
        leftSmallGauge.setImage(R.drawable.thermometer);
        rightSmallGauge.setImage(R.drawable.drop);
    }


    /**
     * Re-registers the stream after a pause. While the service is still unbound, registration
     * waits for the home task to load in onUserInfo.
     */
    public void onResume() {
        super.onResume();
        if (requestService != null) {
            requestService.registerDeviceDataStream( deviceInfoData, mDeviceDataStreamListener );
        }
    }

    /**
     * Mirrors onResume, so the stream is not delivering while the fragment is paused.
     */
    public void onPause() {
        super.onPause();
        if (requestService != null) {
            Log.i( TAG, "onPause Gauge Fragment, unregister device data stream" );
            requestService.unregisterDeviceDataStream( deviceInfoData, mDeviceDataStreamListener );
        }
    }


    /**
     * Stops listening and unbinds only when the connection was made, since requestService stays
     * null otherwise.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.i( TAG, "onDestroy Gauge Fragment");
        if( requestService != null) {
            requestService.stopListening( mRequestServiceListener );
            this.getContext().unbindService( mRequestServiceConnection );
        }
    }


    /**
     * The danger flag comes from the global index and is applied to all four gauges and the error
     * panel. It needs getView to be non-null, because the panel is fetched again with its
     * TextViewDangerous type.
     */
    private void updateDangerousStyle() {
        boolean dangerous = getCurrentDatapoint().getGlobalIndex().isDangerous();

        mainGauge.setDangerous(dangerous);
        roundedGauge.setDangerous(dangerous);
        leftSmallGauge.setDangerous(dangerous);
        rightSmallGauge.setDangerous(dangerous);

        TextViewDangerous errorPanel = (TextViewDangerous) getView().findViewById(R.id.disconnection_error_panel);
        errorPanel.setDangerous(dangerous);
    }


    /**
     * Returns true only when this call closed an open sensor. If both the new and the active
     * sensor are null, nothing happens and false is returned. Choosing the active sensor again
     * becomes a close, so a second tap on PARTICULATE_MATTER sets sensor to null.
     */
    private boolean selectSensor( Sensor sensor ) {
        boolean helpClosed = false;
        if( sensor != null || activeSensor != null) {
            Log.i( TAG, "selectSensor(active=" + activeSensor + ", new=" + sensor +  ")" );
            if( activeSensor == sensor ) {
                sensor = null;
            }
            boolean animate = false;
            // Animates only on opening from nothing or on closing. Switching directly from
            // PARTICULATE_MATTER to VOLATILE_COMPOUNDS leaves animate false, so the bubbles stay
            // put.
            if( ( activeSensor != sensor && activeSensor == null ) || activeSensor != null && sensor == null ) {
                animate = true;
            }

            initStateSensor( sensor, animate );

            activeSensor = sensor;
            mainGauge.setActiveZone( getMainGaugeZone( sensor ) );
            if( sensor != null ) {

                // Looks the panel up again and rebuilds the adapter from the current datapoint and
                // device info, so the panel reflects the latest data each time it opens.
                DetailsPanel detailsPanel = (DetailsPanel) getView().findViewById( R.id.indoor_details_panel );
                detailsPanel.setAdapter( SensorDetailsPanelAdapter.buildAdapter(sensor, this, currentDatapoint, deviceInfoData));
                detailsPanel.setVisibility( View.VISIBLE );
                // Device info is reloaded on every opening so warm-up details can change the panel
                // through onDeviceInfoDataLoaded.
                updateDeviceInfoData();
                errorPanel.setVisibility(View.GONE);
                rightSmallGauge.setVisibility(View.GONE);
                leftSmallGauge.setVisibility(View.GONE);
                // The analytics action is the enum name followed by " Help".
                appTracker.send(new HitBuilders.EventBuilder().setCategory("Show").setAction(sensor.name() + " Help").build());
            } else {
                detailsPanel.setVisibility(View.GONE);

                // On closing, the error panel returns only when the device is known to be
                // disconnected.
                boolean offline = (deviceStatus!=null && deviceStatus==DeviceStatus.DISCONNECTED);
                errorPanel.setVisibility(offline ? View.VISIBLE : View.GONE);
                rightSmallGauge.setVisibility(View.VISIBLE);
                leftSmallGauge.setVisibility(View.VISIBLE);

                helpClosed = true;
            }
        }
        return helpClosed;
    }

    /**
     * The pending field is cleared on success and on failure, so the next sensor opening can queue
     * a fresh request. It requires the service to be bound.
     */
    private void updateDeviceInfoData() {
        if (getDeviceInfoDataRequest == null) {
            getDeviceInfoDataRequest = new GetDeviceInfoDataRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    Log.i(TAG, "GetDeviceInfoDataRequest success");
                    DeviceInfoData deviceInfoData = (DeviceInfoData) response[0];
                    onDeviceInfoDataLoaded(deviceInfoData);
                    getDeviceInfoDataRequest = null;
                }
                @Override
                public void onFailure(Object... errors) {
                    Exception ex = (Exception) errors[0];
                    Log.e(TAG, "GetDeviceInfoDataRequest error: "  +ex);
                    ex.printStackTrace();
                    getDeviceInfoDataRequest = null;
                }
            });
            requestService.addRequestToQueue( getDeviceInfoDataRequest );
        }
    }


    /**
     * Uses the active sensor's measure type, or null when none is selected, to compare the warm-up
     * period type before and after. Only a type change rebuilds the details; the host is told
     * about the new info every time.
     */
    private void onDeviceInfoDataLoaded( DeviceInfoData deviceInfoData ) {
        MeasureType measureType = null;
        if (activeSensor != null) {
            measureType = activeSensor.getMeasureType();
        }
        WarmUpPeriod oldWarmUpPeriod = WarmUpPeriod.getFromDeviceInfo( this.deviceInfoData, measureType );
        WarmUpPeriod newWarmUpPeriod = WarmUpPeriod.getFromDeviceInfo( deviceInfoData, measureType );
        this.deviceInfoData = deviceInfoData;

        if( oldWarmUpPeriod.getType() != newWarmUpPeriod.getType() ) {
            refreshSensorDetails();
        }
        notifyDeviceInfoDataLoaded();
    }


    /**
     * Closing and reopening the same sensor rebuilds its adapter with the new device info; the
     * pair also replays the bubble animations.
     */
    private void refreshSensorDetails() {
        if (activeSensor != null) {
            Sensor refreshedSensor = activeSensor;
            selectSensor( null );
            selectSensor( refreshedSensor );
        }
    }


    private void notifyDeviceInfoDataLoaded() {
        if( listener.get() != null ) {
            listener.get().onDeviceInfoDataLoaded( deviceInfoData );
        }
    }


    /**
     * Null maps to NONE; the switch has no default, so any sensor without a case also stays NONE.
     */
    private static GaugeZone getMainGaugeZone( Sensor sensor ) {
        GaugeZone gaugeZone = GaugeZone.NONE;
        if( sensor != null ) {
            switch (sensor) {
                case PARTICULATE_MATTER:
                    gaugeZone = GaugeZone.LEFT;
                    break;
                case VOLATILE_COMPOUNDS:
                    gaugeZone = GaugeZone.RIGHT;
                    break;
                case CARBON_DIOXIDE:
                    gaugeZone = GaugeZone.BOTTOM;
                    break;
                case GLOBAL_INDEX:
                    gaugeZone = GaugeZone.CENTER;
                    break;
            }
        }
        return gaugeZone;
    }


    /**
     * Fills the small gauges from the current datapoint, using the service's temperature unit,
     * hides both bubbles and applies the danger style. It runs after binding and on user info. Any
     * exception is logged and swallowed, so a failure can leave the screen partly updated.
     */
    private void initStateMainScreen() {
        try {
            Log.i("MainActivity", "initMainScreen for Quarorix " + deviceInfoData.getName());
            leftSmallGauge.setValue(currentDatapoint.getTemperature().getValue());
            if (getContext() != null) {
                leftSmallGauge.setText(currentDatapoint.getTemperature().toStringWithUnit(requestService.getTemperatureUnit(), getContext()));
            }
            rightSmallGauge.setValue(currentDatapoint.getHumidity().getValue());
            if (getContext() != null) {
                rightSmallGauge.setText(currentDatapoint.getHumidity().toStringWithUnit(getContext()));
            }
            humidityBubble.setVisibility(View.INVISIBLE);
            temperatureBubble.setVisibility(View.INVISIBLE);

            updateDangerousStyle();
        } catch (Exception e) {
            Log.i("MainActivity", "initStateMainScreen failed with exception " + e + " at ");
            e.printStackTrace();
        }
    }


    /**
     * With animate set, open bubbles are closed when the device is disconnected. When connected,
     * they open for a sensor or close for null, and bubbleDisplayed records which. When
     * disconnected with closed bubbles, nothing animates. The small gauges are hidden while a
     * sensor is selected.
     */
    private void initStateSensor(Sensor sensor, boolean animate) {
        Context context = getContext();
        if( context != null ) {
            boolean disconnected = (deviceStatus== null || deviceStatus ==DeviceStatus.DISCONNECTED);
            if (animate) {
                if (bubbleDisplayed && disconnected) {
                    Animation animCloseTemperature = AnimationUtils.loadAnimation(context, R.anim.translate_close_temperature);
                    Animation animCloseHumidity = AnimationUtils.loadAnimation(context, R.anim.translate_close_humidity);
                    temperatureBubble.startAnimation(animCloseTemperature);
                    humidityBubble.startAnimation(animCloseHumidity);
                    bubbleDisplayed = false;
                } else {
                    if (!disconnected) {
                        Animation animOpenTemperature = AnimationUtils.loadAnimation(context, sensor != null ? R.anim.translate_open_temperature : R.anim.translate_close_temperature);
                        Animation animOpenHumidity = AnimationUtils.loadAnimation(context, sensor != null ? R.anim.translate_open_humidity : R.anim.translate_close_humidity);
                        temperatureBubble.startAnimation(animOpenTemperature);
                        humidityBubble.startAnimation(animOpenHumidity);
                        bubbleDisplayed = sensor != null;
                    }
                }
            }
            leftSmallGauge.setVisibility(sensor != null ? View.INVISIBLE : View.VISIBLE);
            rightSmallGauge.setVisibility(sensor != null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Redraws everything from currentDatapoint and needs the service for the temperature unit.
     * Bubble texts are always updated. When connected, the rounded gauge follows the active
     * sensor, or the global index for null or GLOBAL_INDEX. A null or disconnected status takes
     * the other branch, which draws default-constructed readings.
     */
    public void refreshSensorValues() {
        Context context = getContext();
        if( context != null ) {
            temperatureBubbleText.setText(currentDatapoint.getTemperature().toStringWithUnit(requestService.getTemperatureUnit(), getContext()));
            humidityBubbleText.setText(currentDatapoint.getHumidity().toStringWithUnit(getContext()));

            if(deviceStatus!= null && deviceStatus !=DeviceStatus.DISCONNECTED) {
                if (activeSensor == null || activeSensor == Sensor.GLOBAL_INDEX) {
                    updateGaugeGlobalIndex();
                } else {
                    if (activeSensor == Sensor.PARTICULATE_MATTER) {
                        setParticulateMatterValueToRoundedGauge();
                    } else if (activeSensor == Sensor.VOLATILE_COMPOUNDS) {
                        setVolatileCompoundsValueToRoundedGauge();
                    } else if (activeSensor == Sensor.CARBON_DIOXIDE) {
                        setCarbonDioxideValueToRoundedGauge();
                    }
                }
                mainGauge.setBottomValue(currentDatapoint.getCarbonDioxide());
                mainGauge.setRightValue(currentDatapoint.getVolatileCompound());
                mainGauge.setLeftValue(currentDatapoint.getParticulateMatter());

                leftSmallGauge.setValue(currentDatapoint.getTemperature().getValue());
                leftSmallGauge.setText(currentDatapoint.getTemperature().toStringWithUnit(requestService.getTemperatureUnit(), getContext()));
                rightSmallGauge.setValue(currentDatapoint.getHumidity().getValue());
                rightSmallGauge.setText(currentDatapoint.getHumidity().toStringWithUnit(getContext()));
            } else {
                updateGaugeGlobalIndex();
                mainGauge.setBottomValue(new CarbonDioxide());
                mainGauge.setRightValue(new VolatileCompound());
                mainGauge.setLeftValue(new ParticulateMatter());
                leftSmallGauge.setText(new Temperature().toStringWithUnit(this.getContext()));
                rightSmallGauge.setText(new Humidity().toStringWithUnit(this.getContext()));
            }
        }
    }


    /**
     * Both the shown value and the percentage are capped at 100, so a global index of 130 fills
     * the gauge with 100 and the adjective "poor". While the status is null or disconnected, all
     * three fields show placeholders.
     */
    private void updateGaugeGlobalIndex() {
        if (currentDatapoint != null) {
            if (deviceStatus== null || deviceStatus ==DeviceStatus.DISCONNECTED) {
                roundedGauge.setValue(0, "...", "...");
            } else {
                String adjective = getAdjectiveFromGlobalIndex();
                String value = String.valueOf( Math.min(currentDatapoint.getGlobalIndex().getValue(),100) );
                float percent = Math.min(currentDatapoint.getGlobalIndex().getValue(), 100.0f);
                roundedGauge.setValue(percent, value, adjective);
            }
        }
    }


    /**
     * Lower is better: capped values up to 25 are great, up to 50 good, up to 75 fair, and above
     * that poor. For example, 40 falls in the second band and reads good.
     */
    private String getAdjectiveFromGlobalIndex() {
        String adjective;
        if (currentDatapoint == null) {
            adjective = "";
        } else {
            float percent = Math.min(currentDatapoint.getGlobalIndex().getValue(), 100.0f);
            if (percent <= 25) {
                adjective = getString(R.string.gauge_adjective_great);
            } else if (percent <= 50) {
                adjective = getString(R.string.gauge_adjective_good);
            } else if (percent <= 75) {
                adjective = getString(R.string.gauge_adjective_fair);
            } else {
                adjective = getString(R.string.gauge_adjective_poor);
            }
        }
        return adjective;
    }


    /**
     * Closes any open sensor and resets the rounded gauge to the global index; returns true only
     * when a sensor was actually open.
     */
    public boolean closeHelp() {
        boolean helpClosed = selectSensor(null);
        updateGaugeGlobalIndex();
        return helpClosed;
    }


    /**
     * On connect it keeps both a strong and a weak reference, starts listening and draws the
     * initial state. On disconnect it unregisters the stream and stops listening before dropping
     * the reference.
     */
    private ServiceConnection mRequestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e( TAG, "Bound to request service for " + getDeviceInfoData().getName() );
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();
            weakRequestService = new WeakReference<>(requestService);
            requestService.startListening( mRequestServiceListener );
            initStateMainScreen();
            refreshSensorValues();
        }


        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            Log.e( TAG, "Unbound to request service" );
            requestService.unregisterDeviceDataStream( deviceInfoData, mDeviceDataStreamListener );
            requestService.stopListening( mRequestServiceListener );
            requestService = null;
        }
    };


    /**
     * The network callbacks only log. Real setup happens in onUserInfo, which loads the home task
     * and registers the stream only after it loads.
     */
    private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {
        @Override
        public void onNetworkConnectionLost() {
            Log.e( TAG, "Network connection lost /!\\");
        }


        @Override
        public void onNetworkConnectionBack() {
            Log.e( TAG, "Network connection back" );
        }

        @Override
        public void onUserInfo() {
            // Off the main thread the home task is skipped entirely, so UI state and the stream are
            // not initialized from this callback.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Log.e(TAG, "Only from UI Thread");
            } else {
                initStateMainScreen();
                // The success response carries the thresholds at index 1 and stomp info at index
                // 2. The update is posted to the main looper, so whichever thread delivers the
                // success, fields, registration and redraw happen on the UI thread. A failure only
                // logs, so the stream is not registered from here.
                requestService.addRequestToQueue( new LoadHomeTaskRequest( deviceInfoData.getUuid(), new Request.RequestListener() {
                    @Override
                    public void onSuccess(final Object... response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, Thread.currentThread().getId() + " > received device data for " + deviceInfoData.getUuid());
                                thresholdsMap = (MapThresholds) response[1];
                                stompInfo = (StompEndPointInfo) response[2];
                                requestService.registerDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
                                refreshSensorValues();
                            }
                        });
                    }
                    @Override
                    public void onFailure(Object... errors) {
                        Log.i(TAG, "failed to load HomeTask for " + deviceInfoData.getUuid());
                    }
                }));
            }
        }

        // Device info events from the service are ignored here.
        @Override
        public void onQuarorixInfo( RequestService.DeviceContainer device ) {}
    };


    /**
     * A datapoint, whether streamed or from a pull-to-refresh, implies the device is OK before the
     * data is applied. A failed refresh marks it disconnected, and both refresh outcomes tell the
     * host the refresh ended.
     */
    private DeviceDataStreamListener mDeviceDataStreamListener = new DeviceDataStreamListener() {
        @Override
        public void onDeviceStatus(DeviceStatus deviceStatus) {
            onDeviceStatusLoaded(deviceStatus);
        }

        @Override
        public void onDeviceDatapoint(Datapoint datapoint) {
            onDeviceStatusLoaded(DeviceStatus.OK);
            onLastDataLoaded(datapoint);
        }

        @Override
        public void onDevicePullToRefresh(Datapoint point) {
            Log.i(TAG, Thread.currentThread().getId() + " > onDevicePullToRefresh(" + point + ") for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
            onDeviceStatusLoaded(DeviceStatus.OK);
            onLastDataLoaded(point);
            onPullToRefreshEnd();
        }

        @Override
        public void onDevicePullToRefreshFail(Error e) {
            onDeviceStatusLoaded(DeviceStatus.DISCONNECTED);
            onPullToRefreshEnd();
        }

        @Override
        public void onDeviceWarmUpMessage( DeviceInitPeriod deviceInitPeriod ) {
            Log.i(TAG, Thread.currentThread().getId() + " > onWarmUpMessage()");
            Log.i( TAG, "onWarmUpMessage DeviceInitPeriod: " + deviceInitPeriod.uuid  + deviceInitPeriod);
            updateDeviceInitPeriod(deviceInitPeriod);
        }
    };


    /**
     * Runs only while the fragment is added and not being removed or detached, so late stream
     * callbacks do not touch gone views. After the redraw, the host is told first, then the extra
     * listeners.
     */
    private void onLastDataLoaded( Datapoint datapoint ) {
        if( !isRemoving() && !isDetached() && isAdded() ) {
            // A null datapoint leaves both the current one and the shared last value unchanged.
            if ( datapoint != null ) {
                Datapoint.setLast( datapoint );
                currentDatapoint = datapoint;
            }
            refreshSensorValues();
            if( listener.get() != null ) {
                listener.get().onLastDataLoaded( this );
            }
            notifyOnLastDataLoadedListeners();
        }
    }


    /**
     * Iterates a HashSet, so the notification order is unspecified.
     */
    private void notifyOnLastDataLoadedListeners () {
        for( StompService.OnLastDataLoadedListener listener : onLastDataLoadedListeners) {
            listener.onLastDataLoaded (currentDatapoint);
        }
    }


    /**
     * The result comes back through onDevicePullToRefresh or onDevicePullToRefreshFail on the
     * stream listener.
     */
    public void pullToRefresh() {
        // This reads weakRequestService, a weak reference to the service set once it is connected,
        // so the call happens only after the service connected.
        RequestService service = weakRequestService.get();
        if (service != null) {
            service.pullToRefresh(deviceInfoData);
        }
    }

    /**
     * Always posts, so the runnable runs later even when the caller is already on the main thread.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }


    private void onPullToRefreshEnd() {
        if( listener.get() != null ) {
            listener.get().onPullToRefreshEnd();
        }
    }


    public Datapoint getCurrentDatapoint() {
        return currentDatapoint;
    }


    /**
     * For "init", the step sets the usage period to step * 3600 * 24 and the reboot period to step
     * * 24; step 3 gives 259200 and 72. For "reboot", the step is stored as is. Then the active
     * sensor is closed and reselected so its panel is rebuilt; with none selected, neither call
     * changes anything.
     */
    private void updateDeviceInitPeriod( DeviceInitPeriod deviceInitPeriod ) {
        if( deviceInfoData != null ) {
            if (deviceInitPeriod.periodType.equals("init")) {
                deviceInfoData.setInitUsagePeriod(deviceInitPeriod.stepReached * 3600L * 24L);
                deviceInfoData.setRebootPeriod(deviceInitPeriod.stepReached * 24L);
            } else if (deviceInitPeriod.periodType.equals("reboot")) {
                deviceInfoData.setRebootPeriod(deviceInitPeriod.stepReached);
            }
            Sensor selectedSensor = activeSensor;
            closeHelp();
            selectSensor(selectedSensor);
        }
    }


    /**
     * The status is stored even when the fragment is not added, so the next redraw uses it. The
     * error panel shows only for an explicit DISCONNECTED with no sensor open; a null status hides
     * it here.
     */
    private void onDeviceStatusLoaded(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
        if( !isRemoving() && !isDetached() && isAdded() ) {
            boolean disconnected = (deviceStatus!=null  && deviceStatus ==DeviceStatus.DISCONNECTED);
            errorPanel.setVisibility( disconnected && activeSensor == null ? View.VISIBLE : View.GONE );
        }
    }


    /**
     * Writes the same three keys restoreData reads when onCreate receives this bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable( ARG_DEVICE_INFO_DATA, deviceInfoData);
        outState.putSerializable( ARG_STOMP_INFO, stompInfo);
        outState.putSerializable(ARG_THRESHOLDS_MAP, thresholdsMap);
    }


    public DeviceInfoData getDeviceInfoData() {
        return deviceInfoData;
    }


    /**
     * Listeners are kept in the set and called with currentDatapoint after every accepted data
     * load.
     */
    public void addOnLastDataLoadedListener(StompService.OnLastDataLoadedListener onLastDataLoadedListener) {
        onLastDataLoadedListeners.add(onLastDataLoadedListener);
    }


    /**
     * Null when no sensor is selected.
     */
    public Sensor getActiveSensor() {
        return activeSensor;
    }
}
