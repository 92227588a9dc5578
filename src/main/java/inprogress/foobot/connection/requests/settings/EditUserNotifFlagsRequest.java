/*
 * Saves the user's notification flags. The caller's name-to-boolean map is copied into the
 * library's NotificationsFlags map type and sent through a logged-in user client. On success the
 * listener gets a bare onSuccess. Unauthorized errors are rethrown with no callback. Other
 * failures go to onFailure, and host-resolution failures are rethrown after that.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

import java.util.HashMap;

public class EditUserNotifFlagsRequest extends Request {

    private static final String TAG = EditUserNotifFlagsRequest.class.getSimpleName();
    private final HashMap<String, Boolean> notificationsFlags;

    public EditUserNotifFlagsRequest(HashMap<String, Boolean> notificationsFlags, RequestListener listener) {
        super(listener);

        this.notificationsFlags = notificationsFlags;
    }

    @Override
    public void execute() throws Exception {

        final User userClient = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(), getCredentials().getJwt());

        // Client building and this copy both run outside the try, so a null map or a client error
        // reaches the caller without any callback.
        NotificationsFlags convertFlags = new NotificationsFlags();

        convertFlags.putAll(notificationsFlags);

        try {

            userClient.SetNotificationsFlags(convertFlags);

            if (mListener != null)
                mListener.onSuccess();


        } catch (UnauthorizedException ex) {

            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {

            if (mListener != null)
                mListener.onFailure(ex);

            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }

            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
