/*
 * Shows one page of the chart pager: a scrolling bar-chart list for a single measure type, with a
 * threshold label and a vertical line centred over it. The dangerous flag and the threshold map
 * arrive as fragment arguments. The measure type and the data-loading flag are set on the instance
 * before its view is created. onCreateView finds the views, builds a BarChartView as the list's
 * adapter, and then calls initCharts to fill in and centre the label. List scroll states are
 * passed on to ChartActivity (hiding its menu) and to the registered OnFastScrollListener.
 */
package inprogress.foobot.charts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.Thresholds;

import inprogress.foobot.R;
import inprogress.foobot.model.MeasureType;
import inprogress.foobot.model.Metrics;
import inprogress.foobot.model.Sensor;
import inprogress.foobot.view.LinearLayoutDangerous;

public class ChartFragment extends Fragment implements AbsListView.OnScrollListener {

    private static String ARG_IS_DANGEROUS = "isDangerous";
    private static String ARG_MAP_THRESHOLDS = "mapThresholds";

    private static final String TAG = ChartFragment.class.getSimpleName();

    private ListView listView;
    private OnFastScrollListener onFastScrollListener;
    private boolean isDangerous;
    private MeasureType measureType;
    private BarChartView barChartview;
    /**
     * Set to true only when onCreateView completes without an exception. Callers check it before
     * touching this fragment's views.
     */
    private boolean created = false;

    private LinearLayoutDangerous thresholdLabel;
    private TextView thresholdLabelValue;
    private TextView thresholdLabelUnit;
    private ImageView imageViewLine;
    private MapThresholds mapThresholds;
    /**
     * Kept here so that a value set before the view exists still reaches the BarChartView built in
     * onCreateView.
     */
    private boolean dataLoadingEnabled = true;
    /**
     * True while the list is in any scroll state other than idle.
     */
    private boolean scrolling = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChartFragment.
     */
    public static ChartFragment newInstance(boolean isDangerous, MapThresholds mapThresholds) {
        // The measure type is not put in the arguments, so it exists only on this instance,
        // through setMeasureType.
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_DANGEROUS, isDangerous);
        args.putSerializable(ARG_MAP_THRESHOLDS, mapThresholds);
        fragment.setArguments(args);
        return fragment;
    }

    public ChartFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are kept across a restore, so they are read on every creation.
        isDangerous = getArguments().getBoolean(ARG_IS_DANGEROUS, false);
        mapThresholds = (MapThresholds) getArguments().getSerializable(ARG_MAP_THRESHOLDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_chart_fragment, container, false);
        try {
            listView = (ListView) rootView.findViewById(R.id.chartHistoryList);

            thresholdLabelValue = (TextView) rootView.findViewById(R.id.thresholdLabelValue);
            thresholdLabelUnit = (TextView) rootView.findViewById(R.id.thresholdLabelUnit);
            thresholdLabel = (LinearLayoutDangerous) rootView.findViewById(R.id.thresholdLabel);
            imageViewLine = (ImageView) rootView.findViewById(R.id.imageViewLine);

            // Both stay hidden until initCharts has set their content and margins; initCharts
            // makes them visible as its last step.
            thresholdLabel.setVisibility(View.INVISIBLE);
            imageViewLine.setVisibility(View.INVISIBLE);

            barChartview = new BarChartView(getActivity(), listView, inflater, this);
            barChartview.setChartActivity((ChartActivity) getActivity());
            barChartview.setMeasureType(measureType);
            // getThreshold gives 0 when there is no map or no entry for this measure's key.
            barChartview.setThreshold(getThreshold(Metrics.get(measureType)));
            barChartview.setDataLoadingEnabled(dataLoadingEnabled);

            listView.setOnScrollListener(this);
            listView.setAdapter(barChartview);

            // Needs the views found above; it sets the measure type and threshold on the chart
            // again and then lays out the label.
            initCharts();

            // At this point the list may have no children yet, so mostly the label is recoloured.
            updateThemeColor(isDangerous);

            created = true;
        } catch (Exception e) {
            Log.e("bigint", "ChartFragment.onCreateView: " + e.getMessage());
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Each list child is cast to a RelativeLayout whose first child is a BarItem holding a
     * tagsIcon. Only rows currently attached to the list are recoloured; rows created later are
     * not touched here.
     */
    public void updateThemeColor(boolean isDangerous) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            BarItem barItem = (BarItem) ((RelativeLayout) listView.getChildAt(i)).getChildAt(0);
            if (barItem != null) {
                TagsIcon icon = (TagsIcon) barItem.findViewById(R.id.tagsIcon);
                icon.setDangerous(isDangerous);
            }
        }
        thresholdLabel.setDangerous(isDangerous);
    }

    public void initCharts() {
        Sensor metric = Metrics.get(measureType);
        barChartview.setMeasureType(measureType);
        barChartview.setThreshold(getThreshold(metric));
        // Global index pages (RAWL) take the else branch: a fixed "50", a dashed line, and no unit
        // text set.
        if (measureType != MeasureType.RAWL) {
            // For the "pm" and "tmp" keys, the cast makes the call use the double overload of
            // setValue; every other key uses the int overload.
            if (metric.getKey().equals("pm") || metric.getKey().equals("tmp")) {
                metric.setValue((double) getThreshold(metric));
            } else {
                metric.setValue(getThreshold(metric));
            }
            thresholdLabelValue.setText(metric.toString());
            String unitText = getActivity().getResources().getString(metric.getUnitTextId());
            // A space is added only before a non-empty unit, so an empty unit leaves the label
            // with no trailing space.
            if (!unitText.isEmpty())
                unitText = " " + unitText;
            thresholdLabelUnit.setText(unitText);
            imageViewLine.setImageDrawable(getResources().getDrawable(R.drawable.plained_border));
        } else {
            thresholdLabelValue.setText("50");
            imageViewLine.setImageDrawable(getResources().getDrawable(R.drawable.dashed_border));
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ViewGroup.MarginLayoutParams thresholdLabelMarginParam = (ViewGroup.MarginLayoutParams) thresholdLabel.getLayoutParams();
        // A spec of 0 is UNSPECIFIED in both directions, so the label reports its natural width
        // before layout. For example, a width of 1080 px and a label 200 px wide give leftMargin
        // 540 - 100 = 440.
        thresholdLabel.measure(0, 0);
        thresholdLabelMarginParam.leftMargin = (displayMetrics.widthPixels / 2) - (thresholdLabel.getMeasuredWidth() / 2);
        thresholdLabel.setLayoutParams(thresholdLabelMarginParam);

        ViewGroup.MarginLayoutParams imageViewLineMarginParam = (ViewGroup.MarginLayoutParams) imageViewLine.getLayoutParams();
        // Uses the line's declared layout width rather than a measured one, so the centring needs
        // that width to be a fixed pixel size.
        imageViewLineMarginParam.leftMargin = (displayMetrics.widthPixels / 2) - (imageViewLineMarginParam.width / 2);
        imageViewLine.setLayoutParams(imageViewLineMarginParam);

        thresholdLabel.setVisibility(View.VISIBLE);
        imageViewLine.setVisibility(View.VISIBLE);

    }

    /**
     * Rounds the stored float threshold to the nearest int. For example, 12.5 becomes 13 and 799.4
     * becomes 799. It returns 0 when there is no map or no entry for the key.
     */
    private int getThreshold(Sensor metric) {
        int res = 0;
        if (mapThresholds == null) {
            Log.i("bigint", "No map threshold !");
        } else {
            Thresholds metricThreshold = mapThresholds.get(metric.getKey());
            if (metricThreshold == null)
                Log.i("bigint", "No map threshold for key " + metric.getKey() + " !");
            else
                res = Math.round(metricThreshold.getThreshold().floatValue());
        }
        return res;
    }

    private void goToLeft() {
        ((ChartActivity) getActivity()).goToLeft();
    }

    private void goToRight() {
        ((ChartActivity) getActivity()).goToRight();
    }

    public void notifyDataSetChanged() {
        barChartview.notifyDataSetChanged();
    }

    public boolean isListAtTop() {
        Log.e(TAG, "isListAtTop listView : " + listView);
        // Returns false before the list exists. It returns true for an empty list, or when row 0
        // is the first visible row and its top sits exactly at the list's top edge.
        return listView != null && (listView.getChildCount() == 0 || listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Both touch scrolling and fling hide the activity menu. Only a return to idle reports the
        // scroll end, and a fling also reports a fast-scroll start.
        scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        if (scrolling)
            ((ChartActivity) getActivity()).hideMenu();
        else
            notifyScrollEnd();
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            notifyFastScrollBegin();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Copies this list's first visible row and that row's pixel offset onto the other fragment's
     * list, so both pages show the same rows. It does nothing until this fragment is created, and
     * the other fragment's list must already exist.
     */
    public void synchronizeOtherScrolling(ChartFragment otherFragment) {

        if (created) {
            View topItem = listView.getChildAt(0);
            int firstVisibleItem = listView.getFirstVisiblePosition();

            if (topItem != null)
                otherFragment.listView.setSelectionFromTop(firstVisibleItem, topItem.getTop());
        }
    }

    public void scrollToTop() {
        if (listView != null) {
            // Posted so the selection runs after pending layout work on the list; it then moves to
            // the first row after any header views.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionAfterHeaderView();
                }
            });
        }
    }

    public void notifyFastScrollBegin() {
        if (onFastScrollListener != null) {
            onFastScrollListener.onFastScrollBegin();
        }
    }

    public void notifyScrollEnd() {
        if (onFastScrollListener != null)
            onFastScrollListener.onScrollEnd();
    }

    public interface OnFastScrollListener {
        void onFastScrollBegin();

        void onScrollEnd();
    }

    // GETTERS & SETTERS
    public MeasureType getMeasureType() {
        return measureType;
    }

    public void setMeasureType(MeasureType measureType) {
        this.measureType = measureType;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public BarChartView getBarChartview() {
        return barChartview;
    }

    public void setBarChartview(BarChartView barChartview) {
        this.barChartview = barChartview;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    /**
     * Storing the flag covers a call made before onCreateView; forwarding it covers a BarChartView
     * that already exists.
     */
    public void setDataLoadingEnabled(boolean dataLoadingEnabled) {
        this.dataLoadingEnabled = dataLoadingEnabled;
        if (barChartview != null)
            barChartview.setDataLoadingEnabled(dataLoadingEnabled);
    }

    public void setOnFastScrollListener(OnFastScrollListener onFastScrollListener) {
        this.onFastScrollListener = onFastScrollListener;
    }
}
