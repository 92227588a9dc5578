package inprogress.foobot.main.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import inprogress.foobot.R;

/**
 * One tip page of the details panel, showing a single tip text.
 */
public class SensorTipFragment extends Fragment {

	private static final String ARG_TIP_TEXT = "TIP_TEXT";

	// Required empty public constructor
	public SensorTipFragment() {
	}

	/**
	 * The text goes into the arguments so the fragment can be rebuilt by the system without this
	 * factory.
	 */
	public static SensorTipFragment newInstance(String tipText) {
		// The empty constructor alone leaves no arguments, and onCreateView reads the tip from
		// them.
		SensorTipFragment fragment = new SensorTipFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TIP_TEXT, tipText);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_sensor_tip, container, false);
		TextView tipText = (TextView) view.findViewById(R.id.sensor_tip_text);
		tipText.setText(getArguments().getString(ARG_TIP_TEXT));
		return view;
	}
}
