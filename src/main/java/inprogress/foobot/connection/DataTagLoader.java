/*
 * Loads the datapoints and the tags of one device over a time range by queuing two independent
 * requests on the RequestService. Each result is reported to an optional listener. Each successful
 * list is stored in a field, and notifyIfBothLoaded fires the combined callback once both fields
 * are non-null. A failed request is handled as a null list and reported as an error with a type
 * code. startDate and endDate capture the time from execute to the combined callback, which
 * getDuration reports.
 */
package inprogress.foobot.connection;

import android.util.Log;

import inprogress.foobot.connection.requests.quarorix.DatapointsRangeLoadRequest;
import inprogress.foobot.connection.requests.tags.LoadTagsRequest;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helper class calling DatapointsRangeLoadRequest and LoadTagsRequest
 * and dispatching results to UI thread.
 * Fire an event when the datapoints and tags are received.
 */
public class DataTagLoader {
    private static final String TAG = DataTagLoader.class.getSimpleName();
    private final String uuid;
    /**
     * Error type codes passed to onDataTagError: 0 for datapoints and 1 for tags, each paired with
     * its message constant.
     */
    public static final int DATAPOINTS_LOADING_ERROR = 0;
    public static final String DATAPOINTS_LOADING_ERROR_MESSAGE = "Error during datapoints loading";
    public static final int TAGS_LOADING_ERROR = 1;
    public static final String TAGS_LOADING_ERROR_MESSAGE = "Error during tags loading";
    private List<Tag> tagList;
    private List<Datapoint> datapointList;
    private Calendar startTime;
    private Calendar endTime;
    private int step;
    private OnDataTagLoadedListener listener;
    private RequestService requestServiceInstance;


    /**
     * Static counters over all instances: each constructor call increments createdCount, and each
     * combined callback increments receivedCount.
     */
    private static int createdCount = 0;
    private static int receivedCount = 0;
    private Date startDate;
    private Date endDate;

    /**
     * The Calendar objects are stored as given and only read in execute, so changing them before
     * execute changes the range that is requested.
     */
    public DataTagLoader(String uuid, Calendar startTime, Calendar endTime, int step, RequestService requestService, OnDataTagLoadedListener onDataTagLoadedListener) {
        this.uuid = uuid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.step = step;
        this.listener = onDataTagLoadedListener;
        this.requestServiceInstance = requestService;
        createdCount++;
    }

    public DataTagLoader(String uuid, Calendar startTime, Calendar endTime, int step, RequestService requestService) {
        this(uuid, startTime, endTime, step, requestService, null);
    }

    /**
     * The datapoints request takes epoch seconds by integer division: 1700000000999 ms becomes
     * 1700000000 s, dropping the milliseconds. The tags request takes Date objects built from the
     * same Calendars.
     */
    public void execute() {
        startDate = new Date();
        requestServiceInstance.addRequestToQueue(
                new DatapointsRangeLoadRequest(uuid, startTime.getTimeInMillis() / 1000, endTime.getTimeInMillis() / 1000, step,
                        new Request.RequestListener() {
                            @Override
                            public void onSuccess(Object... response) {
                                // Unchecked cast: the request must deliver a List<Datapoint> as
                                // its first response element.
                                final List<Datapoint> datapoints = (List<Datapoint>) response[0];

                                requestServiceInstance.runOnUiThread(new Runnable() {
                                    public void run() {
                                        onDatapointsLoaded(datapoints);
                                    }
                                });

                            }

                            @Override
                            public void onFailure(Object... errors) {
                                // A failure reaches the listener as DATAPOINTS_LOADING_ERROR, so
                                // onDataTagLoaded never fires for this run.
                                if (errors[0] != null) {
                                    // errors must contain at least one element. A null first
                                    // element only skips the log line. The null result is
                                    // processed on whatever thread delivers the failure, without
                                    // being posted to the UI thread.
                                    Exception e = (Exception) errors[0];
                                    Log.e(TAG, "DatapointsRangeLoadRequest failed : " + e.getMessage());
                                }
                                onDatapointsLoaded(null);
                            }
                        }
                )
        );

        requestServiceInstance.addRequestToQueue(
                new LoadTagsRequest(uuid, startTime.getTime(), endTime.getTime(), new Request.RequestListener() {
                    @Override
                    public void onSuccess(Object... response) {
                        final ArrayList<Tag> tags = (ArrayList<Tag>) response[0];

                        requestServiceInstance.runOnUiThread(new Runnable() {
                            public void run() {
                                onTagsLoaded(tags);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Object... errors) {
                        if (errors[0] != null) {
                            Exception e = (Exception) errors[0];
                            Log.e(TAG, "LoadTagsRequest failed : " + e.getMessage());
                        }
                        // A tags failure is treated the same way: it is reported as
                        // TAGS_LOADING_ERROR, tagList stays unset, and the combined callback
                        // cannot fire.
                        onTagsLoaded(null);
                    }
                })
        );
    }

    /**
     * The listener is checked when this runs. With no listener, the list is still stored but
     * nothing is posted.
     */
    private void onDatapointsLoaded(List<Datapoint> datapoints) {
        if (datapoints == null) {
            if (listener != null) {
                requestServiceInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.onDataTagError(DATAPOINTS_LOADING_ERROR_MESSAGE, DATAPOINTS_LOADING_ERROR);
                    }
                });
            }
        } else {
            datapointList = datapoints;
            if (listener != null) {
                requestServiceInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.onDatapointsLoaded(datapointList);
                    }
                });
            }
        }

        notifyIfBothLoaded();
    }

    private void onTagsLoaded(List<Tag> tags) {

        if (tags == null) {
            if (listener != null) {
                requestServiceInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.onDataTagError(TAGS_LOADING_ERROR_MESSAGE, TAGS_LOADING_ERROR);
                    }
                });
            }
        } else {
            tagList = tags;
            if (listener != null) {
                // Unlike the datapoints path, the per-list tags callback is invoked directly on
                // the current thread instead of being posted.
                listener.onTagsLoaded(tags);
            }
        }

        notifyIfBothLoaded();
    }

    private void notifyIfBothLoaded() {
        // Whichever list arrives second fires the combined callback.
        if (listener != null && datapointList != null && tagList != null) {
            // Both lists stay set after firing. Any later arrival on this instance, for example
            // from a second execute, fires the combined callback again and increments the counter
            // again.
            receivedCount++;
            endDate = new Date();
            // The runnable reads datapointList and tagList when it runs, not when it is posted.
            requestServiceInstance.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onDataTagLoaded(datapointList, tagList);
                }
            });
        }
    }

    /**
     * User should be able to set the listener at any time, with no limitation on when execute()
     * is called.
     */
    public void setOnDataTagLoadedListener(OnDataTagLoadedListener listener) {
        this.listener = listener;
    }

    public interface OnDataTagLoadedListener {
        void onDataTagLoaded(List<Datapoint> datapoints, List<Tag> tags);

        void onTagsLoaded(List<Tag> tags);

        void onDatapointsLoaded(List<Datapoint> datapoint);

        void onDataTagError(String errorMessage, int errorType);
    }

    /**
     * Returns -1 until the combined callback has been scheduled. For example, execute at time t
     * and the second list at t+850 gives 850 ms.
     */
    public long getDuration() {
        if (endDate == null) {
            return -1;
        }
        return endDate.getTime() - startDate.getTime();
    }
}
