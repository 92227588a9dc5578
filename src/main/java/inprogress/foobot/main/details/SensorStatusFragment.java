/*
 * Shows four quality bands (great, good, fair, poor) with their numeric ranges taken from the
 * thresholds, and bolds the label and value of the band that the current sensor value falls in.
 * The thresholds, the measure type and the starting value arrive in the argument bundle built by
 * newInstance and are read in onCreate. After recreation, a saved value takes priority over the
 * argument. onLastDataLoaded replaces the value with the datapoint field that matches the measure
 * type and bolds the new band. updateSensorState touches all eight TextViews, so it can only run
 * after onCreateView has bound them.
 */
package inprogress.foobot.main.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import inprogress.foobot.R;
import inprogress.foobot.main.SensorState;
import inprogress.foobot.main.SensorThresholds;
import inprogress.foobot.main.StompService;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.MeasureType;

public class SensorStatusFragment extends Fragment implements StompService.OnLastDataLoadedListener {

    private final static String ARG_SENSOR_VALUE = "SENSOR_VALUE";
    /**
     * Uses the same string as the argument key, which causes no clash because arguments and saved
     * state are separate bundles.
     */
    private final static String STATE_SENSOR_VALUE = ARG_SENSOR_VALUE;
    private final static String ARG_MEASURE_TYPE = "MEASURE_TYPE";
    private final static String ARG_THRESHOLDS = "THRESHOLDS";

    private TextView fairLabel;
    private TextView fairValue;
    private TextView goodLabel;
    private TextView goodValue;
    private TextView greatLabel;
    private TextView greatValue;
    private TextView poorLabel;
    private TextView poorValue;

    private SensorThresholds thresholds;
    private MeasureType measureType;
    private float sensorValue;

    public SensorStatusFragment() {
    }

    /**
     * onCreate reads the argument bundle without a null check, so the fragment has to be created
     * through this method rather than through the bare constructor.
     */
    public static SensorStatusFragment newInstance(SensorThresholds thresholds, MeasureType measureType, float sensorValue) {
        SensorStatusFragment fragment = new SensorStatusFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_THRESHOLDS, thresholds);
        args.putSerializable(ARG_MEASURE_TYPE, measureType);
        args.putFloat(ARG_SENSOR_VALUE, sensorValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        thresholds = (SensorThresholds) args.getSerializable(ARG_THRESHOLDS);
        measureType = (MeasureType) args.getSerializable(ARG_MEASURE_TYPE);
        // On first creation the value comes from the arguments. After recreation the saved value
        // is used instead, because live data may have changed it since the fragment was built.
        if(savedInstanceState == null) {
            sensorValue = args.getFloat(ARG_SENSOR_VALUE, 0f);
        } else {
            sensorValue = savedInstanceState.getFloat(STATE_SENSOR_VALUE, 0f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_status, container, false);

        greatLabel = view.findViewById(R.id.sensor_status_great_label);
        greatValue = view.findViewById(R.id.sensor_status_great_value);
        // The ranges chain as 0 to good, good to fair, fair to poor, then poor and above; each
        // bound is truncated by the int cast. For example, good 400.7, fair 1000 and poor 2000
        // show "0 - 400", "400 - 1000", "1000 - 2000" and "2000+".
        greatValue.setText(String.format("%d - %d", 0, (int)thresholds.good));

        goodLabel = view.findViewById(R.id.sensor_status_good_label);
        goodValue = view.findViewById(R.id.sensor_status_good_value);
        goodValue.setText(String.format("%d - %d", (int)thresholds.good, (int)thresholds.fair));

        fairLabel = view.findViewById(R.id.sensor_status_fair_label);
        fairValue = view.findViewById(R.id.sensor_status_fair_value);
        fairValue.setText(String.format("%d - %d", (int)thresholds.fair, (int)thresholds.poor));

        poorLabel = view.findViewById(R.id.sensor_status_poor_label);
        poorValue = view.findViewById(R.id.sensor_status_poor_value);
        poorValue.setText(String.format("%d+", (int)thresholds.poor));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first bolding happens here, once onCreateView has bound the views.
        updateSensorState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bolds again on resume, so the band always matches the latest sensorValue.
        updateSensorState();
    }

    /**
     * Each pair is set to bold only when getSensorState returns its band, and every other pair is
     * reset to the default typeface so that an earlier bold is cleared.
     */
    private void updateSensorState() {
        SensorState sensorState = thresholds.getSensorState(sensorValue);

        Typeface typeface;
        typeface = sensorState == SensorState.GREAT ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        greatLabel.setTypeface(typeface);
        greatValue.setTypeface(typeface);

        typeface = sensorState == SensorState.GOOD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        goodLabel.setTypeface(typeface);
        goodValue.setTypeface(typeface);

        typeface = sensorState == SensorState.FAIR ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        fairLabel.setTypeface(typeface);
        fairValue.setTypeface(typeface);

        typeface = sensorState == SensorState.POOR ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        poorLabel.setTypeface(typeface);
        poorValue.setTypeface(typeface);
    }

    @Override
    public void onLastDataLoaded(Datapoint latestData) {
        // Data that arrives while the fragment is detached or being removed is dropped entirely,
        // and the value is not stored either.
        if(isAdded() && !isRemoving()) {
            // RAWL reads the global index. A measure type with no case leaves sensorValue
            // unchanged, but the bands are still bolded again.
            switch (measureType) {
                case CO2:
                    sensorValue = latestData.getCarbonDioxide().getValue().floatValue();
                    break;
                case PM:
                    sensorValue = latestData.getParticulateMatter().getValue().floatValue();
                    break;
                case VOC:
                    sensorValue = latestData.getVolatileCompound().getValue().floatValue();
                    break;
                case RAWL:
                    sensorValue = latestData.getGlobalIndex().getValue().floatValue();
                    break;
                case HUM:
                    sensorValue = latestData.getHumidity().getValue().floatValue();
                    break;
                case TMP:
                    sensorValue = latestData.getTemperature().getValue().floatValue();
                    break;
            }
            updateSensorState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the possibly updated value so that onCreate restores it in preference to the
        // original argument.
        outState.putFloat(STATE_SENSOR_VALUE, sensorValue);
    }
}
