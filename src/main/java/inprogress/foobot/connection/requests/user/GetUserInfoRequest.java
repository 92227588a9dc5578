/*
 * Fetches a user's profile data with a username and password and passes it to the listener. An
 * authorization error or a host-resolution error propagates without a callback. Other errors
 * become onFailure, and success hands the UserData to onSuccess.
 */
package inprogress.foobot.connection.requests.user;

import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class GetUserInfoRequest extends Request {

    private static final String TAG = GetUserInfoRequest.class.getSimpleName();
    private String username;
    private String password;

    public GetUserInfoRequest(final String username, final String password, final RequestListener listener)
    {
        super(listener);
        this.username = username;
        this.password = password;
    }

    @Override
    public void execute() throws Exception {

        UserData answer;

        try {
            final User user = ClientFactory.buildUserClient(username);
            // The username doubles as the login for the password credentials.
            user.SetUserPassword(username, password);
            answer = user.Get();

        } catch (final UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (final Exception e) {
            // Rethrown before the listener is told, so the caller handles a host-resolution error
            // itself.
            if ( e.getMessage() != null && e.getMessage().contains("Unable to resolve host") )
            {
                throw e;
            }

            Log.e(TAG, "Failed : " + e.getMessage());

            // Returns after reporting, so answer is only read on success.
            if (mListener != null) {
                mListener.onFailure(e);
            }
            return;
        }

        // The UserData returned by the server is the only argument.
        if (mListener != null) {
            mListener.onSuccess(answer);
        }
    }
}
