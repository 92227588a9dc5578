package inprogress.foobot.charts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import inprogress.foobot.R;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.Item;
import inprogress.foobot.model.MeasureType;
import inprogress.foobot.model.Sensor;
import inprogress.foobot.model.Temperature;

import java.util.ArrayList;

/**
 * Adapter of a chart page's list: one BarItem row per bucket of the activity's history, newest
 * first, drawing the page's measure against its threshold. Showing a bucket that is not loaded
 * asks the activity to load the missing range, and a bar's tag icon opens the tags editor.
 */
public class BarChartView extends BaseAdapter implements View.OnClickListener {

    /**
     * ChartFragment shows a fixed "50" threshold for the global index, whatever the device map says.
     */
    private static final int GLOBAL_INDEX_THRESHOLD = 50;

    private final Context context;
    private final ListView listView;
    private final LayoutInflater inflater;
    private final ChartFragment fragment;
    /**
     * Null until setChartActivity is called. getCount then reports 0, but getItem, getView and
     * onClick assume it is set.
     */
    private ChartActivity chartActivity;
    private MeasureType measureType;
    /**
     * 0 until setThreshold is called; getView treats 0 as no threshold.
     */
    private int threshold;
    /**
     * When false, rows show only what is loaded and never ask for missing buckets.
     */
    private boolean dataLoadingEnabled = true;

    /**
     * chartActivity, measureType and threshold start unset; set them before the list binds rows.
     */
    public BarChartView(Context context, ListView listView, LayoutInflater inflater, ChartFragment fragment) {
        this.context = context;
        this.listView = listView;
        this.inflater = inflater;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return chartActivity == null ? 0 : chartActivity.getHistory().size();
    }

    @Override
    public Object getItem(int position) {
        // Throws if chartActivity is unset, unlike getCount.
        return chartActivity.getHistory().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the history changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view state below must be set on each call. Otherwise a row
        // would show the previous bucket.
        ViewGroup row = (ViewGroup) (convertView != null ? convertView : inflater.inflate(R.layout.bar_item, parent, false));
        // bar_item must have the BarItem as the row's first child.
        BarItem barItem = (BarItem) row.getChildAt(0);
        Item item = chartActivity.getHistory().get(position);

        // Loading, loaded and failed buckets are not asked for again; "maybe" ones are.
        if (dataLoadingEnabled && !item.loaded && !item.loading && !item.failed) {
            chartActivity.loadMissing(position);
        }

        TextView graticule = (TextView) row.findViewById(R.id.barGraticule);
        graticule.setText(chartActivity.getDuration().getGraticule(context, chartActivity.getItemStartTime(position)));

        Sensor sensor = item.datapoint == null ? null : getSensor(item.datapoint);
        if (sensor == null || sensor.getValue() == null) {
            barItem.setBar(0f, item.loading ? "..." : "", false);
        } else {
            float value = sensor.getValue().floatValue();
            // Example: a value of 75 against 50 gives a scale of 1.5 and is marked exceeding. With
            // a reference of 0, the scale is 75 and it is not marked.
            int reference = measureType == MeasureType.RAWL ? GLOBAL_INDEX_THRESHOLD : threshold;
            // Without a threshold (0) a unit scale is used and nothing counts as exceeding.
            barItem.setBar(value / Math.max(1, reference), getValueText(sensor), reference > 0 && value >= reference);
            // The history is shared by every page, so only the page on screen plays the bar's
            // first appearance.
            if (!item.rendered && fragment.getUserVisibleHint()) {
                // Marked once, so later binds and the other pages draw the bar without animating
                // it.
                item.rendered = true;
                barItem.animateBar();
            }
        }
        // Set on every bind because a recycled row carries the last bucket's tag state.
        barItem.setHasTags(!item.tagList.isEmpty());
        barItem.setTagsSynchronized(item.tagsSynchronized);

        TagsIcon tagsIcon = (TagsIcon) barItem.findViewById(R.id.tagsIcon);
        tagsIcon.setDangerous(chartActivity.isDangerous());
        // One listener serves all icons; onClick finds the row from the clicked view.
        tagsIcon.setOnClickListener(this);
        return row;
    }

    /**
     * A tag icon was clicked: edits the tags of that bar's bucket. The editor gets a copy of the
     * list, so the activity can tell what changed.
     */
    @Override
    public void onClick(View tagsIcon) {
        // The position is looked up at click time, because recycled rows change position after
        // binding.
        int position = listView.getPositionForView(tagsIcon);
        // Invalid when the icon's row is no longer attached to the list.
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        Item item = chartActivity.getHistory().get(position);
        // The start is epoch milliseconds from Date.getTime(). The icon's direct parent must be
        // the BarItem.
        chartActivity.editTags(new ArrayList<>(item.tagList), chartActivity.getItemStartTime(position).getTime(),
                chartActivity.getDuration().getSampling(), chartActivity.isDangerous(), false, item,
                (BarItem) tagsIcon.getParent());
    }

    private Sensor getSensor(Datapoint datapoint) {
        // measureType must be set before rows bind, since a null enum in a switch throws
        // NullPointerException. RAWL and any unlisted type show the global index.
        switch (measureType) {
            case PM:
                return datapoint.getParticulateMatter();
            case TMP:
                return datapoint.getTemperature();
            case HUM:
                return datapoint.getHumidity();
            case CO2:
                return datapoint.getCarbonDioxide();
            case VOC:
                return datapoint.getVolatileCompound();
            default:
                return datapoint.getGlobalIndex();
        }
    }

    private String getValueText(Sensor sensor) {
        // Temperatures are formatted in the activity's unit; other sensors use their own toString.
        if (sensor instanceof Temperature) {
            return ((Temperature) sensor).toString(chartActivity.getTemperatureUnit(), context);
        }
        return sensor.toString();
    }

    public void setChartActivity(ChartActivity chartActivity) {
        this.chartActivity = chartActivity;
    }

    public void setMeasureType(MeasureType measureType) {
        this.measureType = measureType;
        // Redraws all rows so the bars use the new measure.
        notifyDataSetChanged();
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
        // Redraws all rows so the bars scale against the new threshold.
        notifyDataSetChanged();
    }

    public void setDataLoadingEnabled(boolean dataLoadingEnabled) {
        // Does not redraw; the change applies from the next bind.
        this.dataLoadingEnabled = dataLoadingEnabled;
    }
}
