/*
 * Deletes the server-side interval behind each tag of a device and reports the result to the
 * listener. The device client is built once from the UUID and stored token. Each tag's interval is
 * then deleted by id, in list order. A server error is reported per tag and skipped, an
 * authorization error propagates and stops the run, and at the end the listener gets the deleted
 * tags or a NO_TAGS_DELETED failure.
 */
package inprogress.foobot.connection.requests.tags;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class DeleteTagsRequest extends Request
{
    private static final String TAG = DeleteTagsRequest.class.getSimpleName();
    /**
     * Message of the exception passed to onFailure when the list was not empty but nothing was
     * deleted.
     */
    public final static String NO_TAGS_DELETED = "No tags deleted.";

    private DeviceInfoData deviceInfoData;
    private List<Tag> tagList;
    private List<Tag> deletedTags;

    public DeleteTagsRequest(DeviceInfoData deviceInfoData, List<Tag> tagList, RequestListener listener) {
        super(listener);
        this.deviceInfoData = deviceInfoData;
        this.tagList = tagList;
        deletedTags = new ArrayList<>();
    }

    @Override
    public void execute() throws Exception
    {
        // An empty list succeeds immediately with an empty result and no network call.
        if (tagList.size() == 0)
        {
            if (mListener != null) {
                mListener.onSuccess(deletedTags);
            }
            return;
        }

        Device quarorix = ClientFactory.buildLoggedDeviceClient(deviceInfoData.getUuid(), getCredentials().getJwt());
        for (Tag tag : tagList)
        {
            try
            {
                // Uses the id the tag received when it was created, so the tag must carry its
                // server id.
                quarorix.DeleteInterval(tag.getId());
                deletedTags.add(tag);
            }
            catch (InternalServerErrorException e)
            {
                // Reported with the failing tag as second argument; the loop continues with the
                // next tag.
                Log.e(TAG, "InternalServerErrorException during DELETE of " + tag);
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onFailure(e, tag);
                }
            }
            catch (UnauthorizedException e)
            {
                // Propagates to the caller, skipping the remaining tags and the final callback.
                Log.e(TAG, "Unauthorized to delete tag : " + tag);
                throw e;
            }
        }

        // Any single deletion is enough for onSuccess; otherwise onFailure gets a null tag.
        if (deletedTags != null && deletedTags.size() > 0)
        {
            if (mListener != null) {
                mListener.onSuccess(deletedTags);
            }
        }
        else
        {
            if (mListener != null) {
                mListener.onFailure(new Exception(NO_TAGS_DELETED), null);
            }
        }
    }
}
