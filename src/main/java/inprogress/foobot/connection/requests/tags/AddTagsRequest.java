/*
 * Creates one server-side interval per tag for a device and reports the result to the listener. A
 * logged-in device client is built from the device UUID and the stored token. Each tag is then
 * posted in order, and the returned interval id is written back into it. A server error on one tag
 * is reported for that tag and the loop goes on, while an authorization error ends the run.
 */
package inprogress.foobot.connection.requests.tags;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.Interval;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class AddTagsRequest extends Request
{
    private static final String TAG = AddTagsRequest.class.getSimpleName();
    /**
     * Message of the exception passed to onFailure when the list was not empty but no tag could be
     * created.
     */
    public final static String NO_TAGS_ADDED = "No tags added.";

    private DeviceInfoData deviceInfoData;
    private List<Tag> tagList;
    private List<Tag> addedTags;

    public AddTagsRequest(DeviceInfoData deviceInfoData, List<Tag> tagList, RequestListener listener) {
        super(listener);
        this.deviceInfoData = deviceInfoData;
        this.tagList = tagList;
        addedTags = new ArrayList<>();
    }

    @Override
    public void execute() throws Exception
    {
        // An empty list succeeds at once with an empty result, without building a client.
        if (tagList.size() == 0)
        {
            if (mListener != null) {
                mListener.onSuccess(addedTags);
            }
            return;
        }

        Device quarorix = ClientFactory.buildLoggedDeviceClient(deviceInfoData.getUuid(), getCredentials().getJwt());
        for (Tag tag : tagList)
        {
            try
            {
                Interval interval = quarorix.CreateInterval(tag.getStart(), tag.getDuration(), tag.getDescription());
                // The id is set on the same Tag object the caller passed in, so the caller's
                // instances carry it afterwards.
                tag.setId(interval.getId());
                addedTags.add(tag);
            }
            catch (InternalServerErrorException e)
            {
                // With three tags where only the second fails, the listener sees onFailure(e,
                // secondTag) and then onSuccess with the other two.
                Log.e(TAG, "InternalServerErrorException during POST of " + tag);
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onFailure(e, tag);
                }
            }
            catch (UnauthorizedException e)
            {
                // Rethrown, so the remaining tags are not posted and neither final callback runs.
                Log.e(TAG, "Unauthorized to post tag : " + tag);
                throw e;
            }
        }

        // The listener gets one final callback: the created tags, or a failure with a null tag
        // when none succeeded.
        if (addedTags != null && addedTags.size() > 0)
        {
            if (mListener != null) {
                mListener.onSuccess(addedTags);
            }
        }
        else
        {
            if (mListener != null) {
                mListener.onFailure(new Exception(NO_TAGS_ADDED), null);
            }
        }
    }

}
