/*
 * Asks the server to start password recovery for a username and reports the result to the
 * listener. An authorization error or a host-resolution error is rethrown without a callback. Any
 * other error goes to onFailure, and success calls onSuccess with no arguments.
 */
package inprogress.foobot.connection.requests.user;

import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class ForgottenPasswordRequest extends Request {

    private static final String TAG = ForgottenPasswordRequest.class.getSimpleName();
    private final String username;

    public ForgottenPasswordRequest(final String username, final RequestListener listener)
    {
        super(listener);
        this.username = username;
    }

    @Override
    public void execute() throws Exception {

        try {
            // A client that is not logged in, built from the username alone.
            final User user = ClientFactory.buildUserClient(username);
            user.Forgotten();

        } catch (final UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (final Exception e) {
            // Rethrown before the listener is notified, unlike account creation, which reports
            // first.
            if ( e.getMessage() != null && e.getMessage().contains("Unable to resolve host") )
            {
                throw e;
            }
            Log.e(TAG, "Failed : " + e.getMessage());
            // Returns right after, so the listener gets onFailure or onSuccess but never both.
            if (mListener != null) {
                mListener.onFailure(e);
            }
            return;
        }

        // Reached only when the recovery call returned normally.
        if (mListener != null) {
            Log.e(TAG, "onSuccess");
            mListener.onSuccess();
        }
    }
}
