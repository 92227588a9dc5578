/*
 * Writes the given list of user attributes to the server in one call. On success it returns the
 * same list with this class's simple name as a tag. Unauthorized errors are rethrown with no
 * callback. Other failures go to onFailure with the tag, and a host-resolution failure is rethrown
 * afterwards.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

import java.util.ArrayList;

public class EditUserAttributesRequest extends Request {

    private static final String TAG = EditUserAttributesRequest.class.getSimpleName();
    private final ArrayList<Attribute> userAttributes;

    public EditUserAttributesRequest(ArrayList<Attribute> userAttributes, RequestListener listener) {
        super(listener);

        this.userAttributes = userAttributes;
    }

    @Override
    public void execute() throws Exception {

        // Both credential fields come from getCredentials(). Because the client is created before
        // the try, its failures bypass the listener.
        final User userClient = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(), getCredentials().getJwt());

        try {

            userClient.SetUserAttributes(userAttributes);

            if (mListener != null)
                mListener.onSuccess(userAttributes, TAG);


        } catch (UnauthorizedException ex) {

            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {

            if (mListener != null)
                mListener.onFailure(ex, TAG);
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }

            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
