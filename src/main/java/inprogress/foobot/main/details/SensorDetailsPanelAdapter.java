/*
 * Adapter for one sensor with two groups: a single status fragment and one tip fragment per string
 * in a tips array resource. The static buildAdapter picks the title, subtitle, thresholds, measure
 * type, current value and tips resource for each Sensor, and returns GlobalDetailsPanelAdapter for
 * the global index. The status fragments register with the GaugesFragment so they receive new
 * data. The subtitle is worked out on each call from the device's warm-up state.
 */
package inprogress.foobot.main.details;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.quarorix.liblabclient.domain.DeviceInfoData;

import inprogress.foobot.R;
import inprogress.foobot.main.GaugesFragment;
import inprogress.foobot.main.Sensor;
import inprogress.foobot.main.SensorThresholds;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.MeasureType;
import inprogress.foobot.model.WarmUpPeriod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SensorDetailsPanelAdapter extends DetailsPanelAdapter {

	protected Context context;
	protected String title;
	protected String subtitle;

	protected DeviceInfoData deviceInfoData;
	protected SensorThresholds sensorThresholds;
	protected MeasureType measureType;

	protected SensorStatusFragment statusFragment;
	protected Fragment fakeFirstItem;
	protected List<SensorTipFragment> tipFragments;
	protected Fragment fakeLastItem;

	protected List<TabCategory> tabs;

	public SensorDetailsPanelAdapter(GaugesFragment gaugesFragment,
									 int titleId,
									 int subtitleId,
									 SensorThresholds sensorThresholds,
									 MeasureType measureType,
									 float lastSensorValue,
									 DeviceInfoData deviceInfoData,
									 int tipsResId) {
		// The child fragment manager hosts the pages inside the gauges fragment.
		super(gaugesFragment.getChildFragmentManager());

		context = gaugesFragment.getContext();
		title = context.getString(titleId);
		subtitle = context.getString(subtitleId);

		this.deviceInfoData = deviceInfoData;

		this.sensorThresholds = sensorThresholds;
		this.measureType = measureType;

		statusFragment = SensorStatusFragment.newInstance(sensorThresholds, measureType, lastSensorValue);
		// A second status fragment fills the fake page after the last real page, mirroring the
		// status page.
		SensorStatusFragment fakeStatusFragment = SensorStatusFragment.newInstance(sensorThresholds, measureType, lastSensorValue);

		gaugesFragment.addOnLastDataLoadedListener(statusFragment);
		gaugesFragment.addOnLastDataLoadedListener(fakeStatusFragment);

		fakeFirstItem = fakeStatusFragment;

		tipFragments = new ArrayList<>();
		// The tips array must not be empty, since the fake last item below reads its final element
		// and would throw on an empty array.
		String[] tips = context.getResources().getStringArray(tipsResId);
		for (String tipText : tips) {
			SensorTipFragment fragment = SensorTipFragment.newInstance(tipText);
			tipFragments.add(fragment);
		}

		// A copy of the final tip sits before the status page. With 3 tips the pages are: fake tip
		// 3, status, tip 1, tip 2, tip 3, fake status, a count of 6.
		fakeLastItem = SensorTipFragment.newInstance(tips[tips.length - 1]);

		tabs = Arrays.asList(TabCategory.STATUS, TabCategory.TIPS);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		// During an INIT or REBOOT warm-up for this measure, a warm-up message replaces the
		// subtitle; any other type keeps the resource subtitle.
		WarmUpPeriod warmUpPeriod = WarmUpPeriod.getFromDeviceInfo(deviceInfoData, measureType);
		switch (warmUpPeriod.getType()) {
			case INIT:
				return context.getString(R.string.sensor_details_init_subtitle);
			case REBOOT:
				return context.getString(R.string.sensor_details_reboot_subtitle);
			default:
				return subtitle;
		}
	}

	@Override
	public int getGroupCount() {
		return tabs.size();
	}

	@Override
	public int getGroupItemCount(int groupIndex) {
		int count = 0;
			// Group 0 is the status page and group 1 holds the tips; any other index reports 0
			// pages.
			if (groupIndex == 0) {
				count = 1;
			} else if (groupIndex == 1) {
				count = tipFragments.size();
			}
		return count;
	}

	@Override
	public List<TabCategory> getTabs() {
		return tabs;
	}

	@Override
	public Fragment getItem(int groupIndex, int itemIndex) {
		// Stays null for a group index other than 0 or 1.
		Fragment fragment = null;
		if (groupIndex == 0) {
			fragment = statusFragment;
		} else if (groupIndex == 1) {
			fragment = tipFragments.get(itemIndex);
		}
		return fragment;
	}

	@Override
	public Fragment getFakeFirstItem() {
		return fakeFirstItem;
	}

	@Override
	public Fragment getFakeLastItem() {
		return fakeLastItem;
	}

	/**
	 * Returns null for any Sensor value not listed here. Each builder reads that sensor's current
	 * value from the datapoint as a float.
	 */
	public static DetailsPanelAdapter buildAdapter(Sensor sensor, GaugesFragment fragment, Datapoint datapoint,
												   DeviceInfoData deviceInfoData) {
		SensorDetailsPanelAdapter adapter;
		switch (sensor) {
			case CARBON_DIOXIDE:
				adapter = buildCo2Adapter(fragment, datapoint, deviceInfoData);
				break;
			case PARTICULATE_MATTER:
				adapter = buildParticulateMatterAdapter(fragment, datapoint, deviceInfoData);
				break;
			case VOLATILE_COMPOUNDS:
				adapter = buildVolatileCompoundsAdapter(fragment, datapoint, deviceInfoData);
				break;
			case GLOBAL_INDEX:
				adapter = buildGlobalIndexAdapter(fragment, datapoint, deviceInfoData);
				break;
			default:
				adapter = null;
				break;
		}
		return adapter;
	}

	private static SensorDetailsPanelAdapter buildCo2Adapter(GaugesFragment fragment,
															 Datapoint datapoint,
															 DeviceInfoData deviceInfoData) {
		// The CO2 subtitle notes that the value is recalculated from VOC, unlike the
		// integrated-sensor subtitle used for PM and VOC.
		return new SensorDetailsPanelAdapter(fragment,
				R.string.sensor_status_co2_title,
				R.string.recalculated_from_voc,
				SensorThresholds.CO2,
				MeasureType.CO2,
				datapoint.getCarbonDioxide().getValue().floatValue(),
				deviceInfoData,
				R.array.tips_co2);
	}

	private static SensorDetailsPanelAdapter buildParticulateMatterAdapter(GaugesFragment fragment,
																		   Datapoint datapoint,
																		   DeviceInfoData deviceInfoData) {
		return new SensorDetailsPanelAdapter(fragment,
				R.string.sensor_status_pm_title,
				R.string.integrated_sensor,
				SensorThresholds.PM,
				MeasureType.PM,
				datapoint.getParticulateMatter().getValue().floatValue(),
				deviceInfoData,
				R.array.tips_pm);
	}

	private static SensorDetailsPanelAdapter buildVolatileCompoundsAdapter(GaugesFragment fragment,
																		   Datapoint datapoint,
																		   DeviceInfoData deviceInfoData) {
		return new SensorDetailsPanelAdapter(fragment,
				R.string.sensor_status_voc_title,
				R.string.integrated_sensor,
				SensorThresholds.VOC,
				MeasureType.VOC,
				datapoint.getVolatileCompound().getValue().floatValue(),
				deviceInfoData,
				R.array.tips_voc);
	}

	private static GlobalDetailsPanelAdapter buildGlobalIndexAdapter(GaugesFragment fragment,
																	 Datapoint datapoint,
																	 DeviceInfoData deviceInfoData) {
		// The whole datapoint is passed because the live-status page shows all three readings.
		return new GlobalDetailsPanelAdapter(fragment,
				datapoint,
				deviceInfoData);
	}
}
