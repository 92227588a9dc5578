/*
 * Hosts the chart screen for one device. It reads the device info and latest datapoint from the
 * launching intent, binds to RequestService, and builds the chart pager once the service delivers
 * thresholds. Chart data lives in history, a list of Item slots where index 0 is the newest
 * sampling period starting at startTime and each higher index is one sampling step older;
 * getItemIndex and getItemStartTime convert between times and indexes. The pager calls loadMissing
 * to fill slots through DataTagLoader, and pull-to-refresh puts the newest datapoint into slot 0,
 * growing history when a new period has begun. Tag edits go through EditTagsActivity and come back
 * as add and delete requests queued on the service.
 */
package inprogress.foobot.charts;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.DeviceInitPeriod;
import com.quarorix.liblabclient.domain.DeviceStatus;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.charts.tags.EditTagsActivity;
import inprogress.foobot.connection.DataTagLoader;
import inprogress.foobot.connection.DatapointLiveLoader;
import inprogress.foobot.connection.DeviceDataStreamListener;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.tags.AddTagsRequest;
import inprogress.foobot.connection.requests.tags.DeleteTagsRequest;
import inprogress.foobot.connection.requests.tags.LoadTagsRequest;
import inprogress.foobot.gcm.PollutionNotification;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.helpers.TemperatureUnit;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.DeviceInfoDataHelper;
import inprogress.foobot.model.Duration;
import inprogress.foobot.model.DurationType;
import inprogress.foobot.model.Durations;
import inprogress.foobot.model.Item;
import inprogress.foobot.model.MeasureType;
import inprogress.foobot.model.Metrics;
import inprogress.foobot.model.Sensor;
import inprogress.foobot.model.Tag;
import inprogress.foobot.view.RelativeLayoutDangerous;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Registered as listener on both the pager adapter (measure swipes) and the period bar (period
 * taps); each callback only updates state that the pager then redraws from.
 */
public class ChartActivity extends FragmentActivity
        implements ChartPagerAdapter.OnMeasureChangeListener, PeriodSelectorBar.OnPeriodSelectListener {

    private static final String TAG = ChartActivity.class.getSimpleName();

    /**
     * Intent extra keys read by initData and onCreate; the device info key is also reused when
     * launching EditTagsActivity in editTags.
     */
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_CURRENT_DATA_POINT = "CURRENT_DATA_POINT";
    public static final String EXTRA_MEASURE_TYPE = "MEASURE_TYPE";
    public static final String NOTIF_UUID = "NOTIF_UUID";

    /**
     * Current sampling Duration, compared by reference in setStepSize to decide whether history
     * must be rebuilt.
     */
    private Duration duration;
    private DurationType durationType;
    /**
     * Start of the newest period (history index 0); every time/index conversion counts back from
     * it in steps of duration.getSampling() seconds.
     */
    private Calendar startTime;
    private MeasureType currentTypeOfMeasure;
    private Datapoint currentDatapoint;
    /**
     * One Item per sampling step, newest first; rebuilt by setStepSize, grown at the front by
     * extendPeriod, and trimmed at the end by a datapoints load error.
     */
    private ArrayList<Item> history;

    private ChartMenu menu;
    private TextView textViewSelectedMeasure;
    private PeriodSelectorBar periodSelectorBar;
    private RelativeLayoutDangerous topNavigationPanel;

    private RequestService requestService;
    private MapThresholds mapThresholds;
    private DeviceInfoData deviceInfoData;
    /**
     * Item and its view whose tags are being edited; set by editTags, then flagged unsynchronized
     * and resynchronized by the tag request callbacks in updateTags.
     */
    private Item editedItem;
    private BarItem editedItemView;
    private static final int EDIT_TAGS_REQUEST = 1;

    /**
     * The tag list handed to EditTagsActivity; updateTags diffs the returned list against it.
     */
    private List<Tag> editedTagList;

    /**
     * Cap on how many slots findEndTime and findStartTime walk, bounding the size of one
     * loadMissing request.
     */
    private static final int PRELOAD_ITEMS = 200;
    private ChartPagerAdapter pagerAdapter;

    private PtrClassicFrameLayout ptrClassicFrameLayout;
    /**
     * Timeout passed to requestService.pullToRefresh for devices with pull-to-refresh support.
     */
    private static final long PULL_TO_REFRESH_TIMEOUT = 5000L;

    /**
     * Google Analytics tracker
     */
    protected Tracker appTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get tracker.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

        // Set screen name.
        appTracker.setScreenName(getClass().getName());

        // Send a screen view.
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Any recreation with saved state closes the screen at once, so the setup below only ever
        // runs from a fresh intent; the analytics screen view above is still sent in that case.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // Must run first: deviceInfoData and currentDatapoint are read by later steps, including
        // the service callbacks.
        initData();

        history = new ArrayList<>();

        setContentView(R.layout.activity_chart);

        MeasureType startingChartMeasure = (MeasureType) getIntent().getSerializableExtra(EXTRA_MEASURE_TYPE);
        // Defaults: the raw measure on an hourly period, unless the intent supplies a starting
        // measure below.
        currentTypeOfMeasure = MeasureType.RAWL;
        durationType = DurationType.HOURS;

        View mainRelativeLayout = this.findViewById(R.id.main_relative_layout);
        mainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close();
            }
        });

        menu = (ChartMenu) findViewById(R.id.main_activity_menu);

        textViewSelectedMeasure = (TextView) findViewById(R.id.selectedMeasureText);
        ImageButton selectedMeasureArrowImageButton = (ImageButton) findViewById(R.id.selectMeasureArrow);

        topNavigationPanel = (RelativeLayoutDangerous) findViewById(R.id.topNavigationPanel);
        periodSelectorBar = (PeriodSelectorBar) findViewById(R.id.periodChartMenu);
        periodSelectorBar.init();
        periodSelectorBar.selectPeriod(durationType);
        // The listener is attached after the initial selection, so this selection never reaches
        // onPeriodSelect; that matters because setDurationType refreshes a pager that does not
        // exist until initCharts.
        periodSelectorBar.setOnPeriodSelectListener(this);

        textViewSelectedMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click on typeof measure");
                menu.open();
            }
        });

        selectedMeasureArrowImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click on typeof measure");
                menu.open();
            }
        });

        if (startingChartMeasure != null) {
            // Only stored here; it takes effect when initCharts selects it on the newly built
            // adapter.
            currentTypeOfMeasure = startingChartMeasure;
        }

        // The charts are built only after the service reports device info (onQuarorixInfo), because
        // they need mapThresholds.
        bindService(new Intent(this, RequestService.class), mRequestServiceConnection, BIND_AUTO_CREATE);

        View displayHelpImageButton = findViewById(R.id.displayHelpPopup);
        displayHelpImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChartActivity.this, ChartInfoActivity.class));
            }
        });

        View navBackImageButton = findViewById(R.id.navBack);
        // Logs an analytics click event, then closes with the same slide-down animation as
        // onBackPressed.
        navBackImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Analytics", "Click GoToMainActivity");
                // Build and send an Event.
                appTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click")
                        .setAction("GoToMainActivity")
                        .build());

                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
        });
    }

    private void initData() {
        // Either value is null when its extra is missing; deviceInfoData is null-checked across
        // the class, while currentDatapoint is read by isDangerous without a check.
        final Bundle extras = getIntent().getExtras();
        deviceInfoData = (DeviceInfoData) extras.getSerializable(EXTRA_DEVICE_INFO_DATA);
        currentDatapoint = (Datapoint) extras.getSerializable(EXTRA_CURRENT_DATA_POINT);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // requestService is null both before the bind completes and after onServiceDisconnected,
        // in which case there is nothing to unregister or unbind.
        if (requestService != null) {
            if (deviceInfoData != null) {
                requestService.unregisterDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
            }

            requestService.stopListening(mRequestServiceListener);
            unbindService(mRequestServiceConnection);
            requestService = null;
        }
    }

    /**
     * Handles at most one stored pollution notification: the stored string is removed as soon as
     * it is read, even when it belongs to another device, so it is never shown twice.
     */
    private void consumePendingNotifications() {
        SharedPreferences prefs = Preferences.getInstance(this);
        String notifStr = prefs.getString("POLLUTION_NOTIFICATION", null);
        if (notifStr != null) {
            final PollutionNotification pollutionEvent = new PollutionNotification(notifStr);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("POLLUTION_NOTIFICATION");
            editor.apply();
            // Only a notification for this screen's device opens the tag editor; others are just
            // discarded.
            if (pollutionEvent.getUuid() != null && deviceInfoData != null && pollutionEvent.getUuid().equals(deviceInfoData.getUuid())) {
                if (pollutionEvent.getStartTime() != null && pollutionEvent.getEndTime() != null) {
                    // With a known start and end, the tags of that window are loaded first so the
                    // editor opens with what is already tagged there.
                    requestService.addRequestToQueue(new LoadTagsRequest(deviceInfoData.getUuid(), pollutionEvent.getStartTime(), pollutionEvent.getEndTime(), new Request.RequestListener() {
                        @Override
                        public void onSuccess(Object... results) {
                            List<Tag> tagsList = (List<Tag>) results[0];

                            if (tagsList == null) {
                                tagsList = new ArrayList<>();
                            }

                            // Duration in seconds between start and end, e.g. start 10:00:00 and
                            // end 10:30:00 give 1800; a missing or non-positive end time leaves it
                            // at 0.
                            Date dangerStartTime = pollutionEvent.getStartTime().getTime();
                            long dangerEndTime = 0L;
                            if (pollutionEvent.getEndTime().getTime() != null && pollutionEvent.getEndTime().getTime().getTime() > 0L) {
                                dangerEndTime = pollutionEvent.getEndTime().getTime().getTime();
                            }

                            int currentDuration = 0;
                            if (dangerEndTime > 0L) {
                                currentDuration = (int) ((dangerEndTime - dangerStartTime.getTime()) / 1000);
                            }

                            // Keeps only tags overlapping the event window: a tag starting after
                            // the end or ending before the start is dropped, and i is decremented
                            // so the next element is not skipped after the removal.
                            for (int i = 0; i < tagsList.size(); i++) {
                                Tag t = tagsList.get(i);
                                if ((dangerEndTime > 0L && t.getStart().getTime() > dangerEndTime) || t.getEnd().getTime() < dangerStartTime.getTime()) {
                                    tagsList.remove(i);
                                    i--;
                                }
                            }

                            // Opened as an event (isEvent true) with no chart Item or BarItem, so
                            // updateTags later has no item to flag.
                            editTags(tagsList, dangerStartTime, currentDuration, false, true, null, null);
                        }

                        @Override
                        public void onFailure(Object... args) {
                            final Exception e = (Exception) args[0];
                            Log.e(TAG, "Error loading tags : " + e.getMessage());
                        }
                    }));
                } else if (pollutionEvent.getStartTime() != null) {
                    List<Tag> tagsList = new ArrayList<>();

                    // With only a start time the editor opens empty, with -1 as the duration.
                    int currentDuration = -1;

                    editTags(tagsList, pollutionEvent.getStartTime().getTime(), currentDuration, false, true, null, null);
                }
            }
        }
    }

    private void initCharts() {
        // Called from onQuarorixInfo, so a new adapter is built each time the service reports
        // device info; it needs mapThresholds and the danger state of currentDatapoint.
        final ViewPager viewPager = (ViewPager) findViewById(R.id.chartViewPager);

        pagerAdapter = new ChartPagerAdapter(getSupportFragmentManager(), ChartActivity.this, viewPager, isDangerous(), mapThresholds);

        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setOnMeasureChangeListener(this);

        pagerAdapter.selectMeasure(currentTypeOfMeasure, false);
        // The period bar is hidden while the user fast-scrolls the chart and shown again when
        // scrolling ends.
        pagerAdapter.setOnFastScrollListener(new ChartFragment.OnFastScrollListener() {
            @Override
            public void onFastScrollBegin() {
                periodSelectorBar.hide();
            }

            @Override
            public void onScrollEnd() {
                periodSelectorBar.show();
            }
        });

        updateSelectedMeasure();
        // Builds history for the current period; it must follow adapter creation because
        // setStepSize calls into pagerAdapter.
        updateStepSize();
        updateThemeColor();
    }

    private void initPullToRefresh() {
        // Called on service connection; refreshLastData needs requestService for devices with
        // pull-to-refresh support.
        ptrClassicFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.update_layout);
        ptrClassicFrameLayout.disableWhenHorizontalMove(true);

        if (ptrClassicFrameLayout != null) {
            ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // Pulling is allowed only once the adapter exists and its list is scrolled to
                    // the top, on top of the library's own check that the content can be pulled
                    // down.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header) && pagerAdapter != null && pagerAdapter.isListAtTop();
                }

                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // Without device info no refresh starts, so the refresh spinner is not
                    // completed here.
                    if (deviceInfoData != null) {
                        refreshLastData();
                    }
                }
            });
        }
    }

    private void updateThemeColor() {
        // Propagates one danger flag, taken from currentDatapoint, to every themed view and the
        // pager; called again whenever a newer datapoint arrives.
        boolean isDangerous = isDangerous();
        periodSelectorBar.setDangerous(isDangerous);
        topNavigationPanel.setDangerous(isDangerous);
        menu.setDangerous(isDangerous);

        RelativeLayoutDangerous layout = (RelativeLayoutDangerous) findViewById(R.id.main_relative_layout);
        layout.setDangerous(isDangerous);
        pagerAdapter.updateThemeColor(isDangerous);
    }

    public boolean isDangerous() {
        // Requires currentDatapoint to be set, either from the intent or from a refresh.
        return currentDatapoint.getGlobalIndex().isDangerous();
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mRequestServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.e(TAG, "Bound to request service for " + deviceInfoData);
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();

            // Registers for service-wide events; the matching stopListening is in onDestroy and
            // onServiceDisconnected.
            requestService.startListening(mRequestServiceListener);

            if (deviceInfoData != null) {
                // The device stream delivers the pull-to-refresh results that refreshLastData
                // requests.
                requestService.registerDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
            }

            initPullToRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Undoes the registrations and clears requestService, which also makes onDestroy skip
            // its own unbind.
            Log.e(TAG, "Unbound to request service for " + deviceInfoData);

            if (deviceInfoData != null) {
                requestService.unregisterDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
            }
            requestService.stopListening(mRequestServiceListener);

            requestService = null;
        }
    };

    /**
     * Of these callbacks, only the pull-to-refresh ones change the screen; status, datapoint and
     * warm-up messages are ignored or only logged.
     */
    private DeviceDataStreamListener mDeviceDataStreamListener = new DeviceDataStreamListener() {
        @Override
        public void onDeviceStatus(DeviceStatus deviceStatus) {

        }

        @Override
        public void onDeviceDatapoint(Datapoint datapoint) {

        }

        @Override
        public void onDevicePullToRefresh(Datapoint datapoint) {
            Log.i(TAG, Thread.currentThread().getId() + " > onDevicePullToRefresh(" + datapoint + ") for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
            onLastDataLoaded(datapoint);
            onPullToRefreshEnd();
        }

        @Override
        public void onDevicePullToRefreshFail(Error error) {
            Log.i(TAG, Thread.currentThread().getId() + " > onDevicePullToRefreshFail(" + error + ") for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
            onPullToRefreshEnd();
        }

        @Override
        public void onDeviceWarmUpMessage(DeviceInitPeriod deviceInitPeriod) {
            Log.i(TAG, Thread.currentThread().getId() + " > onWarmUpMessage DeviceInitPeriod: " + deviceInitPeriod.uuid + deviceInitPeriod + " for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
        }
    };

    private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {
        @Override
        public void onAuthenticated() {
            Log.e(TAG, "onAuthenticated");
        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG, "onUnauthorized");
        }

        @Override
        public void onNetworkConnectionLost() {
            Log.e(TAG, "onNetworkConnectionLost");
        }

        @Override
        public void onNetworkConnectionBack() {
            Log.e(TAG, "onNetworkConnectionBack");
        }

        @Override
        public void onQuarorixInfo(RequestService.DeviceContainer deviceContainer) {
            Log.e(TAG, Thread.currentThread().getId() + " > onQuarorixInfo(" + deviceContainer + ")");

            mapThresholds = deviceContainer.thresholdsMap;
            initCharts();
            if (deviceInfoData != null) {
                requestService.registerDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
            }

            consumePendingNotifications();
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only EDIT_TAGS_REQUEST results are handled; a cancelled edit changes nothing.
        switch (requestCode) {
            case EDIT_TAGS_REQUEST:
                if (resultCode == RESULT_OK) {
                    List<Tag> tags = (List<Tag>) data.getSerializableExtra("TAGS_LIST");

                    // List.equals compares element by element in order, so an unchanged list sends
                    // no request, while the same tags in a new order still go through updateTags.
                    if (!tags.equals(editedTagList)) {
                        updateTags(tags);
                    }
                    Log.v(TAG, "TagsList after edition: " + tags);
                }
                break;
            default:
                break;
        }
    }


    //Update editedItem's tagsList and show all the tags edition made
    private void updateTags(List<Tag> newTags) {
        // Diffs the edited list against editedTagList using Tag.equals: e.g. old [A, B] and new
        // [B, C] give toAdd [C] and toDelete [A].
        ArrayList<Tag> toDelete = new ArrayList<>();
        ArrayList<Tag> toAdd = new ArrayList<>();

        for (Tag tag : newTags) {
            if (!editedTagList.contains(tag)) {
                toAdd.add(tag);
            }
        }

        for (Tag tag : editedTagList) {
            if (!newTags.contains(tag)) {
                toDelete.add(tag);
            }
        }

        // Item and view are marked unsynchronized until the delete request reports back.
        if (editedItemView != null) {
            editedItemView.setTagsSynchronized(false);
        }
        if (editedItem != null) {
            editedItem.tagsSynchronized = false;
        }

        AddTagsRequest addTagsRequest = new AddTagsRequest(deviceInfoData, toAdd, new Request.RequestListener() {
            // Adds each tag the server returns to every history slot it covers, skipping tags for
            // which isNone() is true.
            @Override
            public void onSuccess(Object... results) {
                List<Tag> tags = (List<Tag>) results[0];
                for (Tag tag : tags) {
                    // Start + 1 ms and end − 1 ms give the slots inside the tag: with a one-hour
                    // step, a tag from startTime − 2 h to startTime yields start index 2 and end
                    // index 1, so slots 2 and 1 receive it.
                    int tagStartIndex = getItemIndex(tag.getStart().getTime() + 1);
                    int tagEndIndex = getItemIndex(tag.getEnd().getTime() - 1);

                    // The range test is part of the loop condition, so the loop stops at the first
                    // index outside history and adds nothing when the start index is past its end.
                    for (int i = tagStartIndex; i >= tagEndIndex && i >= 0 && i < history.size(); i--) {
                        if (i >= 0 && i < history.size()) {
                            if (!tag.isNone()) {
                                Item item = history.get(i);
                                item.tagList.add(tag);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Object... args) {
                final Exception e = (Exception) args[0];

                // The "No tags added." message is the empty-request case; any other failure
                // carries the failing Tag as the second argument.
                if (e.getMessage().equals("No tags added.")) {
                    Log.e(TAG, "AddTagsRequest failed, no tags added");
                } else {
                    final Tag t = (Tag) args[1];
                    Log.e(TAG, "Error while adding tag : " + t + " : " + e.getMessage());
                }
            }
        });
        DeleteTagsRequest deleteTagsRequest = new DeleteTagsRequest(deviceInfoData, toDelete, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... results) {
                // Tag removal is also done here, on the background result, before the view update
                // is posted to the UI thread.
                List<Tag> tags = (List<Tag>) results[0];

                if (editedItem != null) {
                    // Only this callback, or its "No tags deleted." failure, sets the item back to
                    // synchronized.
                    editedItem.tagsSynchronized = true;
                }

                for (Tag tag : tags) {
                    int tagStartIndex = getItemIndex(tag.getStart().getTime() + 1);
                    int tagEndIndex = getItemIndex(tag.getEnd().getTime() - 1);

                    for (int i = tagStartIndex; i >= tagEndIndex && i >= 0 && i < history.size(); i--) {
                        Item item = history.get(i);

                        for (int j = 0; j < item.tagList.size(); j++) {
                            Tag t = item.tagList.get(j);
                            // A stored tag matches a deleted one when start, duration and
                            // description are all equal; j is decremented after removal so the
                            // next tag is not skipped.
                            if (t.getStart().equals(tag.getStart()) && t.getDuration().equals(tag.getDuration()) && t.getDescription().equals(tag.getDescription())) {
                                item.tagList.remove(j);
                                j--;
                            }
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (editedItemView != null) {
                            // The view's tag marker follows whether editedItem still has any tag.
                            editedItemView.setHasTags(!editedItem.tagList.isEmpty());
                            editedItemView.setTagsSynchronized(true);
                        }

                        pagerAdapter.refreshCharts();
                    }
                });

            }

            @Override
            public void onFailure(Object... args) {
                final Exception e = (Exception) args[0];

                // An empty delete set still resynchronizes the item, so edits that only add tags
                // end up synchronized too.
                if (e.getMessage().equals("No tags deleted.")) {
                    Log.e(TAG, "DeleteTagsRequest failed, no tags deleted");
                    if (editedItem != null) {
                        editedItem.tagsSynchronized = true;
                    }
                } else {
                    final Tag t = (Tag) args[1];
                    Log.e(TAG, "Error while adding tag : " + t + " : " + e.getMessage());
                }
            }
        });

        // The add request is queued before the delete request; without a bound service neither is
        // sent and the item stays unsynchronized.
        if (requestService != null) {
            requestService.addRequestToQueue(addTagsRequest);
            requestService.addRequestToQueue(deleteTagsRequest);
        }
    }

    public void refreshLastData() {
        // Devices with pull-to-refresh support get their result through mDeviceDataStreamListener;
        // others are polled once with DatapointLiveLoader.
        if (DeviceInfoDataHelper.hasPullToRefreshSupport(deviceInfoData)) {
            requestService.pullToRefresh(deviceInfoData, PULL_TO_REFRESH_TIMEOUT);

        } else {
            DatapointLiveLoader datapointLiveLoader = new DatapointLiveLoader();
            datapointLiveLoader.load(deviceInfoData.getUuid(), currentDatapoint, new DatapointLiveLoader.Receiver() {
                @Override
                public void loaded(final Datapoint datapoint) {
                    // Loader results are posted to the UI thread before they touch history and
                    // views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLastDataLoaded(datapoint);
                            onPullToRefreshEnd();
                        }
                    });
                }

                @Override
                public void failed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPullToRefreshEnd();
                        }
                    });
                }
            });
        }
    }

    private void onLastDataLoaded(Datapoint datapoint) {
        // Also stores the datapoint through Datapoint.setLast, then makes it the screen's current
        // datapoint, which drives the danger theme.
        Datapoint.setLast(datapoint);
        currentDatapoint = datapoint;
        // A datapoint newer than startTime means a new period began, so slots are prepended first
        // and the datapoint lands in the fresh slot 0.
        if (datapoint.getTime().getTimeInMillis() > startTime.getTimeInMillis()) {
            this.extendPeriod();
        }

        this.setDatapointAt(datapoint, 0);

        updateThemeColor();
    }

    private void onPullToRefreshEnd() {
        // Stops the pull-to-refresh spinner; reached on both success and failure.
        if (ptrClassicFrameLayout != null) {
            ptrClassicFrameLayout.refreshComplete();
        }
    }

    /**
     * Returns a new Calendar shifted by deltaSec seconds, leaving d untouched; e.g. deltaSec −3600
     * gives one hour earlier.
     */
    private Calendar offset(Calendar d, long deltaSec) {
        Calendar s = Calendar.getInstance();
        s.setTimeInMillis(d.getTimeInMillis() + (deltaSec * 1000));
        return s;
    }

    private void updateStepSize() {
        // Durations.get maps the period type to its Duration, whose start and sampling step define
        // the slots.
        setStepSize(Durations.get(durationType));
    }

    public void setStepSize(Duration duration) {
        // startTime is refreshed on every call, even when the duration is unchanged.
        this.startTime = duration.getStart();

        // Reference comparison: a different Duration object throws away all loaded slots and
        // builds empty ones.
        if (this.duration != duration) {
            this.duration = duration;

            history.clear();
            // One slot per step back to the installation date, and at least one even when
            // getStepCount is zero or negative.
            for (int i = 0; i < getStepCount() || i < 1; i++) {
                history.add(new Item());
            }

            Item first = history.get(0);
            // The newest slot is seeded with the current datapoint and marked both loaded and
            // loading, so findEndTime and findStartTime stop at it instead of requesting it again.
            first.datapoint = this.currentDatapoint;

            if (first.datapoint != null) {
                first.loaded = true;
                first.loading = true;
            }

            // After a rebuild the chart jumps back to the newest slot; the refresh below runs in
            // both cases.
            pagerAdapter.scrollToTop();
        }

        this.duration = duration;
        pagerAdapter.refreshCharts();
    }

    private long getStepCount() {
        // Counts whole sampling steps between the data origin and startTime: e.g. an installation
        // 48 h before startTime with a 3600 s step gives 48.
        int step = duration.getSampling();
        long stepCount;
        if (deviceInfoData != null && deviceInfoData.getInstallationDate() != null) {
            final Calendar installationDate = Calendar.getInstance();
            // getInstallationDate is in seconds, hence the conversion to milliseconds.
            installationDate.setTimeInMillis(deviceInfoData.getInstallationDate() * 1000L);
            stepCount = ((startTime.getTimeInMillis() - installationDate.getTimeInMillis()) / 1000 / step);
        } else {
            // Without an installation date, steps are counted from this fixed epoch2000 constant
            // instead.
            final long epoch2000 = 946681200000L;
            stepCount = ((startTime.getTimeInMillis() - epoch2000) / 1000 / step);
        }
        return stepCount;
    }

    public void extendPeriod() {
        // Moves startTime to the start of the current period and prepends empty slots until
        // history matches the new step count, so every existing slot's index grows by the number
        // added.
        startTime = duration.getStart();

        while (history.size() < this.getStepCount()) {
            history.add(0, new Item());
        }
    }

    /**
     * Assumes index is within history; every caller in this class passes 0.
     */
    public void setDatapointAt(Datapoint datapoint, int index) {
        history.get(index).datapoint = datapoint;

        pagerAdapter.refreshCharts();
    }

    /**
     * Loads the run of unrequested slots around scrollPosition; slots already loaded, loading or
     * failed bound the run, so repeated calls do not request the same slots twice.
     */
    public void loadMissing(int scrollPosition) {
        if (deviceInfoData != null) {
            // The range is [historyEnd, historyStart): historyEnd is on the newer side,
            // historyStart on the older side.
            final int historyEnd = findEndTime(scrollPosition);
            final int historyStart = findStartTime(scrollPosition);

            // Captured so that results arriving after the user picked another period are dropped
            // instead of written into the rebuilt history.
            final DurationType oldDurationType = durationType;

            // An empty range means nothing around this position needs loading.
            if (historyEnd == historyStart) {
                return;
            }

            for (int i = historyEnd; i < historyStart; i++) {
                if (!history.get(i).loaded) {
                    history.get(i).loading = true;
                }
            }

            final int step = duration.getSampling();
            // The request reaches one step older and two steps newer than the slot range: with a
            // 3600 s step, historyEnd 5 and historyStart 10 request startTime − 11 h to startTime
            // − 3 h.
            final Calendar fromTime = offset(startTime, -(historyStart + 1) * step);
            final Calendar toTime = offset(startTime, -(historyEnd - 2) * step);
            DataTagLoader dataTagLoader = new DataTagLoader(deviceInfoData.getUuid(), fromTime, toTime, step, requestService);
            dataTagLoader.setOnDataTagLoadedListener(new DataTagLoader.OnDataTagLoadedListener() {
                @Override
                public void onDatapointsLoaded(List<Datapoint> datapoints) {
                    if (oldDurationType == durationType) {
                        updateDatapoints(datapoints, historyStart, historyEnd);

                        final int firstVisiblePosition = pagerAdapter.getFirstVisiblePosition();
                        final int lastVisiblePosition = pagerAdapter.getLastVisiblePosition();

                        // Loaded slots outside the visible window are flagged rendered; the
                        // visible ones are redrawn by the refresh posted below.
                        for (int i = historyEnd; i < historyStart; i++) {
                            if (pagerAdapter != null) {
                                if (i < firstVisiblePosition || i > lastVisiblePosition) {
                                    history.get(i).rendered = true;
                                }
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.refreshCharts();
                            }
                        });
                    }

                }

                @Override
                public void onTagsLoaded(List<Tag> tags) {
                }

                @Override
                public void onDataTagLoaded(List<Datapoint> datapoints, List<Tag> tagList) {
                    // Tags arrive in their own callback and are spread over the slots they cover
                    // before the charts are redrawn.
                    if (oldDurationType == durationType) {
                        updateItemTags(tagList);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.refreshCharts();
                            }
                        });
                    }

                }

                @Override
                public void onDataTagError(String message, int errorType) {
                    // Only a datapoints error trims history; other error types are ignored here.
                    if (errorType == DataTagLoader.DATAPOINTS_LOADING_ERROR) {
                        // On a datapoints error, everything from historyStart onward is treated as older
                        // than available data and trimmed from history.
                        while (history.size() > historyStart) {
                            history.remove(history.size() - 1);
                        }

                        pagerAdapter.refreshCharts();
                    }
                }
            });
            dataTagLoader.execute();
        }
    }

    private void updateDatapoints(List<Datapoint> datapoints, int historyStart, int historyEnd) {
        // Sorted oldest first, so datapoints.get(0) is the oldest point, whose index is the
        // largest of the batch.
        Collections.sort(datapoints, new Comparator<Datapoint>() {
            @Override
            public int compare(Datapoint lhs, Datapoint rhs) {
                return lhs.getTime().compareTo(rhs.getTime());
            }
        });

        // An empty reply for a range of more than one slot counts as a download failure: every
        // slot still loading in the range becomes failed.
        if (datapoints.size() == 0 && historyStart - historyEnd > 1) {
            //Download fail
            for (int i = historyEnd; i < historyStart; i++) {
                if (i >= history.size()) {
                    break;
                }
                Item item = history.get(i);
                if (!item.loaded && item.loading) {
                    item.loading = false;
                    item.failed = true;
                }
            }
        } else {
            for (int i = 0; i < datapoints.size(); i++) {
                Datapoint datapoint = datapoints.get(i);
                java.util.Calendar date = datapoint.getTime();
                // The +1 ms places a point stamped exactly at a slot's start into that slot;
                // points outside history are ignored.
                int index = getItemIndex(date.getTimeInMillis() + 1);
                if (index >= 0 && index < history.size()) {
                    Item item = history.get(index);
                    item.failed = false;
                    item.maybe = false;
                    item.loading = false;
                    item.loaded = true;
                    item.datapoint = datapoint;
                }
            }

            for (int i = historyEnd; i < historyStart; i++) {
                if (i >= history.size()) {
                    break;
                }
                Item item = history.get(i);
                // Slots missing from a reply pass through two states: the first miss sets maybe
                // and clears loading, and a miss on a later request (loadMissing sets loading
                // again) marks them failed.
                if (!item.loaded && item.loading && item.maybe) {
                    item.failed = true;
                } else if (!item.loaded && item.loading) {
                    item.loading = false;
                    item.maybe = true;
                }
                // Slots newer than the oldest returned point count as loaded even without a
                // datapoint, since the reply covered their time.
                if (!datapoints.isEmpty() && i < getItemIndex(datapoints.get(0).getTime().getTimeInMillis() + 1)) {
                    item.loaded = true;
                }
            }

            Item historyEndItem = null;
            if (historyEnd < history.size()) {
                historyEndItem = history.get(historyEnd);
            }
            Item historyStartItem = null;
            if (historyStart < history.size()) {
                historyStartItem = history.get(historyStart);
            }

            // The slots just past each end of the range are marked maybe unless they already hold
            // a result.
            if (historyEndItem != null) {
                if (!historyEndItem.loaded && !historyEndItem.failed) {
                    historyEndItem.maybe = true;
                }
            }

            if (historyStartItem != null) {
                if (!historyStartItem.loaded && !historyStartItem.failed) {
                    historyStartItem.maybe = true;
                }
            }
        }
    }

    /**
     * Adds every non-None tag to each slot it overlaps, using the same start + 1 ms and end − 1 ms
     * mapping as the tag request callbacks; out-of-range indexes are skipped rather than ending
     * the loop.
     */
    private void updateItemTags(List<Tag> tagList) {

        for (Tag tag : tagList) {
            int tagStartIndex = getItemIndex(tag.getStart().getTime() + 1);
            int tagEndIndex = getItemIndex(tag.getEnd().getTime() - 1);

            for (int i = tagStartIndex; i >= tagEndIndex; i--) {
                if (i >= 0 && i < history.size()) {
                    if (!tag.isNone()) {
                        Item item = history.get(i);
                        item.tagList.add(tag);
                    }
                }
            }
        }
    }

    /**
     * Maps a time to its slot: index = ((startTime + step − date) in whole seconds) / step. With a
     * 3600 s step, startTime + 1 ms gives 0, startTime gives 1, and startTime − 3600 s + 1 ms
     * gives 1, so slot i holds the points stamped at startTime − i·step.
     */
    private int getItemIndex(long date) {
        int step = duration.getSampling();
        long offset = (startTime.getTimeInMillis() + step * 1000) - date;
        // Times more than one step after startTime come out as −1, which all callers treat as out
        // of range.
        if (offset < 0) {
            offset = -step * 1000;
        }
        offset = offset / 1000;
        int index = (int) (offset / step);
        return index;
    }

    /**
     * Inverse of getItemIndex: slot i starts i sampling steps before startTime; the long cast
     * keeps large index·step products from overflowing int.
     */
    public Calendar getItemStartTime(int index) {
        int step = duration.getSampling() * 1000;
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(this.startTime.getTimeInMillis() - (long) index * step);
        return startTime;
    }

    /**
     * Walks toward newer slots, stopping before the first slot already loaded, loading or failed,
     * at index 1, or after PRELOAD_ITEMS steps.
     */
    private int findEndTime(int index) {
        int max = PRELOAD_ITEMS;
        while (index > 1 && max > 0) {
            Item item = history.get(index - 1);
            if (item.loaded || item.loading || item.failed) {
                break;
            }
            index--;
            max--;
        }

        return index;
    }

    /**
     * Walks toward older slots up to the last index of history, stopping at the first slot already
     * loaded, loading or failed, or after PRELOAD_ITEMS steps.
     */
    private int findStartTime(int index) {
        int max = PRELOAD_ITEMS;
        while (index < history.size() - 1 && max > 0) {
            Item item = history.get(index);
            if (item.loaded || item.loading || item.failed) {
                break;
            }
            index++;
            max--;
        }

        return index;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same slide-down animation as the back arrow in the top panel.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    public void goToLeft() {
        pagerAdapter.goToLeft();
    }

    public void goToRight() {
        pagerAdapter.goToRight();
    }

    public void hideMenu() {
        menu.close();
    }

    @Override
    public void onMeasureChange(MeasureType selectedTypeOfMeasure) {
        currentTypeOfMeasure = selectedTypeOfMeasure;
        updateSelectedMeasure();
    }

    private void updateSelectedMeasure() {
        menu.setSelectedMeasure(currentTypeOfMeasure);

        Sensor displayedTypeOfMeasure = Metrics.get(currentTypeOfMeasure);

        textViewSelectedMeasure.setText(displayedTypeOfMeasure.getTitle(this));
    }

    @Override
    public void onPeriodSelect(DurationType selectedType) {
        this.setDurationType(selectedType);
    }

    /**
     * Records the list, item and view under edit before launching, since onActivityResult and
     * updateTags compare against and update them when the editor returns.
     */
    public void editTags(final List<Tag> tags, final Date tagStart, final int duration, final boolean isDangerous, final boolean isEvent, final Item item, final BarItem itemView) {
        final Intent intent = new Intent(this, EditTagsActivity.class);

        intent.putExtra(EXTRA_DEVICE_INFO_DATA, deviceInfoData);
        intent.putExtra("TAGS_LIST", (Serializable) tags);
        intent.putExtra("TAG_START", tagStart);
        intent.putExtra("TAG_DURATION", duration);
        intent.putExtra("TAG_IS_CURRENTLY_DANGEROUS", isDangerous);
        intent.putExtra("TAG_FROM_EVENT", isEvent);

        setEditedTagList(tags);
        setEditedItem(item);
        setEditedItemView(itemView);

        startActivityForResult(intent, EDIT_TAGS_REQUEST);
    }


    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public ArrayList<Item> getHistory() {
        return history;
    }

    public void setHistory(ArrayList<Item> history) {
        this.history = history;
    }

    public Duration getDuration() {
        return duration;
    }

    public DurationType getDurationType() {
        return durationType;
    }

    public void setDurationType(DurationType durationType) {
        // Rebuilds the slots for the new period; it needs the pager built by initCharts.
        this.durationType = durationType;
        updateStepSize();
    }

    public Item getEditedItem() {
        return editedItem;
    }

    public void setEditedItem(Item editedItem) {
        this.editedItem = editedItem;
    }

    public ChartPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public ChartMenu getMenu() {
        return menu;
    }

    public void setEditedItemView(BarItem itemView) {
        this.editedItemView = itemView;
    }

    public void setSelectedMeasure(MeasureType selectedMeasure) {
        // Here the adapter is told to select the measure with true as second argument, unlike the
        // false used in initCharts.
        this.currentTypeOfMeasure = selectedMeasure;

        this.pagerAdapter.selectMeasure(this.currentTypeOfMeasure, true);
    }

    public void setEditedTagList(List<Tag> tags) {
        this.editedTagList = tags;
    }

    public TemperatureUnit getTemperatureUnit() {
        // Reads the unit from the bound service, so requestService must be connected.
        return requestService.getTemperatureUnit();
    }
}
