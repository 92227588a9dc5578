/*
 * Applies a tag edit as a delete pass followed by an add pass for one device. execute runs a
 * DeleteTagsRequest and then an AddTagsRequest synchronously. It gives both the credentials set on
 * this request and registers this object as their listener. Both callback methods are empty, so
 * sub-request results go no further.
 */
package inprogress.foobot.connection.requests.tags;

import com.quarorix.liblabclient.domain.DeviceInfoData;

import inprogress.foobot.connection.Request;
import inprogress.foobot.model.Tag;
import inprogress.foobot.model.UserAuthentication;

import java.util.List;

public class UpdateTagsRequest extends Request implements Request.RequestListener
{
    private static final String TAG = UpdateTagsRequest.class.getSimpleName();

    private UserAuthentication userAuth = getCredentials();
    private DeviceInfoData deviceInfoData;
    private List<Tag> tagsToAdd;
    private List<Tag> tagsToDelete;

    private boolean firstRequestEnded;

    public UpdateTagsRequest(DeviceInfoData deviceInfoData, List<Tag> tagsToAdd, List<Tag> tagsToDelete, RequestListener listener) {
        super(listener);
        this.deviceInfoData = deviceInfoData;
        this.tagsToAdd = tagsToAdd;
        this.tagsToDelete = tagsToDelete;
        firstRequestEnded = false;
    }

    @Override
    public void execute() throws Exception
    {
        // Deletion runs first. An UnauthorizedException from it propagates out of execute, so the
        // add pass never starts.
        DeleteTagsRequest deleteTagsRequest = new DeleteTagsRequest(deviceInfoData, tagsToDelete, this);
        deleteTagsRequest.setCredentials(getCredentials());
        deleteTagsRequest.execute();
        // Runs only after the delete pass has returned without throwing.
        AddTagsRequest addTagRequest = new AddTagsRequest(deviceInfoData, tagsToAdd, this);
        addTagRequest.setCredentials(getCredentials());
        addTagRequest.execute();
    }

    /**
     * Receives each sub-request's result.
     */
    @Override
    public void onSuccess(Object... response)
    {
    }

    @Override
    public void onFailure(Object... errors)
    {

    }

}
