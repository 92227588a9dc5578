/*
 * Fragment that shows the particulate matter, VOC and CO2 readings of a Datapoint, with units. The
 * datapoint comes from the arguments set by newInstance on first creation, from saved state when
 * recreated, and from onLastDataLoaded whenever new data is pushed. The text views are refreshed
 * after the view is created, on every resume, and on each push while the fragment is added.
 */
package inprogress.foobot.main.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import inprogress.foobot.R;
import inprogress.foobot.main.StompService;
import inprogress.foobot.model.Datapoint;

public class LiveStatusFragment extends Fragment implements StompService.OnLastDataLoadedListener {

	/**
	 * The same key string is used in two different bundles, the arguments and the saved state, so
	 * the two never collide.
	 */
	private static final String ARG_LAST_DATAPOINT = "LAST_DATAPOINT";

	// Fragment state
	private static final String STATE_LAST_DATAPOINT = "LAST_DATAPOINT";

	private Datapoint lastDatapoint;

	private TextView pmValue;
	private TextView vocValue;
	private TextView co2Value;

	// Required empty public constructor
	public LiveStatusFragment() {
	}

	public static LiveStatusFragment newInstance(Datapoint datapoint) {
		LiveStatusFragment fragment = new LiveStatusFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_LAST_DATAPOINT, datapoint);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// First creation reads the datapoint given to newInstance.
			lastDatapoint = (Datapoint) getArguments().getSerializable(ARG_LAST_DATAPOINT);
		} else {
			// Saved state holds the most recent datapoint, which may be newer than the one in the
			// arguments.
			lastDatapoint = (Datapoint) savedInstanceState.getSerializable(STATE_LAST_DATAPOINT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_live_status, container, false);

		pmValue = (TextView) view.findViewById(R.id.live_status_pm_value);
		vocValue = (TextView) view.findViewById(R.id.live_status_voc_value);
		co2Value = (TextView) view.findViewById(R.id.live_status_co2_value);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateSensorValues();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateSensorValues();
	}

	private void updateSensorValues() {
		// Needs the views from onCreateView and a non-null lastDatapoint, so it runs only after
		// the view exists.
		pmValue.setText(lastDatapoint.getParticulateMatter().toStringWithUnit(getContext()));
		vocValue.setText(lastDatapoint.getVolatileCompound().toStringWithUnit(getContext()));
		co2Value.setText(lastDatapoint.getCarbonDioxide().toStringWithUnit(getContext()));
	}

	@Override
	public void onLastDataLoaded(Datapoint lastDatapoint) {
		// Stored even when the view is not shown, so the next onViewCreated or onResume displays
		// it.
		this.lastDatapoint = lastDatapoint;
		// Skips the refresh when the fragment is not attached or is being removed, because the
		// views may be gone and getContext may return null.
		if (isAdded() && !isRemoving()) {
			updateSensorValues();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the latest datapoint so that a recreated fragment shows it rather than the
		// original argument.
		outState.putSerializable(STATE_LAST_DATAPOINT, lastDatapoint);
	}
}
