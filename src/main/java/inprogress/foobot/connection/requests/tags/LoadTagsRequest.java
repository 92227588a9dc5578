/*
 * Fetches the intervals of a device between two dates and hands them to the listener as Tag
 * objects. Both constructors move the start one week earlier before the request runs. execute
 * builds a logged-in device client from the UUID and stored token and queries the shifted range.
 * It converts each returned interval to a Tag and reports the list through onSuccess. A server
 * error becomes onFailure with the exception as its only argument, while an authorization error
 * propagates.
 */
package inprogress.foobot.connection.requests.tags;

import android.text.format.DateUtils;
import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.Interval;
import com.quarorix.liblabclient.domain.IntervalList;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.model.Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LoadTagsRequest extends Request
{
    private static final String TAG = LoadTagsRequest.class.getSimpleName();
    private static final String NO_TAGS_LOADED = "No tags loaded.";

    private String uuid;
    private Date start;
    private Date end;
    private List<Tag> tagsLoaded;

    public LoadTagsRequest(String uuid, Date start, Date end, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        // With a WEEK_IN_MILLIS of 604,800,000 ms, a start at noon on the 15th becomes noon on the
        // 8th; the end is left as given.
        this.start = start;
        // load from one week before the requested start
        start.setTime(start.getTime() - DateUtils.WEEK_IN_MILLIS);
        this.end = end;
    }

    public LoadTagsRequest(String uuid, Calendar start, Calendar end, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        // Calendar.getTime returns a new Date, so shifting this.start here leaves the caller's
        // Calendar unchanged.
        this.start = start.getTime();
        // load from one week before the requested start
        this.start.setTime(this.start.getTime() - DateUtils.WEEK_IN_MILLIS);
        this.end = end.getTime();
        Log.i(TAG, "LoadTagsRequest from " + this.start + " to " + this.end);
    }

    @Override
    public void execute() throws Exception
    {
        Device quarorix = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try
        {
            // The query uses the already shifted start, so intervals from the extra week are
            // included in the result.
            IntervalList result = quarorix.GetIntervals(start, end);
            tagsLoaded = new ArrayList<>();
            // Each interval becomes one Tag in server order; an empty result leads to onSuccess
            // with an empty list.
            for (Interval interval : result) {
                tagsLoaded.add(new Tag(interval));
            }
        }
        catch (InternalServerErrorException e)
        {
            // Unlike the tag add and delete requests, onFailure gets only the exception, and
            // onSuccess is not reached.
            Log.e(TAG, "InternalServerErrorException " + e);
            if (mListener != null) {
                mListener.onFailure(e);
            }
            return;
        }
        catch (UnauthorizedException e)
        {
            // Rethrown without notifying the listener.
            Log.e(TAG, "UnauthorizedException " + e);
            throw e;
        }

        // Reached only when the query and conversion completed.
        if (mListener != null) {
            mListener.onSuccess(tagsLoaded);
        }
    }
}
